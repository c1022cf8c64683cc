/*
 * Builds one attribute map per user action and hands it to OtelManager.recordEvent, with the
 * action name doubling as the event name. trackAction is the overridable entry point and
 * recordAction is the final method that does the work.
 */
package com.tordenix.rum.capture.action;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.android.sdk.time.TimeSource;
import java.util.HashMap;

public class CaptureActionPipeline extends CapturePipeline {
    public static final String TAG = "CaptureActionPipeline";

    public CaptureActionPipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }

    public void trackAction(String actionName, String actionType) {
        recordAction(actionName, actionType);
    }

    /**
     * A fresh map is built on every call, so events share no state. The timestamp is taken at call
     * time, and action.is_custom is always false on this path.
     */
    public final void recordAction(String actionName, String actionType) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeSource.now());
        attributes.put("action.type", actionType);
        attributes.put("action.name", actionName);
        attributes.put("view.id", ViewInfo.getViewId());
        attributes.put("view.name", ViewInfo.getViewName());
        attributes.put("action.is_custom", false);
        attributes.put("event_type", "action");
        OtelManager.recordEvent(actionName, attributes);
    }
}
