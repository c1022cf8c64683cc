/*
 * Appends a User-agent header to a flat name/value header array, joining any extra agent strings
 * after the SDK's own with semicolons.
 */
package com.tordenix.rum.android.sdk.useragent;

import java.util.Arrays;

public final class UserAgentUtils {
    public static final String USER_AGENT = "sls-android-sdk/0.0.0.99-SNAPSHOT";

    public static String[] appendUserAgent(String[] headers, String... userAgents) {
        // Grows the array by two: the name goes at index length and the value at length+1. For
        // example, {"a","b"} with "x","y" gives {"a","b","User-agent",USER_AGENT+";x;y"}.
        String[] newHeaders = Arrays.copyOf(headers, headers.length + 2);
        newHeaders[headers.length] = "User-agent";
        if (userAgents == null || userAgents.length == 0) {
            newHeaders[headers.length + 1] = USER_AGENT;
            return newHeaders;
        }

        StringBuilder sb = new StringBuilder(USER_AGENT);
        for (String userAgent : userAgents) {
            sb.append(";");
            sb.append(userAgent);
        }

        newHeaders[headers.length + 1] = sb.substring(0, sb.length());

        return newHeaders;
    }
}
