package com.tordenix.rum.android.sdk.webviewspi;

import android.webkit.WebView;

import java.io.IOException;

/**
 * Script injector interface.
 * <p>
 * Responsibilities:
 * 1. Load JavaScript from assets
 * 2. Wrap JavaScript code (execution detection, error handling, etc.)
 * 3. Call WebViewAdapter to inject script into WebView
 */
public interface ScriptInjector {

    /**
     * 从 assets 加载 JavaScript 文件
     *
     * @param webView WebView 对象（用于获取上下文）
     * @return JavaScript 代码内容
     * @throws IOException IO 异常
     */
    String loadScript(WebView webView) throws IOException;

    /**
     * 包装 JavaScript 代码（添加执行检测、错误处理等）
     *
     * @param script 原始 JavaScript 代码
     * @return 包装后的完整 JavaScript 代码
     */
    String wrapScript(String script);

    /**
     * 注入脚本到 WebView
     *
     * @param webView WebView 对象
     * @param identity WebView 标识（用于日志）
     */
    void injectScript(WebView webView, String identity);

    /**
     * Check if script needs re-injection
     *
     * @param isUserEnabled Whether user enabled
     * @param scriptVersion Target script version
     * @param webviewSdkVersion Actual SDK version in WebView
     * @param currentIdentity Current WebView identity
     * @param expectedIdentity Expected WebView identity
     * @return True if script should be re-injected
     */
    boolean needsInjection(
        boolean isUserEnabled, int scriptVersion, int webviewSdkVersion,
        String currentIdentity, String expectedIdentity
    );
}
