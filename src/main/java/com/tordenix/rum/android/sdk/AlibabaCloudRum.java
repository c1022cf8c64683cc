/*
 * Static entry point for a real-user-monitoring SDK. start checks the context, process, endpoint
 * and app id, fills the shared Options, initializes the event recorder and config manager, and
 * reads values saved by an earlier run from the SharedPreferences file named appKey + "_rum". It
 * then starts a SessionTracker and sets sdkStarted last. Most reporting methods check sdkStarted,
 * log an error and return when it is false, and otherwise delegate to CustomSetting, ViewManager,
 * WebViewTracker or OtelManager. The extra-info and user setters update Options and save JSON to
 * that same preferences file, and the next start reads it back as "last" values.
 */
package com.tordenix.rum.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.device.DeviceIdentityProvider;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.session.SessionTracker;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.runtime.AppContextHolder;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.android.sdk.util.NumberParser;
import com.tordenix.rum.android.sdk.runtime.ProcessNameUtils;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AlibabaCloudRum {
    public static final String TAG = "AlibabaCloudRum";
    /**
     * Set true only at the very end of a successful start and cleared by stop. isSDKActive reads
     * only this flag.
     */
    public static final AtomicBoolean sdkStarted = new AtomicBoolean(false);
    /**
     * Once stop sets this flag, nothing here resets it, so start returns early from then on and
     * the SDK cannot be restarted in the same process.
     */
    public static final AtomicBoolean sdkStopped = new AtomicBoolean(false);
    /**
     * Shared state that start fills and every setter writes to, whether or not the SDK has
     * started.
     */
    public static final Options sessionState = Options.OptionsHolder.getInstance();
    /**
     * Initialized in start with the Options and then handed to both ConfigManager and
     * SessionTracker.
     */
    public static final OtelManager eventRecorder = new OtelManager();

    /**
     * add extra info
     *
     * @param extraMap extraInfo
     */
    public static void addExtraInfo(Map<String, Object> extraMap) {
        // Does not check whether the SDK is active. It only needs a context, which is either the
        // one start stored or the AppContextHolder fallback.
        Context context = getContext();
        if (null != context) {
            Options state = AlibabaCloudRum.sessionState;
            // Memory is updated first so that getAttributesJson below serializes the full current
            // set. start reads this "properties" value back into lastProperties.
            state.addAttributes(extraMap);
            // The file name comes from the current app key, so data written before start sets the
            // key goes to a different file than the one start reads, unless the key already equals
            // the appId.
            SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("properties", state.getAttributesJson());
            editor.apply();
        }
    }

    /**
     * add user info
     *
     * @param extraMap extraInfo
     */
    public static void addUserExtraInfo(Map<String, Object> extraMap) {
        Context context = getContext();
        if (null != context) {
            Options state = AlibabaCloudRum.sessionState;
            // Same save pattern as addExtraInfo, but for user tags stored under "user.tags", which
            // start loads as lastUserTags.
            state.putExtra(extraMap);
            SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user.tags", state.getExtraJson());
            editor.apply();
        }
    }

    public static void flutterReportCustomException(String exceptionType, String stackFirstLine, String stackTrace) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportCustomException> SDK is not started or has been stopped");
            return;
        }
        // Goes through the public String overload, which checks the active state a second time
        // before reporting.
        setCustomException(exceptionType, stackFirstLine, stackTrace);
    }

    public static void flutterReportException(String exceptionType, String stackFirstLine, String stackTrace) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportException> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.reportFlutterException(exceptionType, stackFirstLine, stackTrace);
    }

    /**
     * Builds one "resource" event map from values reported by Flutter, then records it under the
     * URL path. The type parameter is logged but not used, because resource.type is always "api".
     */
    public static void flutterReportResource(String url, String httpMethod, int connectTime, int responseTime, String type, long responseDataSize, String errorCode, String errorMessage, Map<String, Object> requestHeaders, Map<String, Object> responseHeaders) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportResource> SDK is not started or has been stopped");
            return;
        }
        Logger.verbose(TAG, "<flutterReportResource> start");
        // A null or empty URL produces no event at all.
        if (TextUtils.isEmpty(url)) {
            Logger.warning(TAG, "<flutterReportResource> url is null or empty");
            return;
        }
        Logger.verbose("AlibabaCloudRUM", "<flutterReportResource> url: %s, method: %s, connectTime: %d, responseTime: %d, type: %s, responseDataSize: %d, errorCode: %s, errorMessage: %s, requestHeaders: %s, responseHeaders: %s", url, httpMethod, connectTime, responseTime, type, responseDataSize, errorCode, errorMessage, requestHeaders, responseHeaders);
        //统一资源定位符（ URL）由协议（ scheme）、域名（ host）、端口（ port）、路径（ path）、参数（ query）、锚点（ fragment）字段组成。
        Uri uri = Uri.parse(url);
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "" : uri.getScheme();
        String host = TextUtils.isEmpty(uri.getHost()) ? "" : uri.getHost();
        String path = TextUtils.isEmpty(uri.getEncodedPath()) ? "" : uri.getEncodedPath();
        String query = TextUtils.isEmpty(uri.getQuery()) ? "" : uri.getQuery();
        String fragment = TextUtils.isEmpty(uri.getFragment()) ? "" : uri.getFragment();
        AbstractMap eventMap = new HashMap();
        eventMap.put("timestamp", TimeSource.now());
        eventMap.put("event_type", "resource");
        eventMap.put("resource.url", url);
        eventMap.put("resource.fragment", fragment);
        // The encoded path is used as the resource name and also as the event name passed to
        // recordEvent.
        eventMap.put("resource.name", path);
        eventMap.put("resource.query", query);
        eventMap.put("resource.provider_domain", host);
        eventMap.put("resource.scheme", scheme);
        eventMap.put("resource.method", TextUtils.isEmpty(httpMethod) ? "GET" : httpMethod);
        eventMap.put("resource.type", "api");
        // errorCode is parsed with -1 as the fallback, so null, empty or non-numeric codes give
        // success 0, and "200" gives 1. A code that parses as -1 also gives 0.
        eventMap.put("resource.success", NumberParser.parseInt(errorCode, -1) == -1 ? 0 : 1);
        // Negative inputs are clamped to 0 and stored as strings. resource.duration is the sum of
        // the clamped times, so connect 30 with response -5 gives "30".
        eventMap.put("resource.size", String.valueOf(Math.max(responseDataSize, 0)));
        eventMap.put("resource.conntect_duration", String.valueOf(Math.max(connectTime, 0)));
        eventMap.put("resource.first_byte.duration", String.valueOf(Math.max(responseTime, 0)));
        eventMap.put("resource.duration", String.valueOf(Math.max(connectTime, 0) + Math.max(responseTime, 0)));
        eventMap.put("resource.message", TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
        // The raw errorCode string is kept as the status code, separate from the numeric parse
        // used for success.
        eventMap.put("resource.status_code", TextUtils.isEmpty(errorCode) ? "" : errorCode);
        //add trace info start
        if (null != requestHeaders && !requestHeaders.isEmpty()) {
            Logger.verbose(TAG, "<flutterReportResource> process trace header start");
            Map<String, Object> traceData = new HashMap<>();
            // Only the exact lowercase keys traceparent, tracestate and sw8 are kept. The match is
            // case-sensitive, so "Traceparent" is dropped.
            for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    if ("traceparent".equals(key) || "tracestate".equals(key) || "sw8".equals(key)) {
                        traceData.put(key, entry.getValue());
                    }
                }
            }

            if (!traceData.isEmpty()) {
                // Each header value is cast to String, so a non-String value would throw a
                // ClassCastException here.
                String traceparentValue = (String) traceData.get("traceparent");
                // Falls back to sw8 when traceparent is missing or empty.
                if (TextUtils.isEmpty(traceparentValue)) {
                    traceparentValue = (String) traceData.get("sw8");
                }
                String traceId_ = "";
                if (!TextUtils.isEmpty(traceparentValue)) {
                    // The second dash-separated field is taken. For a W3C traceparent such as
                    // "00-abc-def-01", that field is the trace id "abc".
                    String[] traceparentValueArray = traceparentValue.split("-");
                    if (traceparentValueArray.length >= 2) {
                        traceparentValue = traceparentValueArray[1];
                        // Only a value taken from sw8 is decoded. Base64.decode throws
                        // IllegalArgumentException on malformed input.
                        if (TextUtils.isEmpty((String) traceData.get("traceparent"))) {
                            // The String constructor decodes the bytes with the platform default
                            // charset.
                            traceparentValue = new String(Base64.decode(traceparentValue, Base64.NO_WRAP));
                        }
                    }
                    // When the value has fewer than two fields, the whole header value becomes the
                    // trace id.
                    traceId_ = traceparentValue;
                }
                // Stays "" when neither traceparent nor sw8 has a value, for example when only
                // tracestate was sent.
                eventMap.put("resource.trace_id", traceId_);
                JSONObject jsonObject = new JSONObject(traceData);
                // The request header JSON holds every kept header, including tracestate. The
                // response header is always the empty object.
                eventMap.put("resource.request.trace.header", jsonObject.toString());
                eventMap.put("resource.response.trace.header", "{}");
            }

            Logger.verbose(TAG, "<flutterReportResource> process trace header end");
        }
        //add trace info end
        OtelManager.recordEvent(path, eventMap);
        Logger.verbose(TAG, "<flutterReportResource> end");
    }

    public static void flutterReportView(String pageName, int loadTime, boolean isPause, String lastPageName, String className) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportView> SDK is not started or has been stopped");
            return;
        }
        // Only checks the active state; the view values are handled entirely by ViewManager.
        ViewManager.InstanceHolder.instance.handleViewEvent(pageName, loadTime, isPause, lastPageName, className);
    }

    /**
     * Prefers the context stored by start and falls back to AppContextHolder. If both are null,
     * the preference-saving setters do nothing.
     */
    private static Context getContext() {
        Options state = AlibabaCloudRum.sessionState;

        return null == state.getContext() ? AppContextHolder.getAppContext() : state.getContext();
    }

    public static String getDeviceId() {
        Options sessionState = AlibabaCloudRum.sessionState;
        // Needs the context that start stores. Before start this returns null, even after
        // setDeviceId has been called.
        if (null != sessionState && null != sessionState.getContext()) {
            String deviceId = sessionState.getDeviceId();
            // An id set through setDeviceId takes priority over the one from
            // DeviceIdentityProvider.
            return deviceId != null ? deviceId : DeviceIdentityProvider.getInstance(sessionState.getContext()).getDeviceInfo().getDeviceId();
        }

        return null;
    }

    /**
     * @return flutter network trace config data
     */
    public static Map<String, Object> getNetworkTraceConfig() {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<getNetworkTraceConfig> SDK is not started or has been stopped");
            // When inactive, an empty immutable map is returned instead of null.
            return Collections.emptyMap();
        }

        ConfigManager configManager;
        // The lock covers only the read of the holder field; getFlutterConfig runs outside it.
        synchronized (ConfigManager.class) {
            configManager = ConfigManager.InstanceHolder.INSTANCE;
        }
        return configManager.getFlutterConfig();
    }

    private static boolean isSDKActive() {
        // stop clears sdkStarted, so this single check covers both the never-started and the
        // stopped cases.
        return sdkStarted.get();
    }

    private static boolean isValidAppId(String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        // Rejects ids containing \ / : * ? " < > |, since the id becomes part of the
        // SharedPreferences file name. "my/app" fails and "my-app" passes. The pattern is compiled
        // on each call.
        Pattern pattern = Pattern.compile("[\\\\/:\\*?\"<>|]");
        Matcher matcher = pattern.matcher(appId);
        return !matcher.find();
    }

    public static void setAppChannel(String appChannel) {
        // This setter and the plain setters below write only to Options: they do not save to
        // preferences and do not check the active state.
        sessionState.setAppChannel(appChannel);
    }

    public static void setAppFramework(String appFramework) {
        sessionState.setAppFramework(appFramework);
    }

    public static void setAppVersion(String appVersion) {
        sessionState.setAppVersion(appVersion);
    }

    public static void setCustomEvent(String event, String arg1, String arg2, String arg3, Map<String, Object> attributes) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomEvent> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.setCustomEvent(event, arg1, arg2, arg3, attributes);
    }

    public static void setCustomException(final Throwable exception) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        // Uses the exception message as both the name and the message of the report.
        CustomSetting.reportCustomException(ErrorUtils.messageOf(exception), ErrorUtils.messageOf(exception), ErrorUtils.stackTraceOf(exception));
    }

    public static void setCustomLog(String log, String arg1, String arg2, String arg3, Map<String, Object> extra) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomLog> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.addCustomLog(log, arg1, arg2, arg3, extra);
    }

    public static void setDebuggable(boolean isDebuggable) {
        // true selects verbose logging, and false selects info.
        sessionState.setLogLevel(isDebuggable ? LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE : LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    }

    public static void setDeviceId(String deviceId) {
        Options state = AlibabaCloudRum.sessionState;
        if (null != state) {
            // Can be called before start; getDeviceId returns this value once a context is stored.
            state.setDeviceId(deviceId);
        }
    }

    public static void setEnvironment(String env) {
        sessionState.setEnvironment(env);
    }

    public static void setExtraInfo(Map<String, Object> extra) {
        Context context = getContext();
        if (null != context) {
            Options state = AlibabaCloudRum.sessionState;
            // Uses setAttributes, whereas addExtraInfo uses addAttributes. Both save the result
            // under the same "properties" key.
            state.setAttributes(extra);
            SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("properties", state.getAttributesJson());
            editor.apply();
        }
    }

    public static void setUserExtraInfo(Map<String, Object> extra) {
        Context context = getContext();
        if (null != context) {
            Options state = AlibabaCloudRum.sessionState;
            // Uses replaceExtra, whereas addUserExtraInfo uses putExtra. Both save under
            // "user.tags".
            state.replaceExtra(extra);
            SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user.tags", state.getExtraJson());
            editor.apply();
        }
    }

    public static void setUserName(String username) {
        Context context = getContext();
        if (null != context) {
            Options state = AlibabaCloudRum.sessionState;
            state.setUserName(username);
            SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            // Saved under "user.name", which the next start loads as lastUserName.
            editor.putString("user.name", state.getUserName());
            editor.apply();
        }
    }

    public static void setWebView(android.webkit.WebView webView) {
        if (!isSDKActive()) {
            Logger.error(TAG, "<setWebView> SDK is not started or has been stopped");
            return;
        }
        // Attaching happens only while the SDK is active. Config changes reach WebViewTracker
        // through the listener that start registers.
        com.tordenix.rum.android.sdk.webview.WebViewTracker.attach(webView);
    }

    public static void setWorkspace(String workspace) {
        sessionState.setWorkspace(workspace);
    }

    public static void start(String serverUrl, String appKey) {
        // If AppContextHolder has no context yet, the full overload logs a warning and returns
        // without starting.
        start(AppContextHolder.getAppContext(), serverUrl, appKey);
    }

    public static void stop() {
        if (!sdkStarted.get()) {
            Logger.warning(TAG, "rum sdk not started");
            return;
        }

        if (sdkStopped.get()) {
            Logger.warning(TAG, "rum sdk has been stopped");
            return;
        }

        // The session is stopped before the Options are disabled and the flags are flipped.
        SessionTracker.current.stop();
        Options options = AlibabaCloudRum.sessionState;
        options.setEnabled(false);
        options.setStopped(true);
        sdkStarted.set(false);
        // From here isSDKActive is false and start refuses to run again.
        sdkStopped.set(true);
    }

    public boolean testIsValidAppId(String appId) {
        // Instance wrapper that exposes the private validator.
        return isValidAppId(appId);
    }

    public static void start(Context context, String endpoint, String appId) {
        Logger.verbose(TAG, "AlibabaCloudRum start");

        // check parameters
        if (sdkStarted.get()) {
            // The checks run in order: already started, already stopped, context, main process,
            // endpoint, app id, then endpoint host. Each failure only logs and returns, leaving
            // sdkStarted false.
            Logger.warning(TAG, "rum has been initialized!");
            return;
        }

        if (sdkStopped.get()) {
            Logger.warning(TAG, "rum has been stopped!");
            return;
        }

        if (context == null) {
            Logger.warning(TAG, "context must not be null!");
            return;
        }
        // Switching to the application context means the stored context does not keep an Activity
        // alive.
        context = context.getApplicationContext();
        // should init in the main process only
        if (!ProcessNameUtils.isProcessNamed(context, context.getPackageName())) {
            Logger.warning(TAG, "rum should be initialized only in the main process!");
            return;
        }

        if (TextUtils.isEmpty(endpoint)) {
            Logger.warning(TAG, "endpoint must not be null or empty!");
            return;
        }

        if (!isValidAppId(appId)) {
            Logger.warning(TAG, "appId must not be null or empty or invalid!");
            return;
        }

        Options state = AlibabaCloudRum.sessionState;
        // The endpoint must be stored before getEndpointHost can derive the host from it. If the
        // host is empty, start returns with the endpoint already stored.
        state.setEndpoint(endpoint);
        if (TextUtils.isEmpty(state.getEndpointHost())) {
            Logger.warning(TAG, "endpoint must not be invalid!");
            return;
        }

        state.setAppKey(appId);
        state.setContext(context);
        state.setAppName(Utils.getAppName(context));
        state.setAppPackage(context.getPackageName());
        AppStartCounter.getInstance().markCodeStartTimeLine();

        OtelManager eventRecorder = AlibabaCloudRum.eventRecorder;
        // The recorder is initialized before the config manager, because the config manager
        // receives it.
        eventRecorder.init(state);

        ConfigManager configManager;
        synchronized (ConfigManager.class) {
            configManager = ConfigManager.InstanceHolder.INSTANCE;
        }
        configManager.init(state, eventRecorder);
        // A null config ends start with the Options partly filled and sdkStarted still false, so
        // start can be called again.
        ResponseData config = configManager.loadAndApply();

        if (config == null) {
            Logger.warning(TAG, "config must not be null!");
            return;
        }

        state.setRumConfig(config);
        // The enabled state follows the config flag, but sdkStarted is still set true below even
        // when the config disables the model.
        state.setEnabled(config.isModelEnabled());

        // 读取源数据
        SharedPreferences preferences = context.getSharedPreferences(state.getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (null != preferences) {
            state.setLastViewId(preferences.getString("view.id", null));
            state.setLastViewName(preferences.getString("view.name", null));
            state.setLastSessionId(preferences.getString("session.id", null));
            state.setLastUserId(preferences.getString("user.id", null));
            state.setLastUserName(preferences.getString("user.name", null));
            state.setLastUserTags(preferences.getString("user.tags", null));
            state.setLastNetIp(preferences.getString("net.ip", null));
            state.setLastNetModel(preferences.getString("net.model", null));
            state.setLastProperties(preferences.getString("properties", null));
        }

        Logger.debug(TAG, "lastSession :%s, lastViewId : %s, lastViewName : %s, lastUserId : %s, lastUserName : %s, lastUserTags : %s", state.getLastSessionId(), state.getLastViewId(), state.getLastViewName(), state.getLastUserId(), state.getLastUserName(), state.getLastUserTags());

        SessionTracker tracker = new SessionTracker(state, eventRecorder);
        // The tracker and the WebView listener are registered before tracker.start so that later
        // config changes reach them.
        configManager.addListener(tracker);
        configManager.addListener(com.tordenix.rum.android.sdk.webview.WebViewTracker.CONFIG_LISTENER);
        tracker.start();

        // Set only after everything above has succeeded, so any earlier return leaves the SDK
        // inactive.
        sdkStarted.set(true);
        Logger.info(TAG, "rum init success");
    }

    public static void setCustomException(String name, String message, String stack) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        // Passes the name, message and stack to CustomSetting unchanged.
        CustomSetting.reportCustomException(name, message, stack);
    }
}
