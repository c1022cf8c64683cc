/*
 * Wraps one shared Gson instance: toJson and fromJson use it directly, and parse reads into
 * JsonObject. Gson instances are thread-safe, so this static instance can be used from any thread.
 */
package com.tordenix.rum.android.sdk.json;

import annotation.JsonField;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * JSON on Gson: field names from {@link JsonField}, numbers in maps and lists as Long or Double.
 */
public class JsonUtil {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(f -> f.isAnnotationPresent(JsonField.class) ? f.getAnnotation(JsonField.class).name() : f.getName())
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeSpecialFloatingPointValues()
            .disableHtmlEscaping()
            .create();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Null for null or empty text; a malformed text throws JsonSyntaxException. */
    public static <T> T fromJson(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    public static JsonObject parse(String json) {
        return fromJson(JsonObject.class, json);
    }
}
