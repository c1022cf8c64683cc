/*
 * Routes each bridge callback to processEvent together with an event type string and a matching
 * SpanHandler. There the injected Processor validates the event and yields its name, and the Store
 * opens a span for that name. Common attributes are written first, then the type-specific fill
 * method runs, and the Store's save runs afterwards even if filling throws. All attribute writes
 * go through the Dispatcher, so type conversion and per-value failure handling live there.
 */
package com.tordenix.rum.android.sdk.webview2;

import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.json.JsonObject;

import io.opentelemetry.api.trace.Span;

import com.tordenix.rum.android.sdk.bridge.EventHandler;

import com.tordenix.rum.android.sdk.e1.SessionManager;

import com.tordenix.rum.android.sdk.event.Dispatcher;
import com.tordenix.rum.android.sdk.event.Outcome;
import com.tordenix.rum.android.sdk.event.Processor;
import com.tordenix.rum.android.sdk.event.Store;

import com.tordenix.rum.android.sdk.webviewimpl.AttributeProcessor;
import com.tordenix.rum.android.sdk.webviewimpl.DefaultEventValidator;
import com.tordenix.rum.android.sdk.webviewimpl.SpanManager;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.Map;

/**
 * Turns web events into spans and fills in their attributes.
 */
public class EventProcessor implements EventHandler {
    public static final String TAG = "WebView [EventProcessor]";
    /**
     * Opens a span per event in load and finishes it in save; processEvent calls save exactly once
     * for each non-null span that load returned.
     */
    public final Store spanProvider;
    /**
     * Writes every attribute; each fill method relies on it to convert or drop values.
     */
    public final Dispatcher attributeWriter;
    /**
     * Decides whether an event is processed and supplies the span name as its success data.
     */
    public final Processor eventValidator;

    /**
     * Default wiring: SpanManager opens and ends spans through OtelManager, AttributeProcessor
     * converts values, and DefaultEventValidator checks the maps.
     */
    public EventProcessor() {
        this(
                new SpanManager(),
                new AttributeProcessor(),
                new DefaultEventValidator()
        );
    }

    /**
     * Lets callers supply their own span store, attribute writer and validator.
     */
    public EventProcessor(
            Store spanProvider,
            Dispatcher attributeWriter,
            Processor eventValidator) {
        this.spanProvider = spanProvider;
        this.attributeWriter = attributeWriter;
        this.eventValidator = eventValidator;
    }

    /**
     * Each EventHandler callback delegates to its process* counterpart without extra checks.
     */
    @Override
    public void handleLongTask(Map<String, Object> data, Map<String, String> view) {
        processLongTask(data, view);
    }

    @Override
    public void handleView(Map<String, Object> data, Map<String, String> view) {
        processView(data, view);
    }

    @Override
    public void handleAction(Map<String, Object> data, Map<String, String> view) {
        processAction(data, view);
    }

    @Override
    public void handleResource(Map<String, Object> data, Map<String, String> view) {
        processResource(data, view);
    }

    @Override
    public void handleException(Map<String, Object> data, Map<String, String> view) {
        processException(data, view);
    }

    /**
     * Each process* method builds a new handler instance per event; the handlers are inner classes
     * that only forward to the matching fill method.
     */
    public final void processView(Map<String, Object> data, Map<String, String> view) {
        processEvent(data, view, "view", new ViewHandler());
    }

    public final void processAction(Map<String, Object> data, Map<String, String> view) {
        processEvent(data, view, "action", new ActionHandler());
    }

    /**
     * Long task events get event_type "longTask" in camel case, unlike the single lower-case words
     * used for the other types.
     */
    public final void processLongTask(Map<String, Object> data, Map<String, String> view) {
        processEvent(data, view, "longTask", new LongTaskHandler());
    }

    public final void processResource(Map<String, Object> data, Map<String, String> view) {
        processEvent(data, view, "resource", new ResourceHandler());
    }

    public final void processException(Map<String, Object> data, Map<String, String> view) {
        processEvent(data, view, "exception", new ExceptionHandler());
    }

    /**
     * Type-specific step that processEvent runs after the common attributes are on the span.
     */
    public interface SpanHandler {
        void handle(Span span, Map<String, Object> data);
    }

