/*
 * Writes one event value onto a span as an attribute, choosing the setter by the value's runtime
 * type and turning maps and BigDecimals into strings.
 */
package com.tordenix.rum.android.sdk.webviewimpl;

import com.tordenix.rum.android.sdk.json.JsonUtil;
import java.util.Map;

import io.opentelemetry.api.trace.Span;

import com.tordenix.rum.android.sdk.event.Dispatcher;

import com.tordenix.rum.android.sdk.otel.OtelManager;

import com.tordenix.rum.android.sdk.log.Logger;

import java.math.BigDecimal;

public class AttributeProcessor implements Dispatcher {
    public static final String TAG = "WebView [AttributeProcessor]";

    @Override
    public void dispatch(Span span, String key, Object value) {
        try {
            if (!OtelManager.isValidArgs(span, key, value)) {
                return;
            }

            // An Integer is unboxed and widened to a long attribute, so 5 is stored as 5L.
            if (value instanceof Integer) {
                span.setAttribute(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                span.setAttribute(key, (Long) value);
            } else if (value instanceof Double) {
                span.setAttribute(key, (Double) value);
            } else if (value instanceof Boolean) {
                span.setAttribute(key, (Boolean) value);
            } else if (value instanceof String) {
                span.setAttribute(key, (String) value);
            } else if (value instanceof Map) {
                span.setAttribute(key, JsonUtil.toJson(value));
            } else if(value instanceof BigDecimal) {
                // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is stored as
                // "1000".
                span.setAttribute(key, ((BigDecimal) value).toPlainString());
            } else if (value != null) {
                Logger.warning(TAG, "<setAttribute> unsupported attribute type: %s, value: %s", value.getClass().getSimpleName(), value);
            }
        } catch (Throwable e) {
            // Catches Throwable so one bad attribute never stops the remaining fill calls.
            Logger.warning(TAG, "<setAttribute> error setting attribute %s: %s", key, e.getMessage());
        }
    }
}
