/*
 * Times the phases of each OkHttp call and reports them under a per-call resource id.
 * Factory.create puts a random UUID for every Call into the static callIds map. It then returns
 * the plain delegate listener and drops that id when the capture service is missing or disabled or
 * the URL is filtered, and otherwise returns a ResourceEventListener that wraps that delegate. The
 * wrapper passes each event it overrides to super and then to the delegate, and stamps
 * TimeSource.monotonicNanos() into its fields at phase boundaries. On callEnd or callFailed it
 * copies those fields into a NetStatusBean for ResourceManager.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.sampling.ResourceFilter;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Connection;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the phase timestamps of a call and hands them to ResourceManager
 * when the call ends or fails.
 */
public class ResourceEventListener extends EventListener {

    /**
     * Taken from the request URL in callStart, so it stays null if that event never fires.
     */
    public String requestHost = null;

    /**
     * Each timestamp field holds -1 until its event fires and a monotonicNanos reading after that.
     * A connection reused from the pool skips the DNS, connect and TLS events, and plain HTTP
     * skips TLS, so those fields stay -1. A repeated event, such as a second connect attempt,
     * overwrites the earlier value, so the last attempt wins.
     */
    public long fetchStartTime = -1;

    public long requestStartTime = -1;

    public long responseStartTime = -1;

    /**
     * Set in responseBodyEnd, which OkHttp fires before callEnd once the body is consumed or
     * closed.
     */
    public long responseEndTime = -1;

    public long dnsEndTime = -1;

    public long dnsStartTime = -1;

    public long sslEndTime = -1;

    public long sslStartTime = -1;

    /**
     * Covers the whole connect, TLS included, because OkHttp fires secureConnectStart and
     * secureConnectEnd between connectStart and connectEnd.
     */
    public long tcpStartTime = -1;

    public long tcpEndTime = -1;

    /**
     * Stays null unless collectPort is true and connectStart ran.
     */
    public Integer requestPort;

    public static String tag = "ResourceEventListener";
    /**
     * Factory always passes either delegateFactory's listener or the shared NoOpListener here.
     */
    public final EventListener delegate;

    public final boolean collectPort;
    /**
     * The same UUID that Factory stored in callIds for this call, and the key under which
     * ResourceManager receives the net state.
     */
    public final String resourceId;

    public static String getTag(){
        return tag;
    }

