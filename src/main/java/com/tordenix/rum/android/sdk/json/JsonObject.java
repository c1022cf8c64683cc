/*
 * Gson fills this map when JsonUtil.parse targets it, and getString turns any stored value back
 * into text; for example, a Long 5 becomes "5" and a nested map goes through JsonUtil.toJson.
 */
package com.tordenix.rum.android.sdk.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

/** A parsed JSON object: nested objects are Maps, arrays Lists, numbers Long or Double. */
public class JsonObject extends LinkedHashMap<String, Object> {

    /** The value as text: nested objects and arrays as JSON, null when absent. */
    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof Map || value instanceof List ? JsonUtil.toJson(value) : value.toString();
    }
}
