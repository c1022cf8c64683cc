/*
 * Hooks an app's WebView into the JavaScript bridge while keeping the app's own behavior. attach
 * validates the view, takes its WebViewHolder from WebViewStateRegistry, enables JavaScript,
 * installs a JavaScriptBridge and swaps in Client and ChromeClient wrappers that forward every
 * callback to the app's clients. Client.onPageStarted clears the holder's injected flag for each
 * new load; onPageFinished and a progress of 100 both call inject, which lets the injector decide
 * from that flag whether the script still has to go in. pushConfig, run by CONFIG_LISTENER on each
 * config response, walks every registered holder and asks its bridge to push the config to its
 * page.
 */
package com.tordenix.rum.android.sdk.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.common.RumConstants;
import com.tordenix.rum.android.sdk.e0.WebViewHolder;
import com.tordenix.rum.android.sdk.e0.WebViewStateRegistry;
import com.tordenix.rum.android.sdk.jsbridge.JavaScriptBridge;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.model.ResponseListener;
import com.tordenix.rum.android.sdk.webviewspi.ScriptInjector;
import com.tordenix.rum.android.sdk.webviewspi.Validator;
import com.tordenix.rum.android.sdk.webviewspi.WebViewAdapter;

/**
 * Attaches an app's WebView to the JS bridge: registers the bridge, wraps the app's clients (kept
 * and still called) to inject the page script once per page load, and pushes new configs to pages.
 */
public final class WebViewTracker {
    /**
     * One adapter, validator and injector serve every WebView; the validator and injector are both
     * built on this adapter.
     */
    public static final WebViewAdapter adapter = new WebViewAdapterImpl();
    public static final Validator validator = new WebViewValidator(adapter);
    public static final ScriptInjector injector = new WebViewScriptInjector(adapter);

    /**
     * Config responses trigger pushConfig so pages already open get the new settings; onRequest
     * does nothing.
     */
    public static final ResponseListener CONFIG_LISTENER = new ResponseListener() {
        @Override
        public void onResponse(ResponseData responseData) {
            pushConfig();
        }

        @Override
        public void onRequest(ReportConfig reportConfig) {
        }
    };

    /**
     * Main thread. The app's clients are read with getWebViewClient/getWebChromeClient (API 26+).
     */
    public static void attach(WebView webView) {
        // If the platform or this view is rejected, the view is left untouched: its JavaScript
        // setting, interfaces and clients stay as the app set them.
        if (!validator.isSupported() || !validator.isValidWebView(webView)) {
            return;
        }
        // The holder is the per-view state that both wrappers share and that pushConfig later
        // finds through the same registry.
        WebViewHolder holder = WebViewStateRegistry.getOrCreateState(webView);
        // The bridge and the injected script need JavaScript on; this turns it on even if the app
        // had turned it off.
        adapter.setJavaScriptEnabled(webView, true);
        JavaScriptBridge bridge = new JavaScriptBridge(Options.getInstance(), webView);
        // The holder keeps the bridge so pushConfig can reach it; a holder without one is skipped
        // there.
        holder.setBridge(bridge);
        // An interface added to a WebView becomes visible to page JavaScript from the next page
        // load on, not in a page already shown.
        adapter.addJavascriptInterface(webView, bridge, RumConstants.bridgeName);
        // Both are read before the replacements below are set, since afterwards these getters
        // would return the wrappers themselves.
        WebViewClient appClient = webView.getWebViewClient();
        WebChromeClient appChromeClient = webView.getWebChromeClient();
        holder.setWebViewClient(appClient);
        holder.setWebChromeClient(appChromeClient);
        // A missing app client is replaced by a plain base-class client, so the wrappers forward
        // without null checks and the app gets WebView's default handling; the holder still stores
        // the original, possibly null, value.
        webView.setWebViewClient(new Client(holder, appClient != null ? appClient : new WebViewClient()));
        webView.setWebChromeClient(new ChromeClient(holder, appChromeClient != null ? appChromeClient : new WebChromeClient()));
    }

    public static void pushConfig() {
        // A holder is skipped if it has no bridge or its WebView reference has been cleared, for
        // example after the view was garbage collected.
        for (WebViewHolder holder : WebViewStateRegistry.snapshotStates().values()) {
            if (holder.getBridge() != null && holder.webViewRef.get() != null) {
                holder.getBridge().pushConfigToWebView();
            }
        }
    }

    /**
     * Shared by both load-finished paths; injected becomes true only after injectScript returns
     * normally, so if it throws, the next trigger tries again.
     */
    static void inject(WebViewHolder holder, WebView view) {
        String identity = adapter.getIdentity(view);
        if (injector.needsInjection(holder.injected, 0, 0, identity, holder.key)) {
            injector.injectScript(view, identity);
            holder.injected = true;
        }
    }

    /**
     * Holds the app's client strongly: the holder's reference is weak.
     */
    static final class Client extends WebViewClient {
        final WebViewHolder holder;
        final WebViewClient app;

        Client(WebViewHolder holder, WebViewClient app) {
            this.holder = holder;
            this.app = app;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Bookkeeping comes before the app's callback: every start, a reload included, clears
            // injected so the new document can get the script again; e.g. a second page raises
            // loadCount from 1 to 2.
            holder.injected = false;
            holder.loadCount++;
            holder.url = url;
            app.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script goes in before the app's own onPageFinished runs.
            inject(holder, view);
            app.onPageFinished(view, url);
        }

        /**
         * Each overload goes to the same overload on the app's client, so the app's own base-class
         * defaults decide whether the request form falls back to the string form.
         */
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return app.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return app.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            app.onLoadResource(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            app.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            app.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            app.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            app.onReceivedSslError(view, handler, error);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // WebView calls shouldInterceptRequest off the main thread, so the app's code runs
            // there too.
            return app.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return app.shouldInterceptRequest(view, request);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            app.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The app's answer decides: the base class returns false, which lets the system end
            // the app after the renderer is gone.
            return app.onRenderProcessGone(view, detail);
        }
    }

    /**
     * Mirrors Client for the chrome callbacks: it holds the app's chrome client and forwards each
     * callback to it.
     */
    static final class ChromeClient extends WebChromeClient {
        final WebViewHolder holder;
        final WebChromeClient app;

        ChromeClient(WebViewHolder holder, WebChromeClient app) {
            this.holder = holder;
            this.app = app;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A second trigger besides onPageFinished: only the 100 report can inject, e.g.
            // progress 10, 70, 100 injects at 100 only, and only after isValidProgress accepts the
            // value.
            if (validator.isValidProgress(newProgress) && newProgress == 100) {
                inject(holder, view);
            }
            app.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            app.onReceivedTitle(view, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return app.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The app's answer decides; the base class returns false, so WebView shows its own
            // dialog.
            return app.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return app.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return app.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The base class returns false, meaning no chooser is shown; an app returning true
            // must call filePathCallback.
            return app.onShowFileChooser(view, filePathCallback, fileChooserParams);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            app.onPermissionRequest(request);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            app.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            app.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            app.onHideCustomView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return app.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            app.onCloseWindow(window);
        }
    }
}
