/*
 * Wraps the Java crash capture pipeline as a capture service registered under the key "crash" and
 * the service name "java_crash". install starts the pipeline and uninstall stops its capture; both
 * ignore the ReportConfig passed in.
 */
package com.tordenix.rum.android.sdk.crash;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.capture.javacrash.CaptureJavaCrashPipeline;

public class CaptureCrashService extends BaseCaptureService {
    public final static String TAG = "CaptureCrashService";
    public final CaptureJavaCrashPipeline pipeline;

    public CaptureCrashService(Options options, OtelManager otelManager) {
        super(options, otelManager, new CaptureJavaCrashPipeline(options, otelManager));
        // super.pipeline is the CaptureJavaCrashPipeline built in the super call, so this cast
        // always succeeds. It exposes start and stopCapture through the concrete type.
        pipeline = (CaptureJavaCrashPipeline) super.pipeline;
    }

    public static CaptureCrashService create(Options context, OtelManager sender) {
        return new CaptureCrashService(context, sender);
    }

    @Override
    public String getServiceName() {
        return "java_crash";
    }

    @Override
    public String getKey() {
        return "crash";
    }

    @Override
    public void uninstall(ReportConfig config) {
        Logger.verbose(TAG, "start uninstall");
        pipeline.stopCapture();
        Logger.verbose(TAG, "end uninstall");
    }

    @Override
    public void install(ReportConfig config) {
        Logger.verbose(TAG, "start install");
        pipeline.start();
        Logger.verbose(TAG, "end install");
    }
}