    /**
     * A null collectPort throws NullPointerException when it is unboxed, but Factory passes a
     * primitive, so its values are never null.
     */
    public ResourceEventListener(String resourceId,Boolean collectPort, EventListener delegate) {
        Logger.verbose(tag,"Factory create:"+resourceId);
        this.collectPort = collectPort;  
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    /**
     * Runs from both callEnd and callFailed. It copies the fields as they stand, so unset phases
     * go out as -1. The net state is set for resourceId before the span for that id is ended.
     */
    public final void report() {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = requestHost;
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.requestStartTime = requestStartTime;
        netStatusBean.requestPort = requestPort;
        // ResourceManager is a single shared instance, so concurrent calls are told apart only by
        // resourceId.
        ResourceManager resourceManager = ResourceManager.getInstance();
        
        resourceManager.setNetState(resourceId, netStatusBean);
        resourceManager.endResourceSpan(resourceId);
    }

    /**
     * OkHttp calls create once per Call as the call is built, before any event fires for it.
     */
    public static class Factory implements EventListener.Factory {
        public final boolean collectPort;
        /**
         * A NoOpListener. Without a delegateFactory this is what untracked calls get and what a
         * ResourceEventListener hands its events on to.
         */
        public EventListener listener;
        /**
         * Optional. When it is non-null, its listener replaces the NoOpListener as the delegate
         * for every call, tracked or not.
         */
        public final EventListener.Factory delegateFactory;
        /**
         * Optional. A null filter ignores no URL.
         */
        public final ResourceFilter filter;

        // Resource id of every call that is still being tracked
        public static final ConcurrentHashMap<Call, String> callIds = new ConcurrentHashMap<>();
        
        public Factory(boolean collectPort, ResourceFilter filter, EventListener.Factory delegateFactory) {
            this.listener = new NoOpListener();
            this.collectPort = collectPort;
            this.filter = filter;
            this.delegateFactory = delegateFactory;
        }
        
        /**
         * Inherits EventListener's empty callbacks, so it does nothing for any event.
         */
        public static class NoOpListener extends EventListener {
        }
 
        /**
         * Returns null for a call that was never tracked or whose id has been removed.
         */
        public static String getResourceId(Call call) {
            return callIds.get(call);
        }
        
        /**
         * Does nothing if the call has no entry.
         */
        public static void removeResourceId(Call call) {
            callIds.remove(call);
        }

        @Override
        public EventListener create(Call call) {
            // The full URL, query included, is both logged and matched against the filter.
            String url = call.request().url().toString();
            
            // The id is stored before any checks, so each early return below must remove it again.
            String resourceId = UUID.randomUUID().toString();
            callIds.put(call, resourceId);

            Logger.debug(tag,"Factory.create called for URL: " + url + 
                   ", generated resourceId: " + resourceId);

            EventListener listener = this.listener;
            if(delegateFactory != null) {
                listener = delegateFactory.create(call);
            }
            // The service is looked up on every create, so a change in its state affects only
            // calls created afterwards.
            BaseCaptureService service = OkHttp3CaptureService.getInstance();
            if(service == null){
                callIds.remove(call);
                return listener;
            }

            if(!service.isEnabled()){
                callIds.remove(call);
                return listener;
            }
            
            if(filter!=null && filter.isIgnored(url)){
                callIds.remove(call);
                return listener;
            }
            Logger.debug(tag,"Creating new ResourceEventListener for " + url);
            // Only this path keeps the callIds entry.
            return new ResourceEventListener(resourceId,collectPort, listener);
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        this.delegate.callEnd(call);
        report();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // The exception goes only to super and the delegate. report sends the same fields as on
        // success.
        super.callFailed(call, ioe);
        this.delegate.callFailed(call, ioe);
        report();
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        this.delegate.callStart(call);
        // The host comes from the request URL at the start, so a later redirect to another host
        // does not change it.
        this.requestHost = call.request().url().host();
        this.fetchStartTime = TimeSource.monotonicNanos();
    }

    @Override
    public void canceled(Call call) {
        // Only forwarded. The report comes from callEnd or callFailed.
        super.canceled(call);
        this.delegate.canceled(call);
    }

    @Override
    public void connectEnd(
            Call call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
        tcpEndTime = TimeSource.monotonicNanos();
    }

    @Override
    public void connectFailed(
            Call call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            Protocol protocol,
            IOException ioe) {
        // tcpEndTime is left as it was, so a retry's connectStart restarts tcpStartTime while
        // tcpEndTime waits for a successful connectEnd.
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        this.delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.delegate.connectStart(call, inetSocketAddress, proxy);
        this.tcpStartTime = TimeSource.monotonicNanos();
        if (collectPort) {
            this.requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // The events below that set no field are only passed on.
        super.connectionAcquired(call, connection);
        this.delegate.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        this.delegate.connectionReleased(call, connection);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        this.delegate.dnsEnd(call, domainName, inetAddressList);
        this.dnsEndTime = TimeSource.monotonicNanos();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        this.delegate.dnsStart(call, domainName);
        dnsStartTime = TimeSource.monotonicNanos();
    }

    @Override
    public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        this.delegate.proxySelectEnd(call, url, proxies);
    }

    @Override
    public void proxySelectStart(Call call, HttpUrl url) {
        super.proxySelectStart(call, url);
        this.delegate.proxySelectStart(call, url);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        this.delegate.requestBodyEnd(call, byteCount);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        this.delegate.requestBodyStart(call);
    }

    @Override
    public void requestFailed(Call call, IOException ioe) {
        super.requestFailed(call, ioe);
        this.delegate.requestFailed(call, ioe);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        this.delegate.requestHeadersEnd(call, request);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        this.delegate.requestHeadersStart(call);
        // Marks the start of the request headers, not the request body. A follow-up request on the
        // same call overwrites it.
        requestStartTime = TimeSource.monotonicNanos();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        this.delegate.responseBodyEnd(call, byteCount);
        this.responseEndTime = TimeSource.monotonicNanos();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        this.delegate.responseBodyStart(call);
    }

    @Override
    public void responseFailed(Call call, IOException ioe) {
        super.responseFailed(call, ioe);
        this.delegate.responseFailed(call, ioe);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        this.delegate.responseHeadersEnd(call, response);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        this.delegate.responseHeadersStart(call);
        // The time the response headers begin to arrive. Like requestStartTime, it is overwritten
        // by a follow-up request.
        responseStartTime = TimeSource.monotonicNanos();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        this.delegate.secureConnectEnd(call, handshake);
        sslEndTime = TimeSource.monotonicNanos();
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        this.delegate.secureConnectStart(call);
        // Fires only for HTTPS connects that are not reused from the pool.
        sslStartTime= TimeSource.monotonicNanos();
    }
}
