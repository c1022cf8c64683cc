/*
 * Holds one reply to a page; the field names, callback_id included, match the reply's JSON keys,
 * and the setters only assign.
 */
package com.tordenix.rum.capture.webview.model;

import java.util.Map;

/**
 * A native reply to the page: {"type","callback_id","data"}; a null callback_id is left out.
 */
public class JsBridgeResponseBean {
    public String type;
    public String callback_id;
    public Map<String, Object> data;

    public void setType(String type) {
        this.type = type;
    }

    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
