/*
 * Reports screen views as OpenTelemetry spans keyed by a caller-supplied identity. A view is
 * opened on start and ended with its time spent on stop. On start it records an optional load time
 * given beforehand, then the previous view name as referrer and a new random view id. It also
 * stores the id and name in the static ViewInfo fields and the app's SharedPreferences. On end it
 * computes elapsed time from the monotonic start stamp, sets it on the span and ends it.
 * trackAppStart separately records an application lifecycle event.
 */
package com.tordenix.rum.capture.view;

import java.util.HashMap;

import io.opentelemetry.api.trace.Span;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.log.Logger;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViewManager {
    public final static String TAG = "ViewManager";
    public final ConcurrentHashMap<String, Span> viewSpans = new ConcurrentHashMap<>();
    /**
     * Holds the most recently started view name and feeds the referrer of the next view; empty
     * until the first view starts.
     */
    public String lastViewName = "";
    public final ConcurrentHashMap<String, Long> loadTimes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> viewStartTimes = new ConcurrentHashMap<>();

    public static ViewManager getInstance() {
        return InstanceHolder.instance;
    }

    public static void trackView(String identity, int loadTime, boolean start, String viewName, String viewType) {
        ViewManager.getInstance().handleViewEvent(identity, loadTime, start, viewName, viewType);
    }

    /**
     * Returns the previous view name and stores the new one. On the first call it returns "root",
     * so starting "Home" then "Detail" yields referrers "root" then "Home".
     */
    public final String swapLastView(String viewName) {
        Logger.verbose(TAG, "getLastView: %s", lastViewName);
        if (TextUtils.isEmpty(lastViewName)) {
            lastViewName = viewName;
            return "root";
        }
        String last = lastViewName;
        lastViewName = viewName;
        return last;
    }

    public void trackAppStart(String start) {
        AbstractMap<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeSource.now());
        attributes.put("event_type", "application");
        attributes.put("application.start", start);
        OtelManager.recordEvent("app.lifecycle", attributes);
    }

    /**
     * The stored load time is taken once by the next startView for the same identity and then
     * removed.
     */
    public void setLoadTime(String identity, long loadTime) {
        loadTimes.put(identity, loadTime);
    }

    public void startView(String viewName, String viewType, String identity) {
        // The start stamp uses the monotonic clock, which endView subtracts from to measure time
        // spent.
        viewStartTimes.put(identity, TimeSource.monotonicNanos());
        long loadTime = 0;
        if (loadTimes.get(identity) != null) {
            loadTime = loadTimes.get(identity);
            loadTimes.remove(identity);
        }
        String referrer = swapLastView(viewName);
        String viewId = UUID.randomUUID().toString();
        AbstractMap<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeSource.now());
        attributes.put("view.id", viewId);
        attributes.put("view.name", viewName);
        attributes.put("view.view_type", viewType);
        attributes.put("view.type", "pv");
        attributes.put("view.referrer", referrer);
        attributes.put("screen.is_custom", false);
        attributes.put("view.load.event", loadTime);
        attributes.put("event_type", "view");
        Span span = OtelManager.recordEvent(viewName, attributes, false);
        viewSpans.put(identity, span);
        ViewInfo.viewId = viewId;
        ViewInfo.viewName = viewName;
        // The preferences file name is the configured app key plus "_rum". This requires Options
        // to already hold a context.
        SharedPreferences prefs = Options.OptionsHolder.getInstance().getContext().getSharedPreferences(Options.OptionsHolder.getInstance().getAppKey() + "_rum", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("view.id", viewId);
            editor.putString("view.name", viewName);
            editor.apply();
        }
    }

    public void handleViewEvent(String identity, int loadTime, boolean start, String viewName, String viewType) {
        if (start) {
            setLoadTime(identity, loadTime);
            // The view type sent here is the fixed string "flutter".
            startView(viewName, "flutter", identity);
        } else {
            endView(identity);
        }
    }

    public void endView(String identity) {
        long timeSpent = 0;
        // Without a recorded start the time spent stays 0. Otherwise, e.g. 1,500,000,000 ns
        // elapsed gives 1500 ms.
        if (viewStartTimes.get(identity) != null) {
            // nanoseconds to milliseconds
            timeSpent = (TimeSource.monotonicNanos() - viewStartTimes.get(identity)) / 1000 / 1000;
            viewStartTimes.remove(identity);
        }
        // The start stamp is already removed at this point even when no span exists, so a repeated
        // end finds neither.
        if (!viewSpans.containsKey(identity)) {
            Logger.warning(TAG, "closeView get key not exist:" + identity);
            return;
        }
        Span span = viewSpans.get(identity);
        OtelManager.setAttribute(span, "view.time_spent", Long.valueOf(timeSpent));
        OtelManager.endSpan(span);
        viewSpans.remove(identity);
    }

    public static class InstanceHolder {
        public static final ViewManager instance = new ViewManager();
    }

}
