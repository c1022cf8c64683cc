/*
 * Lets callers swap a URLConnection for a traced wrapper, but only while this service is
 * installed. create builds the service with a UrlConnectionPipeline, and the constructor depends
 * on that pipeline type. install publishes the instance in a static field and uninstall clears it,
 * so wrapIfActive wraps only between those two calls. Wrapping goes through an
 * HttpConnectionFactory that shares the PropagatorTypeResolver built from the options; that
 * resolver decides which URLs to skip and which to sample.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.sampling.PropagatorTypeResolver;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.net.URLConnection;

public class CaptureURLConnectionService extends BaseCaptureService {

    public static final String TAG = "CaptureURLConnectionService";
    public final PropagatorTypeResolver urlFilterHandler;
    public final UrlConnectionPipeline urlConnectionPipeline;
    /**
     * Shared by the whole process and read by wrapIfActive; null means the service is not
     * installed, so connections pass through unchanged.
     */
    public static CaptureURLConnectionService instance; // NOSONAR

    public HttpConnectionFactory connectionWrapper;

    public CaptureURLConnectionService(
            Options options,
            OtelManager otelManager,
            ICapturePipeline<?> pipeline) {
        super(options, otelManager, pipeline);
        // The pipeline must be a UrlConnectionPipeline, or this cast throws ClassCastException;
        // create always passes one.
        this.urlConnectionPipeline = (UrlConnectionPipeline) pipeline;
        this.urlFilterHandler = new PropagatorTypeResolver(options);
        this.connectionWrapper = new HttpConnectionFactory(urlFilterHandler);
    }


    public static CaptureURLConnectionService create(Options options, OtelManager otelManager) {

        return new CaptureURLConnectionService(
                options,
                otelManager,
                new UrlConnectionPipeline(options, otelManager));
    }

    // wraps the connection only while the service is installed
    public static URLConnection wrapIfActive(URLConnection connection) {
        // The static field is read once into a local, so an uninstall that runs between the null
        // check and the call cannot cause a NullPointerException.
        CaptureURLConnectionService captureService = CaptureURLConnectionService.instance;

        if (captureService == null) {
            return connection;
        }
        return captureService.wrapConnection(connection);
    }


    @Override
    public String getServiceName() {
        return "urlconnection";
    }


    @Override
    public String getKey() {
        return "network";
    }

    @Override
    public void install(ReportConfig reportConfig) {
        CaptureURLConnectionService.instance = this;
    }

    @Override
    public void uninstall(ReportConfig reportConfig) {
        CaptureURLConnectionService.instance = null;
    }

    public final URLConnection wrapConnection(URLConnection connection) {

        try {
            // Any Throwable from wrapping leaves the variable unassigned, so the caller gets its
            // original connection back. One example is a non-HTTP connection failing the cast in
            // the factory.
            connection = connectionWrapper.wrap(connection);
        } catch (Throwable ignore) {
        }

        return connection;
    }

}