    public final void processEvent(
            Map<String, Object> data, Map<String, String> view,
            String eventType, SpanHandler handler) {
        try {
            // A failed outcome stops here before any span is opened, so nothing is recorded for
            // that event.
            Outcome result = eventValidator.process(data, view);
            if (!result.isSuccess()) {
                Logger.warning(TAG, "<processEvent> validation failed: %s", result.getError());
                return;
            }

            String eventName = result.getData();
            // A null span, for example when SpanManager.load caught an exception, is logged and
            // the event is dropped.
            Span span = spanProvider.load(eventName);
            if (span != null) {
                // The inner try has no catch: a fill error still ends the span in finally and then
                // reaches the outer catch, which logs it.
                try {
                    fillCommonAttributes(span, data, view, eventType);
                    handler.handle(span, data);
                } finally {
                    // Ends the span even when filling threw, so a failed event does not leave a
                    // span open.
                    spanProvider.save(span);
                }
            } else {
                Logger.warning(TAG, "<processEvent> failed to create span for: %s", eventName);
            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error propagates to the caller of the handle
            // method.
            Logger.warning(TAG, "<processEvent> error processing %s event: %s", eventType, e.getMessage());
        }
    }

    /**
     * Forwards to fillView; ActionHandler, LongTaskHandler, ResourceHandler and ExceptionHandler
     * do the same for their own fill methods.
     */
    public class ViewHandler implements SpanHandler {
        @Override
        public void handle(Span span, Map<String, Object> data) {
            fillView(span, data);
        }
    }

    public class ActionHandler implements SpanHandler {
        @Override
        public void handle(Span span, Map<String, Object> data) {
            fillAction(span, data);
        }
    }

    public class LongTaskHandler implements SpanHandler {
        @Override
        public void handle(Span span, Map<String, Object> data) {
            fillLongTask(span, data);
        }
    }

    public class ResourceHandler implements SpanHandler {
        @Override
        public void handle(Span span, Map<String, Object> data) {
            fillResource(span, data);
        }
    }

    public class ExceptionHandler implements SpanHandler {
        @Override
        public void handle(Span span, Map<String, Object> data) {
            fillException(span, data);
        }
    }

    /**
     * Writes six attributes shared by all event types; the view values come from the view map,
     * which the default validator guarantees is non-null, and session.id is read from
     * SessionManager at the moment of the call.
     */
    public final void fillCommonAttributes(Span span, Map<String, Object> eventData,
                                      Map<String, String> viewData, String eventType) {
        attributeWriter.dispatch(span, "event_type", eventType);
        attributeWriter.dispatch(span, "session.id", SessionManager.sessionId);
        // Missing keys give null values, and what happens to them is up to the Dispatcher.
        attributeWriter.dispatch(span, "timestamp", eventData.get( "timestamp"));
        attributeWriter.dispatch(span, "view.id", viewData.get( "id"));
        attributeWriter.dispatch(span, "view.name", viewData.get( "name"));
        attributeWriter.dispatch(span, "times", eventData.get( "times"));
    }

    /**
     * View spans are marked with view_type "h5" and screen.is_custom false; the remaining
     * attributes copy page timing and load values from data under view.* keys.
     */
    public final void fillView(Span span, Map<String, Object> data) {
        attributeWriter.dispatch(span, "view.view_type", "h5");
        attributeWriter.dispatch(span, "view.url", data.get( "url"));
        attributeWriter.dispatch(span, "view.referrer", data.get( "referrer"));
        attributeWriter.dispatch(span, "screen.is_custom", false);
        attributeWriter.dispatch(span, "view.loading_type", data.get( "loading_type"));
        attributeWriter.dispatch(span, "view.load.event", data.get( "load_event"));
        attributeWriter.dispatch(span, "view.time_spent", data.get( "time_spent"));
        attributeWriter.dispatch(span, "view.first_contentful_paint", data.get( "first_contentful_paint"));
        attributeWriter.dispatch(span, "view.first_paint", data.get( "first_paint"));
        attributeWriter.dispatch(span, "view.first_input_delay", data.get( "first_input_delay"));
        attributeWriter.dispatch(span, "view.first_input_time", data.get( "first_input_time"));
        attributeWriter.dispatch(span, "view.cumulative_layout_shift", data.get( "cumulative_layout_shift"));
        attributeWriter.dispatch(span, "view.dom_interactive", data.get( "dom_interactive"));
        attributeWriter.dispatch(span, "view.dom_content_loaded", data.get( "dom_content_loaded"));
        attributeWriter.dispatch(span, "view.dom_complete", data.get( "dom_complete"));
    }

    /**
     * action.is_custom is always false for web events; the other values come straight from data.
     */
    public final void fillAction(Span span, Map<String, Object> data) {
        attributeWriter.dispatch(span, "action.type", data.get( "type"));
        attributeWriter.dispatch(span, "action.name", data.get( "name"));
        attributeWriter.dispatch(span, "action.is_custom", false);
        attributeWriter.dispatch(span, "action.method_info", data.get( "method_info"));
        attributeWriter.dispatch(span, "action.target_name", data.get( "target_name"));
        attributeWriter.dispatch(span, "action.duration", data.get( "duration"));
        attributeWriter.dispatch(span, "action.snapshots", data.get( "snapshots"));
    }

    /**
     * Long task attributes are copied from data as they are; no key gets a fixed value.
     */
    public final void fillLongTask(Span span, Map<String, Object> data) {
        attributeWriter.dispatch(span, "longTask.binary_images", data.get( "binary_images"));
        attributeWriter.dispatch(span, "longTask.stack", data.get( "stack"));
        attributeWriter.dispatch(span, "longTask.source", data.get( "source"));
        attributeWriter.dispatch(span, "longTask.type", data.get( "type"));
        attributeWriter.dispatch(span, "longTask.message", data.get( "message"));
    }

    /**
     * Copies the resource fields and then adds trace headers through fillTraceData when the event
     * carries them.
     */
    public final void fillResource(Span span, Map<String, Object> data) {
        attributeWriter.dispatch(span, "resource.type", data.get( "type"));
        attributeWriter.dispatch(span, "resource.url", data.get( "url"));
        attributeWriter.dispatch(span, "resource.name", data.get( "name"));
        attributeWriter.dispatch(span, "resource.method", data.get( "method"));
        attributeWriter.dispatch(span, "resource.message", data.get( "message"));
        attributeWriter.dispatch(span, "resource.status_code", data.get( "status_code"));
        attributeWriter.dispatch(span, "resource.timing_data", data.get( "timing_data"));
        attributeWriter.dispatch(span, "resource.success", data.get( "success"));
        attributeWriter.dispatch(span, "resource.duration", data.get( "duration"));
        attributeWriter.dispatch(span, "resource.size", data.get( "size"));
        attributeWriter.dispatch(span, "resource.first_byte.duration", data.get( "first_byte_duration"));
        fillTraceData(span, data);
    }

    /**
     * exception.escaped is always false, and the data's message is stored as exception.caused_by
     * rather than as a message attribute.
     */
    public final void fillException(Span span, Map<String, Object> data) {
        attributeWriter.dispatch(span, "exception.escaped", false);
        attributeWriter.dispatch(span, "exception.type", data.get( "type"));
        attributeWriter.dispatch(span, "exception.name", data.get( "name"));
        attributeWriter.dispatch(span, "exception.caused_by", data.get( "message"));
        attributeWriter.dispatch(span, "exception.stack", data.get( "stack"));
        attributeWriter.dispatch(span, "exception.file", data.get( "file"));
        attributeWriter.dispatch(span, "exception.line", data.get( "line"));
        attributeWriter.dispatch(span, "exception.column", data.get( "column"));
    }

    /**
     * Writes trace attributes only when trace_data is a non-empty String, JsonUtil.parse returns
     * non-null for it, and that result has a non-empty "headers" entry.
     */
    public final void fillTraceData(Span span, Map<String, Object> data) {
        try {
            // A trace_data that is not a String, such as an already-parsed map, is ignored.
            Object traceData = data.get("trace_data");
            if (traceData instanceof String) {
                String traceRequest = (String) traceData;
                if (!TextUtils.isEmpty(traceRequest)) {
                    JsonObject traceKV = JsonUtil.parse(traceRequest);
                    if (traceKV != null) {
                        if (traceKV.containsKey("headers")) {
                            String traceHeaders = traceKV.getString("headers");
                            if (!TextUtils.isEmpty(traceHeaders)) {
                                // trace_id is taken from the event data, not from the parsed
                                // trace_data.
                                attributeWriter.dispatch(span, "resource.trace_id", data.get("trace_id"));
                                attributeWriter.dispatch(span, "resource.request.trace.header", traceHeaders);
                                // The response header attribute is always the literal "{}".
                                attributeWriter.dispatch(span, "resource.response.trace.header", "{}");
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable here means a malformed trace_data only logs a warning; the
            // resource attributes written earlier stay on the span.
            Logger.warning(TAG, "<handleTraceData> error parsing trace data: %s", e.getMessage());
        }
    }
}
