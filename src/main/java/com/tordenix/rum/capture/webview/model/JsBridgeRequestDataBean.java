/*
 * Holds the data of a page event message: a list of event maps and a view map with id and name;
 * the fields stay null until filled.
 */
package com.tordenix.rum.capture.webview.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * The "data" of a page "event" message: {"events":[{...}],"view":{"id","name"}}.
 */
public class JsBridgeRequestDataBean {
    public ArrayList<Map<String, Object>> events;
    public Map<String, String> view;

    public ArrayList<Map<String, Object>> getEvents() {
        return events;
    }

    public Map<String, String> getView() {
        return view;
    }
}
