/*
 * Sends one blocking HTTP request with java.net and returns only the status code; any exception,
 * such as a malformed URL, an I/O failure or a failed cast, becomes -1.
 */
package com.tordenix.rum.android.sdk.http;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    /** Sends one request; headerPairs holds name, value, name, value... Returns the status, or -1. */
    public static int send(String url, String method, String[] headerPairs, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A trailing name without a value is ignored; with 3 entries, i=0 sets one header and
            // i=2 stops because 3 is not less than 3.
            for (int i = 0; headerPairs != null && i + 1 < headerPairs.length; i += 2) {
                connection.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
            }
            // A null or empty body writes nothing and leaves doOutput off.
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (Exception e) {
            return -1;
        }
    }
}
