package com.tordenix.rum.android.sdk.okhttp3;

import F3.p;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger2;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.sampling.PropagatorTypeResolver;
import com.tordenix.rum.core.capture.ICapturePipeline;

import j4.n_2;
import j4.u_2;
import j4.w_2;
import j4.x_2;

import java.util.List;

public class OkHttp3CaptureService extends BaseCaptureService {

    public static OkHttp3CaptureService createService(Options options, OtelManager otelManager) {
        CapturePipeline pipeline = new OkHttp3Pipeline(options, otelManager);
        return new OkHttp3CaptureService(options, otelManager, pipeline);
    }

    public static x_2 install(w_2 builder) {
        return withResourceCapture(builder);
    }

    /**
     * Idempotent per builder. The interceptor is added only if none is present, and the event
     * listener factory is wrapped only if it is not already wrapped.
     */
    public static x_2 withResourceCapture(w_2 builder) {
        boolean isSet = false;
        List<u_2> interceptors = builder.c;
        for (u_2 existInterceptors : interceptors) {
            if (existInterceptors instanceof OkHttp3ResourceInterceptor) {
                isSet = true;
                break;
            }
        }

        // 如果未设置，构建默认
        if (!isSet) {
            u_2 resourceInterceptor = new OkHttp3ResourceInterceptor(null,
                    new PropagatorTypeResolver(Options.getInstance()));
            // Index 0 places it ahead of every other interceptor already on the builder.
            interceptors.add(0, resourceInterceptor);
        } else {
            Logger2.debug(TAG, "Skip OkhttpResourceInterceptor setting");
        }

        x_2 client = new x_2(builder);

        n_2 existEventListenerFactory = client.e;
        if (existEventListenerFactory instanceof ResourceEventListener.Factory) {
            Logger2.debug(TAG, "Skip default ResourceEventListener.Factory setting");
            return client;
        }

        // Builder and client field names do not line up one to one (for example r takes s and j
        // takes j_2). Each pairing must stay as shown, or settings are lost or crossed when the
        // client is rebuilt.
        w_2 newBuilder = new w_2();
        newBuilder.a = client.a;
        newBuilder.b = client.b;
        p.p(newBuilder.c, client.c);
        p.p(newBuilder.d, client.d);
        newBuilder.e = existEventListenerFactory;
        newBuilder.f = client.f;
        newBuilder.g = client.g;
        newBuilder.h = client.h;
        newBuilder.i = client.i;
        newBuilder.j = client.j_2;
        newBuilder.k = client.k;
        newBuilder.l = client.l;
        newBuilder.m = client.m;
        newBuilder.n = client.n;
        newBuilder.o = client.o;
        newBuilder.p = client.p;
        newBuilder.q = client.q;
        newBuilder.r = client.s;
        newBuilder.s = client.u;
        newBuilder.t = client.v;
        newBuilder.u = client.w;
        newBuilder.v = client.x;
        newBuilder.w = client.y;
        newBuilder.x = client.z;
        newBuilder.y = client.A;
        newBuilder.z = client.B;

        // Replaces the factory copied above. The caller's previous factory is handed to the new
        // one rather than dropped.
        newBuilder.e = new ResourceEventListener.Factory(true,
                new PropagatorTypeResolver(Options.getInstance()), existEventListenerFactory);
        return new x_2(newBuilder);
    }

    public OkHttp3CaptureService(Options options, OtelManager otelManager, ICapturePipeline<?> pipeline) {
        super(options, otelManager, pipeline);
        // The pipeline must be an OkHttp3Pipeline, or this cast throws.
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

    /**
     * Interceptors find the service only through this static field, so capture stays off until
     * install and stops after uninstall.
     */
    @Override
    public void install(ReportConfig reportConfig) {
        instance = this;
    }

    @Override
    public void uninstall(ReportConfig reportConfig) {
        instance = null;
    }

    public final OkHttp3Pipeline pipeline;
    public static OkHttp3CaptureService instance;
    public static final String TAG = "CaptureOkHttp3Service";
}
