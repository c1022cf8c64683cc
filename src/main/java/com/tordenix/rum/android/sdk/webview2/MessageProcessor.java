/*
 * Receives event batches from web pages as JSON text and forwards each event to an EventHandler by
 * its type. processEvent hands the text to the TaskExecutor, whose task parses it into a
 * JsBridgeRequestDataBean. It checks that both the event list and the view map are non-empty, then
 * dispatches every event with the same view map. Bad input ends in a logged error rather than a
 * thrown exception, and config requests are only logged.
 */
package com.tordenix.rum.android.sdk.webview2;

import com.tordenix.rum.android.sdk.bridge.EventHandler;
import com.tordenix.rum.android.sdk.bridge.MessageListener;
import com.tordenix.rum.android.sdk.bridge.TaskExecutor;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.capture.webview.model.JsBridgeRequestDataBean;

import java.util.ArrayList;
import java.util.Map;

import com.tordenix.rum.android.sdk.json.JsonUtil;

public class MessageProcessor implements MessageListener {
    public static final String LOG_TAG = "WebView [MessageProcessor]";
    public final EventHandler eventHandler;
    public final TaskExecutor executor;
    public final String identity;

    public MessageProcessor(EventHandler eventHandler, TaskExecutor executor, String identity) {
        this.eventHandler = eventHandler;
        this.executor = executor;
        this.identity = identity;
    }

    @Override
    public void processEvent(String data) {
        Logger.debug(LOG_TAG, "<processEvent> identity: %s, data: %s", identity, JsonUtil.toJson(data));
        // Parsing and dispatch run wherever the executor puts them, off the caller's thread unless
        // the executor runs tasks inline.
        executor.execute(() -> {
            handleEvent(data);
        });
    }

    private void handleEvent(final String data) {
        sendEvent(data);
    }

    /**
     * Public and synchronous: calling it directly skips the executor and runs all handlers on the
     * calling thread.
     */
    public final void sendEvent(String data) {
        Logger.debug(LOG_TAG, "<sendEvent> start, identity: %s, data: %s", identity, JsonUtil.toJson(data));
        // Null and empty text are rejected before parsing; whitespace-only text still goes to the
        // parser.
        if (data == null || data.isEmpty()) {
            Logger.error(LOG_TAG, "<sendEvent> h5 data is empty");
            return;
        }
        JsBridgeRequestDataBean jsBridgeRequestDataBean;
        try {
            jsBridgeRequestDataBean = JsonUtil.fromJson(JsBridgeRequestDataBean.class, data);
        } catch (Exception exception) {
            Logger.error(LOG_TAG, "<sendEvent> failed to parse h5 data: %s", exception.getMessage());
            return;
        }
        if (jsBridgeRequestDataBean == null) {
            Logger.error(LOG_TAG, "<sendEvent> h5 data is empty after parsing, identity: %s", identity);
            return;
        }
        ArrayList<Map<String, Object>> events = jsBridgeRequestDataBean.getEvents();
        if (events == null || events.isEmpty()) {
            Logger.error(LOG_TAG, "<sendEvent> h5 events is empty, identity: %s", identity);
            return;
        }
        Map<String, String> view = jsBridgeRequestDataBean.getView();
        // A batch without view data is dropped entirely even if it holds events, since every
        // handler call is passed this map.
        if (view == null || view.isEmpty()) {
            Logger.error(LOG_TAG, "<sendEvent> h5 View is empty, identity: %s", identity);
            return;
        }
        // Events run in list order; a bad event is skipped inside processEventByType and the loop
        // continues.
        for (Map<String, Object> event : events) {
            processEventByType(event, view);
        }
    }

    @Override
    public void processGetConfig(String callbackId) {
        // Only logs the request; nothing is sent back for the callback id.
        Logger.debug(LOG_TAG, "<processGetConfig> identity: %s, callbackId: %s", identity, callbackId);
    }

    public final void processEventByType(Map<String, Object> event, Map<String, String> view) {
        // A missing key and a key mapped to null get different log messages, but both skip the
        // event.
        if (event == null || !event.containsKey("event_type")) {
            Logger.error(LOG_TAG, "<processEventByType> event or event_type is null, identity: %s", identity);
            return;
        }
        Object eventType = event.get("event_type");
        // A non-string value is matched by its toString text. Matching is exact and
        // case-sensitive, so "View" falls to the default branch.
        String eventTypeStr = eventType == null ? null : eventType.toString();
        if (eventTypeStr == null) {
            Logger.error(LOG_TAG, "<processEventByType> the event type is null, identity: %s", identity);
            return;
        }
        try {
            switch (eventTypeStr) {
                case "view":
                    eventHandler.handleView(event, view);
                    break;
                case "action":
                    eventHandler.handleAction(event, view);
                    break;
                case "longtask":
                    eventHandler.handleLongTask(event, view);
                    break;
                case "exception":
                    eventHandler.handleException(event, view);
                    break;
                case "resource":
                    eventHandler.handleResource(event, view);
                    break;
                default:
                    Logger.error(LOG_TAG, "<processEventByType> the event type is not supported. event_type: %s, identity: %s", eventTypeStr, identity);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "<processEventByType> error processing, identity: %s, error: %s, event: %s", identity, e.getMessage(), JsonUtil.toJson(event));
        }
    }
}
