/*
 * Opens and ends spans through OtelManager's static methods, turning exceptions into a logged
 * warning, so callers see a null span or a silent no-op.
 */
package com.tordenix.rum.android.sdk.webviewimpl;

import io.opentelemetry.api.trace.Span;

import com.tordenix.rum.android.sdk.event.Store;

import com.tordenix.rum.android.sdk.otel.OtelManager;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.HashMap;

public class SpanManager implements Store {
    public static final String TAG = "WebView [SpanManager]";

    @Override
    public Span load(String eventName) {
        try {
            // Each event starts with a fresh, empty attribute map.
            return OtelManager.recordEvent(eventName, new HashMap<>(), false);
        } catch (Exception e) {
            Logger.warning(TAG, "<createSpan> error creating span: %s", e.getMessage());
            return null;
        }
    }

    @Override
    public void save(Span span) {
        try {
            // Called from processEvent's finally, so any exception is swallowed here.
            OtelManager.endSpan(span);
        } catch (Exception e) {
            Logger.warning(TAG, "<endSpan> error ending span: %s", e.getMessage());
        }
    }
}
