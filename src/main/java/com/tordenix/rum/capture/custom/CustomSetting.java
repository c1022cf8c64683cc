/*
 * Builds flat attribute maps for app-reported custom events, custom logs, Flutter errors and
 * custom exceptions. Each map is stamped with TimeSource.now() and an event_type, then handed to
 * OtelManager.recordEvent. Events, logs and custom exceptions are dropped silently when their
 * capture switch reports disabled; Flutter exceptions have no such switch. The name passed to
 * recordEvent differs per method: the event name, the log tag, the severity, or the exception
 * message.
 */
package com.tordenix.rum.capture.custom;

import java.util.HashMap;
import com.tordenix.rum.android.sdk.json.JsonUtil;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.custom.CustomCrashCapture;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.custom.CustomLogCapture;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeSource;

import java.util.AbstractMap;
import java.util.Map;

public class CustomSetting {
    public String tag = "CustomSetting";
    public static void setCustomEvent(String name, String content, String view,
                                      String group, Map<String, Object> extra) {
        // The switch is checked first, so a disabled feature costs no map building or JSON
        // serialization.
        if (!CustomEventCapture.getEnabled()) {
            Logger.debug("AlibabaCloudRUM", "<setCustomEvent> feature is disabled");
            return;
        }
        Logger.verbose("AlibabaCloudRUM", "<setCustomEvent> custom.name: %s, custom.value: %s, custom.group: %s, custom.snapshots: %s, custom.extra: %s",
                name, content, view, group, extra);

        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("event_type", "custom");
        attributesMap.put("custom.name", name);
        attributesMap.put("custom.value", content);
        attributesMap.put("custom.group", view);
        attributesMap.put("custom.snapshots", group);
        attributesMap.put("custom.parent_type", "event");
        attributesMap.put("custom.type", "event");
        // The extra map is flattened into a single JSON string, so nested values reach the event
        // as one text attribute rather than as separate attributes.
        String extraStr = JsonUtil.toJson(extra);
        attributesMap.put("custom.properties", extraStr);
        OtelManager.recordEvent(name, attributesMap);
        Logger.verbose("AlibabaCloudRUM", "<setCustomEvent> end");
    }

    public static void addCustomLog(String logData, String tag, String logLevel,
                                    String parentType, Map<String, Object> extra) {
        if (!CustomLogCapture.getEnabled()) {
            return;
        }
        // An empty or null tag or level falls back to a default so the recorded event always has a
        // name and a level. For example, addCustomLog("x", null, "", ...) records under "default"
        // with level "info".
        if (TextUtils.isEmpty(tag)) {
            tag = "default";
        }
        if (TextUtils.isEmpty(logLevel)) {
            logLevel = "info";
        }
        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("event_type", "custom");
        attributesMap.put("custom.name", tag);
        attributesMap.put("custom.snapshots", parentType);
        attributesMap.put("custom.parent_type", "log");
        attributesMap.put("custom.type", "log");
        attributesMap.put("custom.log_level", logLevel);
        attributesMap.put("custom.log_content", logData);
        // The extra map is serialized the same way as in setCustomEvent, so both kinds carry
        // custom.properties as a JSON string.
        String extraStr = JsonUtil.toJson(extra);
        attributesMap.put("custom.properties", extraStr);
        OtelManager.recordEvent(tag, attributesMap);
    }

    /**
     * This is the only reporter here not gated by a capture switch, so it records whenever it is
     * called. The message fills both exception.message and exception.caused_by, and data is stored
     * as the stack.
     */
    public static void reportFlutterException(String severity, String message, String data) {
        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("event_type", "exception");
        attributesMap.put("exception.escaped", false);
        attributesMap.put("exception.type", "crash");
        attributesMap.put("exception.subtype", "flutter");
        attributesMap.put("exception.name", severity);
        attributesMap.put("exception.message", message);
        attributesMap.put("exception.caused_by", message);
        attributesMap.put("exception.stack", data);
        OtelManager.recordEvent(severity, attributesMap);
    }

    /**
     * Records with exception.type "custom" and custom.type "exception". The event is named by
     * message rather than by name, so exceptions that share a message share an event name.
     */
    public static void reportCustomException(String name, String message, String data) {
        if (!CustomCrashCapture.getEnabled()) {
            return;
        }
        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("event_type", "exception");
        attributesMap.put("custom.type", "exception");
        attributesMap.put("exception.escaped", false);
        attributesMap.put("exception.type", "custom");
        attributesMap.put("exception.name", name);
        attributesMap.put("exception.message", message);
        attributesMap.put("exception.caused_by", message);
        attributesMap.put("exception.stack", data);
        OtelManager.recordEvent(message, attributesMap);
    }
}
