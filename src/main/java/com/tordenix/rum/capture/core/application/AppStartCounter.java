/*
 * Holds one shared pair of start-up timestamps and turns measured launch durations into
 * "app.start" events passed to OtelManager.recordEvent. markCodeStartTimeLine must run before
 * uploadColdStart, because a cold start is reported only while both codeStartTime and
 * coldStartTime are positive; setColdStartTime supplies the duration. Hot starts keep no stored
 * state and are reported straight from their arguments.
 */
package com.tordenix.rum.capture.core.application;

import java.util.HashMap;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.Utils;

import java.util.AbstractMap;

public class AppStartCounter {
    public static final String TAG = "AppStartCounter";
    public long coldStartTime = 0;
    public long codeStartTime = 0;

    public AppStartCounter() {
    }
    public static AppStartCounter getInstance() {
        return SingletonHolder.getInstance();
    }
    public static class SingletonHolder {
        public static final AppStartCounter INSTANCE = new AppStartCounter();

        public static AppStartCounter getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Every launch event carries the session id read at call time and a fresh timestamp, so both
     * reflect the moment of upload rather than the moment of the launch.
     */
    public void reportAppStart(String type, Long duration, Boolean preWarmingLaunch) {
        String sessionId = SessionManager.sessionId;
        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("session.id", sessionId);
        attributesMap.put("event_type", "application");
        attributesMap.put("application.start", type);
        attributesMap.put("application.duration", duration);
        OtelManager.recordEvent("app.start", attributesMap);
    }
    public long getCodeStartTime() {
        return codeStartTime;
    }
    public void markCodeStartTimeLine() {
        this.codeStartTime = Utils.getAppStartTimeNanos();
        Logger.debug(TAG, "markCodeStartTimeLine");
    }
    public void resetCodeStartTimeline() {
        this.codeStartTime = 0;
        Logger.debug(TAG, "resetCodeStartTimeline");
    }
    public void setColdStartTime(long coldStartTime) {
        this.coldStartTime = coldStartTime;
        Logger.debug(TAG, "coldStart: %d", coldStartTime);
    }
    public void uploadColdStart() {
        // Both values must be positive, so a zero codeStartTime suppresses the upload. It is zero
        // when markCodeStartTimeLine was never called or resetCodeStartTimeline ran after it.
        if (coldStartTime > 0 && codeStartTime > 0) {
            Logger.debug(TAG, "coldStartUpload: %d", coldStartTime);
            // Dividing by 1000 twice is integer division and truncates, so 2,345,678,901 becomes
            // 2345. Clearing coldStartTime afterwards makes another call a no-op until
            // setColdStartTime is called again.
            reportAppStart("cold_launch", coldStartTime / 1000 / 1000, null);
            coldStartTime = 0;
        }
    }
    /**
     * Only the sign of lastResumeTime is checked; the reported duration comes from hotStartTime
     * alone, divided the same truncating way as the cold start.
     */
    public void uploadHotStart(long hotStartTime, long lastResumeTime) {
        if (hotStartTime > 0 && lastResumeTime > 0) {
            Logger.debug(TAG, "hotStartUpload: %d", hotStartTime);
            reportAppStart("hot_launch", hotStartTime / 1000 / 1000, null);
        }
    }
}
