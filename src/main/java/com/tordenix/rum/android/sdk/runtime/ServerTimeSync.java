package com.tordenix.rum.android.sdk.runtime;

import android.content.Context;
import android.os.SystemClock;

import com.tordenix.rum.android.sdk.http.HttpRequest;

/**
 * Synchronize server time.
 */
public class ServerTimeSync {
    /**
     * Static, so every instance shares one sync state. A syncElapsedRealtime of 0 means the time
     * was never synced.
     */
    public static long serverTime;
    public static long syncElapsedRealtime;

    public ServerTimeSync() {
    }

    public static ServerTimeSync getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Header required to enhance the request
     */
    public String[] getHeaders() {
        return new String[]{"x-log-apiversion", "0.6.0"};
    }

    /**
     * Current time in seconds on the server side. If time is not synced, returns the seconds from System.currentTimeMillis()
     *
     * @return a timestamp as long
     */
    public long getServerTime() {
        // Adds the seconds elapsed since the sync to the server time, using the monotonic clock so
        // wall-clock changes have no effect. For example, serverTime 1000 synced at 5000 ms, read
        // at 12500 ms, gives 1000 + 7 = 1007.
        if (0L == syncElapsedRealtime) {
            return System.currentTimeMillis() / 1000;
        }
        long now = SystemClock.elapsedRealtime() - syncElapsedRealtime;
        return (serverTime + now / 1000);
    }

    /**
     * Synchronize server time with http request
     * @param mContext the context of current application
     * @param endpoint the endpoint of RUM
     * @param project the project of RUM
     */
    public void syncServerTime(Context mContext, String endpoint, String project) {
        // permission test.  If no permission, just ignore
        if (!AppContextHolder.hasInternetPermission(mContext)) {
            return;
        }

        // The GET is sent on a pool thread, and this method does not read the response.
        final String servertimeUrl = buildServerTimeUrl(endpoint, project);
        final String[] headers = getHeaders();

        ExecutorUtils.execute(() -> sendGetRequest(servertimeUrl, headers));
    }

    public static void sendGetRequest(String servertimeUrl, String[] headers) {
        HttpRequest.send(servertimeUrl, "GET", headers, new byte[0]);
    }

    public String buildServerTimeUrl(String endpoint, String project) {
        String scheme = "https://";
        if (endpoint.contains("://")) {
            endpoint = endpoint.substring(endpoint.indexOf("://") + 3);
        }
        return scheme + project + "." + endpoint + "/servertime";
    }

    // Update local server time in seconds
    public void updateServerTime(long serverTimeSeconds) {
        // Setting syncElapsedRealtime marks the time as synced for getServerTime.
        serverTime = serverTimeSeconds;
        syncElapsedRealtime = SystemClock.elapsedRealtime();
    }

    public static class InstanceHolder {
        public static final ServerTimeSync INSTANCE = new ServerTimeSync();

        public static ServerTimeSync getInstance() {
            return INSTANCE;
        }
    }
}
