/*
 * Holds per-WebView state that WebViewStateRegistry keeps under a key. The WebView and the user's
 * WebViewClient and WebChromeClient are held weakly, so this holder does not keep them alive.
 * Their getters return null once those objects are collected or if they were never set. The bridge
 * is held strongly.
 */
package com.tordenix.rum.android.sdk.e0;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.jsbridge.JavaScriptBridge;

import java.lang.ref.WeakReference;

public class WebViewHolder {
    public String key;
    // 标记已注入
    public boolean injected;

    public JavaScriptBridge bridge;
    // web view 原始弱引用
    public WeakReference<WebView> webViewRef;

    // 用户的 webViewClient 以及 webViewChromeClient
    public WeakReference<WebViewClient> webViewClientRef;
    public WeakReference<WebChromeClient> webChromeClientRef;

    // 关闭的web view
    public boolean closed;
    // load 计数
    public int loadCount;
    // 最后保存的页面url
    public String url;

    /**
     * Starts not injected, not closed and with zero loads; url, bridge and both client references
     * stay null until they are set.
     */
    public WebViewHolder(WebView webView, String key) {
        this.key = key;
        this.injected = false;
        this.webViewRef = new WeakReference<>(webView);
        this.closed = false;
        this.loadCount = 0;
    }

    /**
     * Each call replaces the weak reference, dropping the previously stored client.
     */
    public void setWebViewClient(WebViewClient client) {
        webViewClientRef = new WeakReference<>(client);
    }

    public WebChromeClient getWebChromeClient() {
        if(webChromeClientRef == null) {
            return null;
        }
        return webChromeClientRef.get();
    }

    public WebViewClient getWebViewClient() {
        if(webViewClientRef == null) {
            return null;
        }
        return webViewClientRef.get();
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClientRef = new WeakReference<>(client);
    }

    public JavaScriptBridge getBridge() {
        return bridge;
    }

    public void setBridge(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }
}
