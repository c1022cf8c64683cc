package com.tordenix.rum.android.sdk.okhttp3;

import H2.g_2;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.log.Logger2;
import com.tordenix.rum.android.sdk.sampling.ResourceFilter;
import com.tordenix.rum.android.sdk.sampling.SampleResult;
import com.tordenix.rum.android.sdk.trace.TraceInjector;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import j4.A_2;
import j4.G_2;
import j4.q_2;
import j4.t_2;
import j4.u_2;
import j4.z_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import n4.j;

import o4.f_2;

/**
 * Wraps each call: it starts a resource span, may inject trace headers, and records request and
 * response data under the call's resource id.
 */
public class OkHttp3ResourceInterceptor implements u_2 {

    public static final String TAG = "OkhttpResourceInterceptor";

    public final Callback service;
    public final ResourceFilter urlHandler;

    public OkHttp3ResourceInterceptor(Callback service, ResourceFilter urlHandler) {
        this.service = service;
        this.urlHandler = urlHandler;
    }

    /**
     * 拦截逻辑
     */
    @Override
    public G_2 intercept(t_2 chain) throws IOException {
        A_2 request = ((f_2) chain).e;
        String url = request.a.h;
        boolean isIgnoreUrl = urlHandler.isIgnored(url);
        BaseCaptureService service = OkHttp3CaptureService.getInstance();
        // With no installed or enabled service, the request passes through with no span and no
        // recorded data.
        if (service == null || !service.isEnabled()) {
            Logger2.debug(TAG, "%s, service disable", url);
            return ((f_2) chain).b(request);
        }
        if (isIgnoreUrl) {
            Logger2.debug(TAG, "%s, ignore by ResourceUrlHandler", url);
            return ((f_2) chain).b(request);
        }
        j call = ((f_2) chain).a;
        // The id is normally registered by ResourceEventListener.Factory for this call. A random
        // id is used when the listener did not set one.
        String resourceId = ResourceEventListener.Factory.getResourceId(call);
        if(resourceId == null){
            Logger2.warning(TAG, "resourceId not found for call: %s. Generating new one.", url);
            resourceId = UUID.randomUUID().toString();
        }
        Logger2.verbose(TAG, "intercept id: %s", resourceId);

        g_2 span = ResourceManager.getInstance().startResourceSpan(resourceId, request.a.h);

        SampleResult result = urlHandler.sample(url);
        // Only sampled requests get trace headers. They go on a rebuilt copy, and the original
        // request is left untouched.
        A_2 newRequest = result.sampled ?
                TraceInjector.propagate(request, Uri.parse(request.a.h),
                        span, result.traceType,
                        new TraceInjector.HeaderCarrier() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public <T> T newCarrier() {
                                return (T) request.a();
                            }
                            @Override
                            public <T> void set(T carrier, String key, String value) {
                                z_2 builder = (z_2) carrier;
                                D2.c_2 headers = builder.c;
                                g3.a_2.b(key);
                                g3.a_2.c(value, key);
                                headers.a(key, value);
                            }
                            @Override
                            @SuppressWarnings("unchecked")
                            public <T> T finish(T carrier) {
                                return (T) ((z_2) carrier).a();
                            }
                        }) :
                request;

        G_2 response = null;
        IOException interceptorEx = null;
        try {
            response = ((f_2) chain).b(newRequest);
        } catch (IOException ex) {
            if(isIgnoreUrl) {
                throw new IOException(ex);
            }
            interceptorEx = ex;
        } finally {
            // Runs on success and failure, so the per-call id mapping never outlives the call.
            ResourceEventListener.Factory.removeResourceId(call);
        }
        // Built from the original request, so injected trace headers do not appear in the recorded
        // request headers.
        ResourceParams params = buildParams(request, response, interceptorEx);
        ResourceManager.getInstance().setContent(resourceId, params);

        // Rethrown only after the params are stored, so failed calls are still recorded.
        if( interceptorEx != null) {
            throw interceptorEx;
        }
        return response;
    }

    /**
     * The service here is the Callback field, not the capture service. When it is null, as when
     * installed through withResourceCapture, error details go into the params instead.
     */
    public final ResourceParams buildParams(A_2 request, G_2 response, IOException e) throws IOException {
        String url = request.a.h;
        ResourceParams params = new ResourceParams();
        params.url = url;
        q_2 requestHeaders = request.c;
        params.requestHeader = requestHeaders.toString();
        params.resourceMethod = request.b;
        params.requestHeaderMap = requestHeaders.d();

        if (e == null) {
            params.responseHeader = response.f.toString();
            params.responseHeaderMap = response.f.d();

            params.responseContentType = G_2.a(response, "Content-Type");
            params.responseConnection = G_2.a(response, "Connection");
            params.responseContentEncoding = G_2.a(response, "Content-Encoding");

            String contentLength = G_2.a(response, "Content-Length");
            // A missing or empty Content-Length is recorded as 0.
            params.responseContentLength = Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);

            params.resourceStatus = response.d;
        } else {
            if (service != null) {
                service.onError(e, service.properties);
            } else {
                params.requestErrorStack = ErrorUtils.stackTraceOf(e);
                params.requestErrorMsg = ErrorUtils.messageOf(e);
            }
        }

        // Callback properties are merged into every resource this interceptor records.
        if (service != null) {
            if (params.property == null) {
                params.property = new HashMap<>();
            }
            if (service.properties != null) {
                params.property.putAll(service.properties);
            }
        }
        return params;
    }

    public abstract static class Callback {
        public abstract void onRequest(A_2 request, ConcurrentHashMap<String, Object> property);

        public abstract void onResponse(G_2 response, ConcurrentHashMap<String, Object> property) throws IOException;

        public abstract void onError(Exception ex, ConcurrentHashMap<String, Object> property);

        public final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();
    }

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    public final static int MAX_SIZE = 32 * 1024 * 1024;
}
