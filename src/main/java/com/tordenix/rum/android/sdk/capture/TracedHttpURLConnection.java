/*
 * Wraps an HttpURLConnection, forwards each overridden call to it, and records the exchange as a
 * timed resource. The constructor starts a resource span under a random request id and, when the
 * filter samples the URL, writes trace headers into the delegate. connect, getOutputStream and
 * getInputStream stamp times, and getResponseCode records the response status and headers;
 * IOExceptions from these four are recorded and rethrown. report is guarded by the finished flag,
 * so it hands params and timings to ResourceManager and ends the span only once, whichever of
 * disconnect, an error, the end of the wrapped stream or finalize comes first.
 */
package com.tordenix.rum.android.sdk.capture;

import android.net.Uri;

import com.tordenix.rum.android.sdk.trace.TraceInjector;
import com.tordenix.rum.android.sdk.sampling.ResourceFilter;
import com.tordenix.rum.android.sdk.sampling.SampleResult;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.opentelemetry.api.trace.Span;

public class TracedHttpURLConnection extends HttpURLConnection {

    /**
     * The superclass gets only the URL; the overrides read and write the delegate.
     */
    public final HttpURLConnection delegate;
    /**
     * Random id that keys the span, the content and the network state in ResourceManager.
     */
    public final String requestId;
    public final NetStatusBean netStatus;

