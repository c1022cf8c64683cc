/*
 * OkHttp capture pipeline that adds no behaviour of its own; it passes options and otelManager to
 * CapturePipeline.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class OkHttp3Pipeline extends CapturePipeline {

    public OkHttp3Pipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }
}
