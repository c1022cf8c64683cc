/*
 * Keeps the current session id in static volatile fields and writes each new id to the app's
 * SharedPreferences. initSession sets the first id. updateSession rotates it, which
 * ActivityLifecycleIntegration calls after a long background stay. setPendingSessionId stages an
 * id for the next rotation to adopt.
 */
package com.tordenix.rum.android.sdk.e1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.android.sdk.log.Logger;

public class SessionManager {
    public static final String TAG = "SessionManager";
    public static final String SESSION_SUFFIX = "-11";
    public static volatile String sessionId;
    public static volatile String pendingSessionId;

    /**
     * Empty input, or an id equal (ignoring case) to the last stored session id, gets a freshly
     * generated id; any other id is used as given.
     */
    public static void initSession(final String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            SessionManager.sessionId = generateSessionId();
        } else {
            if(sessionId.equalsIgnoreCase(Options.OptionsHolder.getInstance().getLastSessionId())) {
                // 如果传入的sessionId一样，更新为新的id
                SessionManager.sessionId = generateSessionId();
            } else {
                SessionManager.sessionId = sessionId;
            }
        }
        Logger.debug(TAG, "initSessionId now sessionId: " + SessionManager.sessionId);
        // Saved under "session.id" in a private preferences file named after the app key plus
        // "_rum"; apply writes asynchronously.
        final SharedPreferences prefs = Options.OptionsHolder.getInstance().getContext()
                .getSharedPreferences(Options.OptionsHolder.getInstance().getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("session.id", SessionManager.sessionId);
            editor.apply();
        }
    }

    public static String getSessionId() {
        return SessionManager.sessionId;
    }

    public static void updateSession() {
        // The pending id is not cleared once adopted, so the next call finds it equal to the
        // current id and generates a new one instead.
        if (!TextUtils.isEmpty(pendingSessionId) && !pendingSessionId.equalsIgnoreCase(sessionId)) {
            sessionId = pendingSessionId;
        } else {
            sessionId = generateSessionId();
        }
        Logger.debug(TAG, "updateSessionId now sessionId: " + sessionId);
        final SharedPreferences prefs = Options.OptionsHolder.getInstance().getContext()
                .getSharedPreferences(Options.OptionsHolder.getInstance().getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("session.id", sessionId);
            editor.apply();
        }
    }

    public static void setPendingSessionId(String id) {
        if (!TextUtils.isEmpty(id)) {
            SessionManager.pendingSessionId = id;
        }
    }

    /**
     * Returns a random UUID with SESSION_SUFFIX appended.
     */
    public static String generateSessionId() {
        return Utils.randomUuid() + SESSION_SUFFIX;
    }
}
