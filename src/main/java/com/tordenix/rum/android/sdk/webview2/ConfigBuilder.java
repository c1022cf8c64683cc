/*
 * Builds the configuration that native code hands to the web page's JavaScript bridge. Both
 * IdentityResolver methods go through buildCallbackMethod, which wraps the map from
 * buildConfigData in a JsBridgeResponseBean, serializes it to JSON and returns a javascript: URL
 * that calls window.__ALRBridge.handleMessageFromNative. buildConfigData reads the rumConfig held
 * by the Options and adds spa, session, tracing, collector and report sections. The spa and
 * tracing sections depend on that config, while the other three are fixed values.
 */
package com.tordenix.rum.android.sdk.webview2;

import com.tordenix.rum.android.sdk.json.JsonUtil;

import com.tordenix.rum.android.sdk.bridge.IdentityResolver;

import com.tordenix.rum.android.sdk.common.Options;

import com.tordenix.rum.android.sdk.model.ReportBatch;

import com.tordenix.rum.android.sdk.model.ReportConfig;

import com.tordenix.rum.android.sdk.model.ReportRecord;

import com.tordenix.rum.android.sdk.model.ResponseData;

import com.tordenix.rum.android.sdk.sampling.PropagatorTypeResolver;

import com.tordenix.rum.android.sdk.log.Logger;

import com.tordenix.rum.capture.webview.model.JsBridgeResponseBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder implements IdentityResolver {
    public static final String TAG = "WebView [ConfigBuilder]";
    /**
     * Source of rumConfig; the field is read on every build, so each response reflects whatever
     * rumConfig holds at that moment.
     */
    public final Options pageState;

    public ConfigBuilder(Options pageState) {
        this.pageState = pageState;
    }

    @Override
    public String resolveIdentity(String callbackId) {
        // Answers a getConfig request, echoing callbackId in the response.
        return buildCallbackMethod("getConfig", callbackId);
    }

    @Override
    public String getIdentity() {
        // Push-style updateConfig message; the id passed here is never written, because
        // callback_id is only set for getConfig.
        return buildCallbackMethod("updateConfig", "123123123");
    }

    public final String buildCallbackMethod(String type, String callbackId) {
        JsBridgeResponseBean response = new JsBridgeResponseBean();
        response.setType(type);
        if (type.equalsIgnoreCase("getConfig")) {
            response.setCallback_id(callbackId);
        }
        response.setData(buildConfigData());

        // Serializes the response here for logging and again in the return statement.
        Logger.verbose(TAG, "<buildCallbackMethod> response data: %s", JsonUtil.toJson(response));
        // The payload goes inside single quotes as the argument of handleMessageFromNative, with
        // backslashes and quotes escaped for that literal.
        return "javascript:window.__ALRBridge.handleMessageFromNative('"
                + JsonUtil.toJson(response).replace("\\", "\\\\").replace("'", "\\'") + "')";
    }

    public final Map<String, Object> buildConfigData() {
        // With a null rumConfig the map stays empty, so the page receives empty data.
        Map<String, Object> data = new HashMap<>();
        ResponseData rumConfig = pageState.rumConfig;
        if (rumConfig != null) {
            putSpaConfig(data, rumConfig);
            putSessionConfig(data);
            putTracingConfig(data, rumConfig);
            putCollectorsConfig(data);
            putReportConfig(data);
        }
        return data;
    }

    public final void putTracingConfig(Map<String, Object> data, ResponseData rumConfig) {
        Map<String, Object> tracing = new HashMap<>();
        List<Map<String, Object>> allowedUrls = new ArrayList<>();
        tracing.put("tracestate", true);
        tracing.put("sample", 100);
        ReportBatch headerTraceConfig = rumConfig.getHeaderTraceConfig();
        PropagatorTypeResolver propagatorTypeResolver = new PropagatorTypeResolver(pageState);

        // Tracing is enabled only when the header trace whitelist exists and has entries; entries
        // with an empty route are then skipped, so enable can be true while allowedUrls is empty.
        if (headerTraceConfig != null && headerTraceConfig.getWhiteList() != null && !headerTraceConfig.getWhiteList().isEmpty()) {
            tracing.put("enable", true);
            for (ReportRecord item : headerTraceConfig.getWhiteList()) {
                String route = item.getRoute();
                if (route != null && !route.isEmpty()) {
                    Map<String, Object> allowedUrl = new HashMap<>();
                    allowedUrl.put("match", "https://" + route);
                    allowedUrl.put("propagatorTypes",
                            propagatorTypeResolver.collectTraceTypes(item.getHeaders()));
                    allowedUrls.add(allowedUrl);
                }
            }
        } else {
            tracing.put("enable", false);
        }

        tracing.put("allowedUrls", allowedUrls);
        data.put("tracing", tracing);
    }

    public final void putSessionConfig(Map<String, Object> data) {
        Map<String, Object> session = new HashMap<>();
        // sampleRate is the string "1", not a number.
        session.put("sampleRate", "1");
        session.put("storage", "localStorage");
        data.put("session", session);
    }

    public final void putSpaConfig(Map<String, Object> data, ResponseData rumConfig) {
        // Only the first monitor config named routechange counts: code 100 gives spaMode "auto",
        // any other code gives the string "false", and with no such entry spaMode is left out.
        List<ReportConfig> monitorConfigs = rumConfig.getMonitorConfigs();
        if (monitorConfigs != null) {
            for (ReportConfig item : monitorConfigs) {
                if ("routechange".equals(item.getName())) {
                    if (item.getCode() == 100) {
                        data.put("spaMode", "auto");
                    } else {
                        data.put("spaMode", "false");
                    }
                    break;
                }
            }
        }
    }

    public final void putCollectorsConfig(Map<String, Object> data) {
        Map<String, Object> collectors = new HashMap<>();
        collectors.put("perf", true);
        collectors.put("webVitals", true);
        collectors.put("api", true);
        collectors.put("staticResource", true);
        collectors.put("consoleError", true);
        collectors.put("jsError", true);
        collectors.put("action", true);
        data.put("collectors", collectors);
    }


    public final void putReportConfig(Map<String, Object> data) {
        Map<String, Object> reportConfig = new HashMap<>();
        // Fixed values: flushTime 3000 and maxEventCount 20 are sent as integers regardless of
        // rumConfig.
        reportConfig.put("flushTime", 3000);
        reportConfig.put("maxEventCount", 20);
        data.put("reportConfig", reportConfig);
    }
}
