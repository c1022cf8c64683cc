package com.tordenix.rum.android.sdk.exporter;

import java.util.ArrayList;

/**
 * Receives a batch of spans in one call.
 */
public interface SpanCallback {
    void onSpans(ArrayList<A3.g_2> data);
}
