package com.tordenix.rum.android.sdk.webviewimpl;

import A0.a_2;
import A0.f_2;

import H2.g_2;

import com.tordenix.rum.android.sdk.event.Dispatcher;

import com.tordenix.rum.android.sdk.otel.OtelManager;

import com.tordenix.rum.android.sdk.log.Logger2;

import java.math.BigDecimal;

/**
 * Writes one web event value onto a span, picking the setter by the value's runtime type.
 */
public class AttributeProcessor implements Dispatcher {
    public static final String TAG = "WebView [AttributeProcessor]";

    @Override
    public void dispatch(g_2 span, String key, Object value) {
        try {
            // Arguments that OtelManager.isValidArgs rejects are dropped without a log line.
            if (!OtelManager.isValidArgs(span, key, value)) {
                return;
            }

            if (value instanceof Integer) {
                span.j(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                span.j(key, (Long) value);
            } else if (value instanceof Double) {
                span.a(key, (Double) value);
            } else if (value instanceof Boolean) {
                span.h(key, (Boolean) value);
            } else if (value instanceof String) {
                span.g(key, (String) value);
            } else if (value instanceof f_2) {
                span.g(key, a_2.g(value));
            } else if(value instanceof BigDecimal) {
                span.g(key, ((BigDecimal) value).toPlainString());
            } else if (value != null) {
                Logger2.warning(TAG, "<setAttribute> unsupported attribute type: %s, value: %s", value.getClass().getSimpleName(), value);
            }
        } catch (Throwable e) {
            Logger2.warning(TAG, "<setAttribute> error setting attribute %s: %s", key, e.getMessage());
        }
    }
}
