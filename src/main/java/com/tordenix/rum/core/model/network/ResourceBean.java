/*
 * Gathers everything reported for one resource: URL parts, headers both as text and as maps,
 * status, sizes, phase durations and timing data.
 */
package com.tordenix.rum.core.model.network;

import com.tordenix.rum.android.sdk.time.TimeSource;

import java.util.List;
import java.util.Map;

/**
 * One resource as ResourceManager collects it: content and net state are filled separately, and
 * the durations are in nanoseconds.
 */
public class ResourceBean {
    public String url;
    public String urlHost;
    public String urlPath;
    public String urlProtocol;
    public String urlProtocolVersion;
    public String requestHeader;
    public String responseHeader;
    public Map<String, List<String>> requestHeaderMap;
    public Map<String, List<String>> responseHeaderMap;
    public String responseContentType;
    public String responseConnection;
    public String responseContentEncoding;
    public String resourceMethod;
    public String resourceType;
    public String errorStack;
    public String errorMsg;
    public int resourceStatus;
    public long resourceSize;
    public long responseBodySize;
    public long resourceDNS;
    public long resourceSSL;
    public long resourceTCP;
    public long resourceTrans;
    public long resourceTTFB;
    public long resourceLoad;
    public long resourceFirstByte;
    public Integer resourceHostPort;
    public TimingDataBean timingDataBean;
    /**
     * These mark which of the two separately filled halves, content and net state, have arrived.
     */
    public boolean contentSet;
    public boolean netStateSet;
    /**
     * Taken at construction in monotonic nanoseconds, so it stays ordered even if wall-clock time
     * changes.
     */
    public long startTime = TimeSource.monotonicNanos();
}
