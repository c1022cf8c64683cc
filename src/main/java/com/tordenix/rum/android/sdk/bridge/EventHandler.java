/*
 * Declares one handler per event kind; each call receives one event's field map together with a
 * string map describing the view it belongs to.
 */
package com.tordenix.rum.android.sdk.bridge;

import java.util.Map;

public interface EventHandler {
    void handleView(Map<String, Object> event, Map<String, String> view);

    void handleAction(Map<String, Object> event, Map<String, String> view);

    void handleLongTask(Map<String, Object> event, Map<String, String> view);

    void handleException(Map<String, Object> event, Map<String, String> view);

    void handleResource(Map<String, Object> event, Map<String, String> view);
}
