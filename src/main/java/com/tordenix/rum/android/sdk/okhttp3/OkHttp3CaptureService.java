/*
 * Registers OkHttp network capture and wires it into client builders. withResourceCapture puts a
 * resource interceptor at the front of a builder's application interceptors, then sets a
 * ResourceEventListener.Factory on a rebuilt client and hands it the previous factory; each step
 * is skipped when already present. The interceptor reads the static instance on every call, so
 * capture happens only between install(ReportConfig), which publishes this object, and uninstall,
 * which clears it.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.sampling.PropagatorTypeResolver;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.List;

public class OkHttp3CaptureService extends BaseCaptureService {

    /**
     * Builds a fresh OkHttp3Pipeline on each call, so each service owns its own pipeline, which is
     * the type the constructor requires.
     */
    public static OkHttp3CaptureService createService(Options options, OtelManager otelManager) {
        CapturePipeline pipeline = new OkHttp3Pipeline(options, otelManager);
        return new OkHttp3CaptureService(options, otelManager, pipeline);
    }

    /**
     * Same as withResourceCapture; the given builder is changed in place before it is built.
     */
    public static OkHttpClient install(OkHttpClient.Builder builder) {
        return withResourceCapture(builder);
    }

    public static OkHttpClient withResourceCapture(OkHttpClient.Builder builder) {
        boolean isSet = false;
        List<Interceptor> interceptors = builder.interceptors();
        for (Interceptor existInterceptors : interceptors) {
            if (existInterceptors instanceof OkHttp3ResourceInterceptor) {
                isSet = true;
                break;
            }
        }

        // 如果未设置，构建默认
        if (!isSet) {
            // The interceptor gets no Callback, so it stores error details in its params itself.
            // Index 0 makes it see each request before the other application interceptors.
            Interceptor resourceInterceptor = new OkHttp3ResourceInterceptor(null,
                    new PropagatorTypeResolver(Options.getInstance()));
            interceptors.add(0, resourceInterceptor);
        } else {
            Logger.debug(TAG, "Skip OkhttpResourceInterceptor setting");
        }

        OkHttpClient client = builder.build();

        EventListener.Factory existEventListenerFactory = client.eventListenerFactory();
        // Checking the built client's factory keeps repeated calls from wrapping the listener
        // factory more than once.
        if (existEventListenerFactory instanceof ResourceEventListener.Factory) {
            Logger.debug(TAG, "Skip default ResourceEventListener.Factory setting");
            return client;
        }

        // The interceptor list already holds the resource interceptor, so the client built from
        // this copy keeps it alongside the new listener factory.
        OkHttpClient.Builder newBuilder = client.newBuilder();

        newBuilder.eventListenerFactory(new ResourceEventListener.Factory(true,
                new PropagatorTypeResolver(Options.getInstance()), existEventListenerFactory));
        return newBuilder.build();
    }

    public OkHttp3CaptureService(Options options, OtelManager otelManager, ICapturePipeline<?> pipeline) {
        super(options, otelManager, pipeline);
        // Throws ClassCastException unless the pipeline is an OkHttp3Pipeline, which createService
        // supplies.
        this.pipeline = (OkHttp3Pipeline) pipeline;
    }

    @Override
    public String getKey() {
        return "network";
    }

    @Override
    public String getServiceName() {
        return "okhttp3";
    }

    public static OkHttp3CaptureService getInstance() {
        return instance;
    }

    @Override
    public void install(ReportConfig reportConfig) {
        instance = this;
    }

    @Override
    public void uninstall(ReportConfig reportConfig) {
        instance = null;
    }

    public final OkHttp3Pipeline pipeline;
    /**
     * Written by install and uninstall and read on each request by the interceptor; while null,
     * requests pass through unrecorded.
     */
    public static OkHttp3CaptureService instance;
    public static final String TAG = "CaptureOkHttp3Service";
}
