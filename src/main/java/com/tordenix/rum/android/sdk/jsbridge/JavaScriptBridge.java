/*
 * Connects a WebView's JavaScript to native code. The page calls postMessage with a JSON message;
 * "event" payloads go to the message listener, and "getConfig" requests are answered by building a
 * script from the identity resolver and evaluating it in the WebView. Each script evaluation is
 * handed to the task executor rather than run directly. The default constructor wires up one
 * implementation of each collaborator, and the other constructor accepts injected ones.
 */
package com.tordenix.rum.android.sdk.jsbridge;

import com.tordenix.rum.android.sdk.json.JsonObject;
import com.tordenix.rum.android.sdk.json.JsonUtil;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.bridge.EventHandler;
import com.tordenix.rum.android.sdk.bridge.IdentityResolver;
import com.tordenix.rum.android.sdk.bridge.MessageListener;
import com.tordenix.rum.android.sdk.bridge.TaskExecutor;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.webview.WebViewAdapterImpl;
import com.tordenix.rum.android.sdk.webview2.ConfigBuilder;
import com.tordenix.rum.android.sdk.webview2.EventProcessor;
import com.tordenix.rum.android.sdk.webview2.MainThreadExecutor;
import com.tordenix.rum.android.sdk.webview2.MessageProcessor;
import com.tordenix.rum.android.sdk.webviewspi.WebViewAdapter;

/**
 * JavaScriptBridge是原生应用与WebView中JavaScript环境通信的桥梁。
 * 它管理消息处理、配置同步和脚本执行。
 */
public class JavaScriptBridge {

    /**
     * 用于标识JavaScriptBridge的日志标签
     */
    public static final String TAG = "WebView [JavaScriptBridge]";

    /**
     * 消息处理器
     */
    public final MessageListener messageHandler;

    /**
     * WebView胶水层
     */
    public final WebViewAdapter scriptEvaluator;

    /**
     * 目标WebView
     */
    public final WebView webView;

    /**
     * JavaScript配置获取器
     */
    public final IdentityResolver configProvider;

    /**
     * 事件处理器
     */
    public final EventHandler configStore;

    /**
     * 任务执行器
     */
    public final TaskExecutor executor;

    /**
     * 注入全部依赖的构造函数
     * @param messageHandler        消息处理器
     * @param scriptEvaluator       WebView胶水层
     * @param webView               目标WebView
     * @param configProvider        配置获取器
     * @param configStore           事件处理器
     * @param executor              任务执行器
     */
    public JavaScriptBridge(MessageListener messageHandler, WebViewAdapter scriptEvaluator, WebView webView, IdentityResolver configProvider, EventHandler configStore, TaskExecutor executor) {
        this.messageHandler = messageHandler;
        this.scriptEvaluator = scriptEvaluator;
        this.webView = webView;
        this.configProvider = configProvider;
        this.configStore = configStore;
        this.executor = executor;
    }

    /**
     * 使用默认实现的构造函数
     * @param sdkConfig 平台SDK配置
     * @param webView   目标WebView
     */
    public JavaScriptBridge(Options sdkConfig, WebView webView) {
        // The adapter is created first because the WebView identity it returns is passed into the
        // MessageProcessor. The event processor and executor must also exist before the
        // MessageProcessor that receives them.
        this.scriptEvaluator = new WebViewAdapterImpl();
        this.webView = webView;
        String identity = this.scriptEvaluator.getIdentity(webView);
        this.configStore = new EventProcessor();
        this.executor = new MainThreadExecutor();
        this.messageHandler = new MessageProcessor(this.configStore, this.executor, identity);
        this.configProvider = new ConfigBuilder(sdkConfig);
    }

    public EventHandler getConfigStore() {
        return configStore;
    }

    public MessageListener getMessageHandler() {
        return messageHandler;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewAdapter getScriptEvaluator() {
        return scriptEvaluator;
    }

    /**
     * The script is resolved on the calling thread, but it is evaluated through the executor with
     * no result callback, so nothing reports whether the page accepted it.
     */
    public void pushConfigToWebView() {
        Logger.verbose(TAG, "UpdateConfigToWebView");
        String identity = this.configProvider.getIdentity();
        this.executor.execute(new Runnable() {
            @Override
            @SuppressLint("ObsoleteSdkInt")
            public void run() {
                scriptEvaluator.evaluateJavascript(webView, identity, null);
            }
        });
    }

    /**
     * 处理来自JavaScript的消息
     *
     * @param jsonStr 来自JavaScript的JSON格式消息
     */
    @JavascriptInterface
    public void postMessage(String jsonStr) {
        // Android invokes @JavascriptInterface methods on a WebView background thread, not the UI
        // thread. The raw string is logged after JSON encoding, so it appears quoted and escaped.
        Logger.verbose(TAG, "<postMessage> start, identity: %s, data: %s", this.scriptEvaluator.getIdentity(this.webView), JsonUtil.toJson(jsonStr));
        try {
            // 解析JSON数据
            JsonObject data = JsonUtil.parse(jsonStr);
            // 提取消息类型
            String type = data.getString("type");
            // A missing or null type makes the String switch throw NullPointerException. That
            // exception, like any parse failure, is caught below and only logged.
            switch (type) {
                case "getConfig":
                    handleGetConfig(data.getString("callback_id"));
                    break;
                case "event":
                    // The "data" field is forwarded as a string and is not parsed here.
                    this.messageHandler.processEvent(data.getString("data"));
                    break;
                default:
                    Logger.warning(TAG, "The type: %s, not support.", type);
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "<postMessage> error: %s", e.getMessage());
        }
    }

    /**
     * 处理配置获取请求
     *
     * @param callbackImpl 回调 ID
     */
    public final void handleGetConfig(final String callbackImpl) {
        // The listener is notified of the request before the configuration script is built and
        // queued for the same callback id.
        this.messageHandler.processGetConfig(callbackImpl);
        this.fetchConfig(callbackImpl);
    }

    /**
     * 获取配置并执行JavaScript回调
     *
     * @param callbackImpl 回调 ID
     */
    public final void fetchConfig(final String callbackImpl) {
        Logger.verbose(TAG, "<getConfig> start");
        // The callback id goes into the resolver so that the generated script can route the
        // configuration back to the matching JavaScript callback.
        final String script = this.configProvider.resolveIdentity(callbackImpl);
        // WebView.evaluateJavascript must run on the UI thread. The default MainThreadExecutor
        // exists for this, and an injected executor must provide the same.
        this.executor.execute(new Runnable() {
            @Override
            @SuppressLint("ObsoleteSdkInt")
            public void run() {
                scriptEvaluator.evaluateJavascript(webView, script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The evaluation result is only logged and is not passed back to any
                        // caller.
                        Logger.verbose(TAG, "<getConfig> <onReceiveValue> evaluate javascript identity: %s, result: %s", scriptEvaluator.getIdentity(webView), value);
                    }
                });
            }
        });
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    public IdentityResolver getConfigProvider() {
        return configProvider;
    }
}