    /**
     * Timing fields hold nanosecond stamps, where 0 means the stage was never reached.
     * connectEndTime comes from System.nanoTime and is not copied into netStatus by report.
     */
    public long fetchStartTime;
    public long connectEndTime;
    public long requestStartTime;
    public long requestEndTime;
    public long responseStartTime;
    public final ResourceParams resourceParams;
    /**
     * compareAndSet on this flag lets only the first caller of report through, even across
     * threads.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public long responseEndTime;

    public final Span resource;

    public TracedHttpURLConnection(HttpURLConnection delegate, ResourceFilter sampler) {
        super(delegate.getURL());

        this.delegate = delegate;
        this.requestId = Utils.randomUuid();

        String urlString = delegate.getURL().toString();

        // The span starts at construction, so it also covers any time before connect is called.
        this.resource = ResourceManager.getInstance().startResourceSpan(this.requestId, urlString);
        this.netStatus = new NetStatusBean();
        this.resourceParams = new ResourceParams();
        this.resourceParams.url = urlString;

        // An unsampled URL still gets its span and report; only header injection is skipped.
        SampleResult decision = sampler.sample(urlString);
        if (decision.sampled) {
            Uri urlUri = Uri.parse(urlString);
            // Adapter for TraceInjector: newCarrier returns the delegate, set writes each header
            // with setRequestProperty, and finish returns the object unchanged. This runs in the
            // constructor because HttpURLConnection rejects setRequestProperty once the connection
            // is made.
            TraceInjector.HeaderCarrier carrier = new TraceInjector.HeaderCarrier() {
                @Override
                public <T> T finish(T object) {
                	return object;
                }

                @Override
                public <T> void set(T object, String key, String value) {
                	((HttpURLConnection) object).setRequestProperty(key, value);
                }

                @Override
                public <T> T newCarrier() {
                	// Unchecked cast; the carrier is only ever the delegate.
                	return (T) delegate;
                }

            };
            TraceInjector.propagate(delegate, urlUri, this.resource, decision.traceType, carrier);
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public void connect() throws IOException {
        // Each call overwrites the fetch start. Headers and method are captured just before
        // connecting, so request properties added later are not reported.
        fetchStartTime = TimeSource.monotonicNanos();
        resourceParams.requestHeaderMap = delegate.getRequestProperties();
        resourceParams.resourceMethod = delegate.getRequestMethod();
        try {
            delegate.connect();
        } catch (IOException e) {
            // onError reports at once, so a failed connect ends the span with the error before the
            // exception reaches the caller.
            onError(e);
            throw e;
        } finally {
            // Stamped in finally, so the value is set even when connect fails.
            connectEndTime = System.nanoTime();
        }
    }

    @Override
    public void disconnect() {
        // Reports before the delegate is disconnected; this does nothing if an earlier event
        // already reported.
        report();
        delegate.disconnect();
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Fallback for a connection that was never disconnected or read to its end;
            // super.finalize still runs if report throws.
            report();
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return delegate.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(String key) {
        return delegate.getHeaderField(key);
    }

    @Override
    public String getHeaderFieldKey(int position) {
        return delegate.getHeaderFieldKey(position);
    }

    @Override
    public long getHeaderFieldLong(String field, long defaultValue) {
        return delegate.getHeaderFieldLong(field, defaultValue);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Only the first call stamps the response start, so reopening the stream does not move it.
        if (responseStartTime == 0L) {
            responseStartTime = TimeSource.monotonicNanos();
        }
        try {
            InputStream in = delegate.getInputStream();
            // The wrapper calls report when the body reaches its end or is closed.
            return new TracedInputStream(in, this);
        } catch (IOException e) {
            onError(e);
            throw e;
        }
    }

    @Override
    public InputStream getErrorStream() {
        // The error stream is returned unwrapped, so reading it to its end does not trigger
        // report.
        return delegate.getErrorStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Each call overwrites the request start; for a request that never opens an output stream,
        // such as a plain GET, it stays 0.
        this.requestStartTime = TimeSource.monotonicNanos();
        try {
            return delegate.getOutputStream();
        } catch (IOException exception) {
            onError(exception);
            throw exception;
        }
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            int responseCode = delegate.getResponseCode();
            // Status and headers are recorded on every successful call; repeated calls overwrite
            // the same fields with the same values.
            onResponseCode(responseCode);
            return responseCode;
        } catch (IOException exception) {
            onError(exception);
            throw exception;
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    // reports the resource once, on the first of disconnect, error, end of stream or finalize
    public void report() {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        long responseEndTime = TimeSource.monotonicNanos();
        this.responseEndTime = responseEndTime;
        // requestEndTime is set only here. When a body was opened but no end was recorded, the
        // response end stands in for it.
        if (requestStartTime > 0L && requestEndTime == 0L) {
            this.requestEndTime = responseEndTime;
        }
        
        // Stages not reached go out as 0. For example, a GET that connects at 100 and gets its
        // first byte at 250 sends fetch=100, request=0, response start=250, and the end stamped
        // above.
        this.netStatus.fetchStartTime = fetchStartTime;
        this.netStatus.requestStartTime = requestStartTime;
        this.netStatus.responseStartTime = responseStartTime;
        this.netStatus.responseEndTime = responseEndTime;
        // Content and network state are stored under the request id before the span is ended.
        ResourceManager rm = ResourceManager.getInstance();
        rm.setContent(requestId, resourceParams);
        rm.setNetState(requestId, netStatus);
        rm.endResourceSpan(requestId);
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        return delegate.getContent(types);
    }

    @Override
    public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    public final void onError(IOException exception) {
        // Error details are stored before report so they are part of what it sends; if the
        // resource was already reported, they are stored but report returns early.
        this.resourceParams.requestErrorStack = ErrorUtils.stackTraceOf(exception);
        this.resourceParams.requestErrorMsg = ErrorUtils.messageOf(exception);
        report();
    }

    public final void onResponseCode(int responseCode) {
        resourceParams.resourceStatus = responseCode;
        try {
            // Response header access is inside a try block that swallows exceptions, so the status
            // set above is kept even if it fails.
            resourceParams.responseHeader = delegate.getHeaderFields().toString();
            resourceParams.responseHeaderMap = delegate.getHeaderFields();
            resourceParams.responseContentType = delegate.getContentType();
            resourceParams.responseContentEncoding = delegate.getContentEncoding();
            resourceParams.responseContentLength = delegate.getContentLength();
        } catch (Exception ignored) {
        }
    }
}
