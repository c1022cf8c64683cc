package com.tordenix.rum.android.sdk.crash;

/**
 * An Object in which crash information is saved.
 */
public class CrashRecord {
    /**
     * Error category
     */
    public String category;

    /**
     * Error thread name
     */
    public String threadName;

    /**
     * Error time
     */
    public Long timestamp;

    /**
     * Session ID when errors occur
     */
    public String sessionId;

    /**
     * The duration of the crash
     */
    public long durationMs;

    /**
     * This field and the ones below it have no accessors here; they are read and written directly.
     */
    public String traceId;

    public String processName;
    public String locale;
    public String network;
    public String appName;
    public String carrier;
    public String manufacturer;
    public String model;
    public String os;
    public String osVersion;

    /**
     * Get category
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Get osVersion
     * @return osVersion
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * @param category category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Get thread name
     * @return thread name
     */
    public String getThreadName() {
        return threadName;
    }

    /**
     * Get timestamp
     * @return timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Get duration
     * @return durationMs
     */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * @param threadName thread name
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * @param timestamp timestamp
     */
    public void setTimestamp(Long timestamp) {
        // The boxed type allows null, meaning no time was recorded.
        this.timestamp = timestamp;
    }

    /**
     * @param sessionId Session ID
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param durationMs durationMs
     */
    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * getDuration and getDurationMs both read durationMs, and setDuration and setDurationMs both
     * write it. A record that is never set reports 0.
     */
    public long getDuration() {
        return durationMs;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }
}
