/*
 * Tracks one network request per string key from start to finish and reports it as an
 * OpenTelemetry span. startResourceSpan creates an empty ResourceBean and an open span under the
 * key. setContent fills in URL, header, status and error fields, and setNetState fills in timing
 * fields; each sets its own ready flag. endResourceSpan copies the bean onto the span as
 * attributes, ends it and drops both map entries. It does this only once both flags are set and
 * the span exists. Both maps are concurrent, so these calls may arrive from different threads for
 * different keys.
 */
package com.tordenix.rum.capture.resource;

import io.opentelemetry.api.trace.Span;

import com.tordenix.rum.android.sdk.json.JsonUtil;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.model.network.TimingDataBean;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {
    public final static String TAG = "ResourceManager";

    /**
     * Keyed by the caller's request id; an entry lives from startResourceSpan (or putResourceBean)
     * until endResourceSpan succeeds.
     */
    public final ConcurrentHashMap<String, ResourceBean> resourceBeans = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Span> resourceSpans = new ConcurrentHashMap<>();

    public static ResourceManager getInstance() {
        return ResourceManager.InstanceHolder.instance;
    }

    /**
     * A second start with the same key replaces both the bean and the span. The earlier span is
     * then no longer reachable from this class.
     */
    public Span startResourceSpan(String key, String resourceName) {
        Logger.debug(TAG, "Start resource span, resource id: %s", key);
        ResourceBean resourceBean = new ResourceBean();
        resourceBeans.put(key, resourceBean);
        // Create resource span
        AbstractMap<String, Object> extra = new HashMap<>();
        extra.put("timestamp", TimeSource.now());
        Span span = OtelManager.recordEvent(resourceName, extra, false);
        resourceSpans.put(key, span);
        return span;
    }

    /**
     * Replaces any bean under the key. Its contentSet and netStateSet flags come from the given
     * bean, not from this class.
     */
    public void putResourceBean(String key, ResourceBean bean) {
        resourceBeans.put(key, bean);
    }

    /**
     * Does nothing when no bean exists for the key, so it must follow startResourceSpan or
     * putResourceBean.
     */
    public void setContent(String key, ResourceParams resourceParams) {
        Logger.debug(TAG, "Start resource span. set transform content, resource id: %s", key);
        ResourceBean rb = resourceBeans.get(key);
        if (rb == null) {
            Logger.error(TAG, "resource id: %s is empty, need not set transform content", key);
            return;
        }
        // A URL that fails to parse only leaves the url, host, path, scheme and protocol-version
        // fields unset. The header, status and size copying below still runs.
        try {
            Uri uri = Utils.parseUri(resourceParams.url);
            rb.url = resourceParams.url;
            rb.urlHost = uri.getHost();
            rb.urlPath = uri.getEncodedPath();
            rb.urlProtocol = uri.getScheme();
            rb.urlProtocolVersion = resourceParams.protocolVersion;
        } catch (MalformedURLException | URISyntaxException e) {
            Logger.warning(TAG, "parse from url failed. err: %s", e.getMessage());
        }
        rb.requestHeader = resourceParams.requestHeader;
        rb.responseHeader = resourceParams.responseHeader;
        rb.requestHeaderMap = resourceParams.requestHeaderMap;
        rb.responseHeaderMap = resourceParams.responseHeaderMap;
        rb.responseContentType = resourceParams.responseContentType;
        rb.responseConnection = resourceParams.responseConnection;
        rb.resourceMethod = resourceParams.resourceMethod;
        rb.responseContentEncoding = resourceParams.responseContentEncoding;
        // The resource type takes the response content type as-is.
        rb.resourceType = rb.responseContentType;
        rb.resourceStatus = resourceParams.resourceStatus;
        rb.resourceSize = resourceParams.responseContentLength;
        // Counts characters of the body string, not encoded bytes, and gives 0 for a null or empty
        // body.
        rb.responseBodySize = TextUtils.isEmpty(resourceParams.responseBody) ? 0 : resourceParams.responseBody.length();
        // A status of 400 or more keeps the response body as the error stack. A status of 0 with a
        // request error stack marks a request that got no response, and that case also records the
        // error message. Other statuses leave both fields untouched.
        if (rb.resourceStatus >= 400) {
            rb.errorStack = resourceParams.responseBody == null ? "" : resourceParams.responseBody;
        } else if (rb.resourceStatus == 0 && !Utils.isNullOrEmpty(resourceParams.requestErrorStack)) {
            rb.errorStack = resourceParams.requestErrorStack;
            rb.errorMsg = resourceParams.requestErrorMsg;
        }
        rb.contentSet = true;
    }

    /**
     * Does nothing when no bean exists for the key.
     */
    public void setNetState(String key, NetStatusBean netStatusBean) {
        Logger.debug(TAG, "Start resource span. set net state, resource id: %s", key);
        ResourceBean rb = resourceBeans.get(key);
        if (rb == null) {
            Logger.error(TAG, "resource id: %s is empty, need not set net state", key);
            return;
        }
        rb.resourceDNS = netStatusBean.getDNSTime();
        rb.resourceSSL = netStatusBean.getSSLTime();
        rb.resourceTCP = netStatusBean.getTcpTime();
        rb.resourceTrans = netStatusBean.getResponseTime();
        rb.resourceTTFB = netStatusBean.getTTFB();
        long wholeRequestTime = netStatusBean.getWholeRequestTime();
        // When the whole request time is not positive, load time falls back to now minus the
        // bean's startTime, both on the monotonic nanosecond clock.
        rb.resourceLoad = wholeRequestTime <= 0 ? TimeSource.monotonicNanos() - rb.startTime : wholeRequestTime;
        rb.resourceFirstByte = netStatusBean.getFirstByteTime();
        rb.resourceHostPort = netStatusBean.requestPort;
        TimingDataBean timingDataBean = rb.timingDataBean;
        if (timingDataBean == null) {
            timingDataBean = new TimingDataBean();
        }
        timingDataBean.entryType = "resource";
        // Dividing by 1000 twice turns nanoseconds into whole milliseconds, truncating; e.g.
        // 2,750,000 ns gives 2 ms. duration uses the reported whole request time even when
        // resourceLoad took the fallback above.
        timingDataBean.startTime = netStatusBean.requestStartTime / 1000 / 1000;
        timingDataBean.duration = netStatusBean.getWholeRequestTime() / 1000 / 1000;
        timingDataBean.fetchStart = netStatusBean.fetchStartTime / 1000 / 1000;
        timingDataBean.decodedBodySize = rb.resourceSize;
        rb.timingDataBean = timingDataBean;
        // Setting this flag last means timingDataBean is already assigned when endResourceSpan
        // sees netStateSet from this method.
        rb.netStateSet = true;
    }

    /**
     * An early return leaves both map entries in place, so the call can be repeated once the
     * missing data arrives.
     */
    public void endResourceSpan(String key) {
        ResourceBean resourceBean = resourceBeans.get(key);
        if (resourceBean == null) {
            Logger.warning(TAG, "Build resource span failed, can not get resource by id: %s", key);
            return;
        }
        if (!resourceBean.netStateSet || !resourceBean.contentSet) {
            Logger.warning(TAG, "Resource net or content not ready, should not send span, resource by id: %s", key);
            return;
        }

        Logger.debug(TAG, "Stop resource span. resource id: %s", key);
        SessionManager.getSessionId();
        // Update resource span
        Span span = resourceSpans.get(key);
        if (span == null) {
            Logger.warning(TAG, "Build resource span failed, can not get resource span by id: %s", key);
            return;
        }
        OtelManager.setAttribute(span, "event_type", "resource");
        OtelManager.setAttribute(span, "resource.type", "api");
        OtelManager.setAttribute(span, "resource.url", resourceBean.url);
        OtelManager.setAttribute(span, "resource.name", resourceBean.urlPath);
        OtelManager.setAttribute(span, "resource.provider_domain", resourceBean.urlHost);
        OtelManager.setAttribute(span, "url.scheme", Utils.getScheme(resourceBean.url));
        OtelManager.setAttribute(span, "resource.method", resourceBean.resourceMethod);
        OtelManager.setAttribute(span, "resource.message", resourceBean.errorMsg);
        OtelManager.setAttribute(span, "resource.status_code", Integer.valueOf(resourceBean.resourceStatus));
        OtelManager.setAttribute(span, "http.request.header", resourceBean.requestHeader);
        OtelManager.setAttribute(span, "http.response.header", resourceBean.responseHeader);
        OtelManager.setAttribute(span, "http.response.body", resourceBean.responseContentEncoding);
        // Durations are stored in nanoseconds on the bean and converted to milliseconds only here.
        OtelManager.setAttribute(span, "resource.duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceLoad)));
        OtelManager.setAttribute(span, "http.request.body.size", Integer.valueOf(0));
        OtelManager.setAttribute(span, "http.response.body.size", Long.valueOf(resourceBean.responseBodySize));
        OtelManager.setAttribute(span, "resource.size", Long.valueOf(resourceBean.resourceSize));
        OtelManager.setAttribute(span, "resource.ssl_duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceSSL)));
        OtelManager.setAttribute(span, "resource.first_byte.duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceFirstByte)));
        OtelManager.setAttribute(span, "resource.dns_duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceDNS)));
        OtelManager.setAttribute(span, "resource.conntect_duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceTCP)));
        OtelManager.setAttribute(span, "resource.download_duration", Long.valueOf(Utils.nanosToMillis(resourceBean.resourceTrans)));
        OtelManager.setAttribute(span, "network.protocol.name", resourceBean.urlProtocol);
        // timing data
        TimingDataBean timingDataBean = resourceBean.timingDataBean;
        timingDataBean.name = resourceBean.url;
        Map<String, String> filterTraceHeaders = filterTraceHeaders(resourceBean.requestHeaderMap);
        OtelManager.setAttribute(span, "resource.timing_data",
                JsonUtil.toJson(timingDataBean));
        // trace headers
        if (filterTraceHeaders != null && !filterTraceHeaders.isEmpty()) {
            // Trace id and trace header attributes are added only when the request carried at
            // least one matching header.
            OtelManager.setAttribute(span, "resource.trace_id", span.getSpanContext().getTraceId());
            OtelManager.setAttribute(span, "resource.request.trace.header",
                    JsonUtil.toJson(filterTraceHeaders));
            OtelManager.setAttribute(span, "resource.response.trace.header", "{}");
        }
        OtelManager.endSpan(span);
        // Entries are removed only after the span is ended, which leaves the key free for a new
        // request.
        resourceBeans.remove(key);
        resourceSpans.remove(key);
    }

    /**
     * Keeps a header whose name is exactly "tracestate", or contains "traceparent" or "sw".
     * Matching is case-sensitive and by substring, so a name like "answer" also matches. Only the
     * first value of each kept header is used. A null map gives an empty map.
     */
    public final Map<String, String> filterTraceHeaders(Map<String, List<String>> requestHeaderMap) {
        Map<String, String> filterTraceHeaders = new HashMap<>();
        if (requestHeaderMap != null) {
            for (String name : requestHeaderMap.keySet()) {
                if (name.equals("tracestate") || name.contains("traceparent") || name.contains("sw")) {
                    filterTraceHeaders.put(name, requestHeaderMap.get(name).get(0));
                }
            }
        }
        return filterTraceHeaders;
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so a single
     * shared instance is created lazily.
     */
    public static class InstanceHolder {
        public static final ResourceManager instance = new ResourceManager();
    }
}
