package com.tordenix.rum.android.sdk.webviewspi;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * WebView abstraction layer.
 * <p>
 * This interface encapsulates all WebView operations, isolating direct WebView API calls.
 */
public interface WebViewAdapter {

    /**
     * Execute JavaScript code in WebView.
     *
     * @param webView    The WebView object
     * @param jsCode     JavaScript code to execute
     * @param callback   Callback when execution completes (translated to WebView.evaluateJavascript method call)
     */
    void evaluateJavascript(
        WebView webView,
        String jsCode,
        ValueCallback<String> callback);

    /**
     * Add JavaScript interface.
     *
     * @param webView       The WebView object
     * @param interfaceObj  Interface object
     * @param name          Interface name (used in JS for calling)
     */
    void addJavascriptInterface(WebView webView, Object interfaceObj, String name);

    /**
     * Load URL.
     *
     * @param webView The WebView object
     * @param url     URL to load
     */
    void loadUrl(WebView webView, String url);

    /**
     * Get the original URL of the current page.
     *
     * @param webView The WebView object
     * @return Original page URL, null if cannot retrieve
     */
    String getOriginalUrl(WebView webView);

    /**
     * Get WebView identity (used to detect WebView changes).
     *
     * @param webView The WebView object
     * @return WebView identity identifier
     */
    String getIdentity(WebView webView);

    /**
     * Set whether to enable JavaScript.
     *
     * @param webView The WebView object
     * @param enable  Whether to enable JavaScript
     */
    void setJavaScriptEnabled(WebView webView, boolean enable);

    /**
     * Check if JavaScript is enabled.
     *
     * @param webView The WebView object
     * @return Whether JavaScript is enabled
     */
    boolean isJavaScriptEnabled(WebView webView);

    /**
     * Set whether to enable WebView debugging output.
     *
     * @param enabled Whether to enable debugging
     */
    void setDebuggingEnabled(boolean enabled);

    /**
     * Open asset file.
     *
     * @param webView   The WebView object (used to get context)
     * @param assetName Asset file name
     * @return Input stream
     * @throws IOException IO exception
     */
    InputStream openAsset(WebView webView, String assetName) throws IOException;
}
