package com.tordenix.rum.android.sdk.webview;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.util.WebViewIdentity;
import com.tordenix.rum.android.sdk.webviewspi.WebViewAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * WebViewAdapter implementation.
 * <p>
 * This class encapsulates all WebView operations, isolating direct WebView API calls.
 */
public class WebViewAdapterImpl implements WebViewAdapter {

    /**
     * A null webView or jsCode is a silent no-op. The callback is passed through unchanged and may
     * be null.
     */
    @Override
    public void evaluateJavascript(
        WebView webView,
        String jsCode,
        ValueCallback<String> callback
    ) {
        // If WebView or jsCode is null, evaluateJavascript() does nothing (safe to call)
        // No need to check callback as it can be null
        if (webView == null || jsCode == null) {
            return;
        }
        webView.evaluateJavascript(jsCode, callback);
    }

    /**
     * Get WebView identity (used to detect WebView changes).
     *
     * @param webView The WebView object
     * @return WebView identity identifier
     */
    @Override
    public String getIdentity(WebView webView) {
        return WebViewIdentity.getKey(webView);
    }

    /**
     * A null webView yields null instead of throwing.
     */
    @Override
    public String getOriginalUrl(WebView webView) {
        if (webView == null) {
            return null;
        }
        return webView.getOriginalUrl();
    }

    /**
     * If any argument is null, no interface is registered and nothing is reported.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(WebView webView, Object interfaceObj, String name) {
        // If webView, interfaceObj, or name is null, addJavascriptInterface() does nothing (safe to call)
        if (webView == null || interfaceObj == null || name == null) {
            return;
        }
        webView.addJavascriptInterface(interfaceObj, name);
    }

    @Override
    public void loadUrl(WebView webView, String url) {
        // If webView or url is null, loadUrl() does nothing (safe to call)
        if (webView == null || url == null) {
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * A null webView leaves settings untouched.
     */
    @Override
    public void setJavaScriptEnabled(WebView webView, boolean enabled) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(enabled);
    }

    // Check if WebView has JavaScript enabled
    @Override
    public boolean isJavaScriptEnabled(WebView webView) {
        // A null webView reports JavaScript as disabled.
        if (webView == null) {
            return false;
        }
        WebSettings settings = webView.getSettings();
        return settings.getJavaScriptEnabled();
    }

    /**
     * This is a static WebView setting, so it affects every WebView in the process.
     */
    @Override
    public void setDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    /**
     * Null inputs are reported as IOException, so callers that handle IOException also cover them.
     * The caller owns the returned stream and must close it.
     */
    @Override
    public InputStream openAsset(WebView webView, String assetName) throws IOException {
        if (webView == null || webView.getContext() == null || assetName == null) {
            throw new IOException("Invalid parameters for opening asset");
        }
        return webView.getContext().getAssets().open(assetName);
    }
}
