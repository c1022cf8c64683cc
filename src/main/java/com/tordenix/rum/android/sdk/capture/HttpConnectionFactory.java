/*
 * Decides for each connection whether to return it as it is or wrap it in a traced
 * HttpURLConnection subclass; the same filter judges the URL here and is passed on to the wrapper
 * for its sampling decision.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.sampling.ResourceFilter;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnectionFactory {

    public static final String TAG = "HttpURLConnectionInterface";

    public final ResourceFilter filter;

    public HttpConnectionFactory(ResourceFilter filter) {
        this.filter = filter;
    }

    public URLConnection wrap(URLConnection connection) {

        String url = connection.getURL().toString();
        // A URL the filter ignores comes back unwrapped, so no resource span is started for it.
        if (filter.isIgnored(url)) {
            Logger.debug(TAG, "%s, ignore by ResourceUrlHandler", url);
            return connection;
        }

        // HTTPS is tested first because HttpsURLConnection extends HttpURLConnection. Any other
        // type reaches the cast below, which throws ClassCastException when the connection is not
        // HTTP.
        if (connection instanceof HttpsURLConnection) {
            return new TracedHttpsURLConnection((HttpsURLConnection) connection, filter);
        } else {
            HttpURLConnection raw = (HttpURLConnection) connection;
            return new TracedHttpURLConnection(raw, filter);
        }

    }
}
