/*
 * Receives a batch of span data passed as an ArrayList.
 */
package com.tordenix.rum.android.sdk.exporter;

import java.util.ArrayList;

import io.opentelemetry.sdk.trace.data.SpanData;

public interface SpanCallback {
    void onSpans(ArrayList<SpanData> data);
}
