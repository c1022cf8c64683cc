/*
 * Adds nothing to CapturePipeline: it only forwards the options and OtelManager to the parent
 * constructor, and ActivityLifecycleIntegration passes an instance as its pipeline.
 */
package com.tordenix.rum.android.sdk.e;

import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class ActivityInstrumentation extends CapturePipeline {

    public ActivityInstrumentation(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }
}
