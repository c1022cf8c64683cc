/*
 * Records each OkHttp request as a resource. It looks up the call's resource id, starts a span for
 * that id in ResourceManager, injects trace headers when the URL is sampled, proceeds, and stores
 * the built ResourceParams under the same id. Requests pass straight through when the service
 * instance is missing or disabled, or when the filter ignores the URL. A failure is recorded first
 * and then rethrown, so the caller still sees the original IOException.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import io.opentelemetry.api.trace.Span;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.sampling.ResourceFilter;
import com.tordenix.rum.android.sdk.sampling.SampleResult;
import com.tordenix.rum.android.sdk.trace.TraceInjector;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Call;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OkHttp3ResourceInterceptor implements Interceptor {

    public static final String TAG = "OkhttpResourceInterceptor";

    /**
     * Optional hook; when it is null, buildParams stores the error stack and message itself and
     * merges no extra properties.
     */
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
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        boolean isIgnoreUrl = urlHandler.isIgnored(url);
        // Read on each request, so install and uninstall take effect on the next call. This local
        // hides the Callback field of the same name.
        BaseCaptureService service = OkHttp3CaptureService.getInstance();
        if (service == null || !service.isEnabled()) {
            Logger.debug(TAG, "%s, service disable", url);
            return chain.proceed(request);
        }
        if (isIgnoreUrl) {
            Logger.debug(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }
        Call call = chain.call();
        // The id links this record to what ResourceEventListener.Factory registered for the same
        // call; a random UUID keeps recording going when no id was registered.
        String resourceId = ResourceEventListener.Factory.getResourceId(call);
        if(resourceId == null){
            Logger.warning(TAG, "resourceId not found for call: %s. Generating new one.", url);
            resourceId = UUID.randomUUID().toString();
        }
        Logger.verbose(TAG, "intercept id: %s", resourceId);

        Span span = ResourceManager.getInstance().startResourceSpan(resourceId, request.url().toString());

        // Sampling decides whether headers are injected and, through result.traceType, which trace
        // format is used; unsampled requests go on unchanged.
        SampleResult result = urlHandler.sample(url);
        Request newRequest = result.sampled ?
                TraceInjector.propagate(request, Uri.parse(request.url().toString()),
                        span, result.traceType,
                        new TraceInjector.HeaderCarrier() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public <T> T newCarrier() {
                                // The carrier is a builder copied from the request, so the
                                // original request is left as it was, and buildParams later
                                // records its headers without the injected trace headers.
                                return (T) request.newBuilder();
                            }
                            @Override
                            public <T> void set(T carrier, String key, String value) {
                                Request.Builder builder = (Request.Builder) carrier;
                                builder.addHeader(key, value);
                            }
                            @Override
                            @SuppressWarnings("unchecked")
                            public <T> T finish(T carrier) {
                                return (T) ((Request.Builder) carrier).build();
                            }
                        }) :
                request;

        Response response = null;
        IOException interceptorEx = null;
        try {
            response = chain.proceed(newRequest);
        } catch (IOException ex) {
            if(isIgnoreUrl) {
                throw new IOException(ex);
            }
            interceptorEx = ex;
        } finally {
            // Removing the id in finally clears the call's entry whether proceed succeeds or
            // throws.
            ResourceEventListener.Factory.removeResourceId(call);
        }
        // Params are stored before the rethrow, so a failed request is still recorded, with a null
        // response.
        ResourceParams params = buildParams(request, response, interceptorEx);
        ResourceManager.getInstance().setContent(resourceId, params);

        if( interceptorEx != null) {
            throw interceptorEx;
        }
        return response;
    }

    /**
     * Fills params from the original request. On success it also reads response headers, content
     * length and status code; on failure it either passes the exception to the Callback or stores
     * its stack and message.
     */
    public final ResourceParams buildParams(Request request, Response response, IOException e) throws IOException {
        String url = request.url().toString();
        ResourceParams params = new ResourceParams();
        params.url = url;
        Headers requestHeaders = request.headers();
        params.requestHeader = requestHeaders.toString();
        params.resourceMethod = request.method();
        params.requestHeaderMap = requestHeaders.toMultimap();

        if (e == null) {
            params.responseHeader = response.headers().toString();
            params.responseHeaderMap = response.headers().toMultimap();

            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            params.responseContentEncoding = response.header("Content-Encoding");

            String contentLength = response.header("Content-Length");
            // An absent or empty Content-Length counts as 0; a header of 1024 gives 1024.
            params.responseContentLength = Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);

            params.resourceStatus = response.code();
        } else {
            // With a Callback present the error goes only to onError, and requestErrorStack and
            // requestErrorMsg stay unset.
            if (service != null) {
                service.onError(e, service.properties);
            } else {
                params.requestErrorStack = ErrorUtils.stackTraceOf(e);
                params.requestErrorMsg = ErrorUtils.messageOf(e);
            }
        }

        if (service != null) {
            if (params.property == null) {
                params.property = new HashMap<>();
            }
            // The Callback's properties are copied into params.property, which is created when
            // needed, so later changes to the map do not alter this record.
            if (service.properties != null) {
                params.property.putAll(service.properties);
            }
        }
        return params;
    }

    /**
     * Subclasses supply request, response and error hooks. The properties map is concurrent, and
     * its contents are merged into every params record built while the Callback is set.
     */
    public abstract static class Callback {
        public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> property);

        public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> property) throws IOException;

        public abstract void onError(Exception ex, ConcurrentHashMap<String, Object> property);

        public final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();
    }

    public final static int MAX_SIZE = 32 * 1024 * 1024;
}
