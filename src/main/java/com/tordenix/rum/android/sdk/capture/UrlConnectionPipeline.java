/*
 * CapturePipeline subclass that adds nothing; CaptureURLConnectionService casts its pipeline to
 * this type.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class UrlConnectionPipeline extends CapturePipeline {

    public UrlConnectionPipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }


}
