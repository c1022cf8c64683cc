/*
 * Applies simple checks used around WebView handling. A WebView passes isValidWebView only if it
 * is non-null and the adapter gives it a non-empty identity, and each failing case logs an error.
 * Progress must lie in 0–100, and isSupported returns true unconditionally.
 */
package com.tordenix.rum.android.sdk.webview;

import android.webkit.WebView;

import android.text.TextUtils;
import com.tordenix.rum.android.sdk.webviewspi.Validator;
import com.tordenix.rum.android.sdk.webviewspi.WebViewAdapter;
import com.tordenix.rum.android.sdk.log.Logger;

/**
 * WebView validator.
 * <p>
 * Responsibilities:
 * 1. Validate OS support
 * 2. Validate WebView identity
 * 3. Validate progress range
 */
public class WebViewValidator implements Validator {
    public static final String LOG_TAG = "WebView [WebViewValidator]";

    public static final int MIN_SDK_VERSION = 19;

    public final WebViewAdapter adapter;

    public WebViewValidator(WebViewAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public boolean isSupported() {
        return true;
    }
    @Override
    public boolean hasValue(String value) {
        return !TextUtils.isEmpty(value);
    }

    @Override
    public boolean isValidProgress(int progress) {
        // Both ends are inclusive: 0 and 100 pass, while -1 and 101 fail.
        return progress >= 0 && progress <= 100;
    }

    @Override
    public boolean isValidWebView(WebView webView) {
        if (webView == null) {
            Logger.error(LOG_TAG, "<isValidWebView> webview is null");
            return false;
        }
        // The identity comes from the adapter; WebViewAdapterImpl gets it from
        // WebViewIdentity.getKey.
        String identity = adapter.getIdentity(webView);
        if (!isValidIdentity(identity)) {
            Logger.error(LOG_TAG, "<isValidWebView> webview identity invalid: %s", identity);
            return false;
        }
        return true;
    }

    @Override
    public boolean isValidIdentity(String identity) {
        // Null and empty identities both fail, because TextUtils.isEmpty covers both.
        return !TextUtils.isEmpty(identity);
    }

}
