/*
 * Loads the SDK's JavaScript bundle from the app's assets through a WebViewAdapter. It wraps the
 * bundle in a self-running function that waits until the page's document is usable, then hands the
 * result to the adapter's evaluateJavascript. injectScript runs load, wrap and evaluate in that
 * order and catches every Throwable, so any failure ends in an error log line instead of an
 * exception. needsInjection decides from a user flag, a version comparison and an identity
 * comparison whether a WebView should receive the script again.
 */
package com.tordenix.rum.android.sdk.webview;

import android.webkit.WebView;

import android.text.TextUtils;
import com.tordenix.rum.android.sdk.webviewspi.ScriptInjector;
import com.tordenix.rum.android.sdk.webviewspi.WebViewAdapter;
import com.tordenix.rum.android.sdk.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * WebView script injector.
 * <p>
 * Responsibilities:
 * 1. Read JavaScript from assets
 * 2. Wrap JavaScript code (execution detection, error handling)
 * 3. Call WebViewAdapter to inject script into WebView
 * 4. Check if re-injection is needed
 */
public class WebViewScriptInjector implements ScriptInjector {

    public static final String LOG_TAG = "WebView [ScriptInjector]";
    public static final String SCRIPT_ASSET_NAME = "webview-sdk.js";

    /**
     * Every WebView operation here, from reading the asset to evaluating the script, goes through
     * this adapter.
     */
    public final WebViewAdapter adapter;

    public WebViewScriptInjector(WebViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public String loadScript(WebView webView) throws IOException {
        // Both streams close when the block ends, even if a read throws. An IOException from
        // openAsset, such as WebViewAdapterImpl's for a null WebView or asset name, propagates to
        // the caller.
        try (InputStream inputStream = adapter.openAsset(webView, SCRIPT_ASSET_NAME);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // toString decodes the collected bytes with the platform default charset.
            return outputStream.toString();
        }
    }

    @Override
    public String wrapScript(String script) {
        // Null or empty input yields an empty string instead of a wrapper around nothing;
        // injectScript still passes that empty string to the adapter.
        if (TextUtils.isEmpty(script)) {
            return "";
        }
        // Wrap in self-executing function and add robust execution detection
        String wrapped =
            "javascript:(function(){" +
                "'use strict';" +
                "function isReadyToExecute(){" +
                "if(typeof window==='undefined'){" +
                "window.console.error('[RumSDK] window is undefined');" +
                "return false" +
                "}" +
                "if(!window.document){" +
                "window.console.error('[RumSDK] document is not ready');" +
                "return false" +
                "}" +
                "if(!window.document.createElement||!window.document.addEventListener){" +
                "window.console.error('[RumSDK] document.createElement or document.addEventListener not ready');" +
                "return false" +
                "}" +
                "window.console.log('[RumSDK] ready to execute');" +
                "return true" +
                "}" +
                "function executeOriginalSDK(){" +
                "try{" +
                "window.executing_date=new Date().toISOString();" +
                "window.console.log('[RumSDK] Executing original SDK at',window.executing_date);" +
                script + // Original SDK code
                "window.console.log('[RumSDK] Original SDK executed successfully, ',window.executing_date);"+
                "return true" +
                "}catch(error){" +
                "window.console.error('[RumSDK] Failed to execute original SDK:',error);" +
                "return false" +
                "}" +
                "}" +
                "function tryExecuteWithDelay(maxRetries,currentRetry){" +
                "maxRetries=maxRetries||50;" +
                "currentRetry=currentRetry||0;" +
                "if(isReadyToExecute()){" +
                "executeOriginalSDK();" +
                "return" +
                "}" +
                "if(currentRetry>=maxRetries){" +
                "window.console.error('[RumSDK] Max retries reached, forcing execution');" +
                "executeOriginalSDK();" +
                "return" +
                "}" +
                "var delay=Math.min(10+currentRetry*5,100);" +
                "setTimeout(function(){" +
                "tryExecuteWithDelay(maxRetries,currentRetry+1)" +
                "},delay)" +
                "}" +
                "function initializeExecution(){" +
                "if(isReadyToExecute()){" +
                "executeOriginalSDK();" +
                "return" +
                "}" +
                "if(document.readyState==='loading'){" +
                "document.addEventListener('DOMContentLoaded',function(){" +
                "if(isReadyToExecute()){" +
                "executeOriginalSDK()" +
                "}else{" +
                "tryExecuteWithDelay()" +
                "}" +
                "})" +
                "}else{" +
                "tryExecuteWithDelay()" +
                "}" +
                "window.addEventListener('load',function(){" +
                "if(!window.RumSDK||!window.RumSDK._initialized){" +
                "window.console.error('[RumSDK] Fallback execution on window load');" +
                "executeOriginalSDK()" +
                "}" +
                "})" +
                "}" +
                "initializeExecution()" +
                "})();\n" +
                "//# sourceURL=alr_rum_sdk.js";
        // The wrapper runs the SDK at once if window.document is usable. Otherwise it waits for
        // DOMContentLoaded or polls with setTimeout, using delays of 10, 15, 20 ms and so on,
        // capped at 100 ms from the nineteenth retry. After 50 retries, about 4.1 s in total, it
        // forces a run. A window load handler also runs the SDK if window.RumSDK is absent or not
        // _initialized. The sourceURL line gives the evaluated script a name in devtools.
        return wrapped;
    }

    @Override
    public void injectScript(WebView webView, String identity) {
        Logger.debug(LOG_TAG, "<injectScript> start, identity: %s", identity);
        try {
            // An IOException from loading is caught below, together with anything thrown by
            // wrapping or evaluation.
            String script = loadScript(webView);
            String wrappedScript = wrapScript(script);
            // inject js
            adapter.evaluateJavascript(
                webView,
                wrappedScript,
                null
            );
            Logger.debug(LOG_TAG, "<injectScript> inject js success. identity: %s, url: %s",
                identity,
                adapter.getOriginalUrl(webView)
            );
        } catch (Throwable e) {
            // Only the exception message is logged; the stack trace is not.
            Logger.error(LOG_TAG, "<injectScript> inject js failed. identity: %s, error: %s", identity, e.getMessage());
        }
        Logger.debug(LOG_TAG, "<injectScript> end, identity: %s", identity);
    }

    @Override
    public boolean needsInjection(
        boolean isUserEnabled, int targetVersion, int theVersion,
        String identity, String theIdentity
    ) {
        // A false user flag forces injection, whatever the versions or identities.
        if (!isUserEnabled) {
            return true;
        }
        // Otherwise it injects when the first version is below the second or the identities
        // differ; TextUtils.equals treats two nulls as equal. For example, (true, 2, 3, "a", "a")
        // gives true, and (true, 3, 3, "a", "a") gives false.
        return targetVersion < theVersion || !TextUtils.equals(identity, theIdentity);
    }

}
