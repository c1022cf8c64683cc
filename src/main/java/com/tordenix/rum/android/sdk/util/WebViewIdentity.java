/*
 * Builds a string key for one WebView object from its runtime class name and identity hash,
 * returning null for a null view.
 */
package com.tordenix.rum.android.sdk.util;

import android.webkit.WebView;

/**
 * One key per WebView instance: class name and identity hash. No WebView method is called, so it
 * is safe on the JavaBridge thread.
 */
public final class WebViewIdentity {
    public static String getKey(WebView webView) {
        if (webView == null) {
            return null;
        }
        return webView.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(webView));
    }
}
