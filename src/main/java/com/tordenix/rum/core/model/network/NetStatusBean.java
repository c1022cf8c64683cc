/*
 * Collects the phase timestamps of one request and derives each phase's duration from them through
 * the one shared rule in between.
 */
package com.tordenix.rum.core.model.network;

/**
 * Phase timestamps of one request in monotonic nanoseconds. An unset time is 0 (URLConnection) or
 * -1 (OkHttp); a phase with either end unset gives -1.
 */
public class NetStatusBean {
    public String requestHost;
    public Integer requestPort;
    public long fetchStartTime;
    public long requestStartTime;
    public long responseStartTime;
    public long responseEndTime;
    public long dnsStartTime;
    public long dnsEndTime;
    public long sslStartTime;
    public long sslEndTime;
    public long tcpStartTime;
    public long tcpEndTime;

    public long getDNSTime() {
        return between(dnsStartTime, dnsEndTime);
    }

    public long getSSLTime() {
        return between(sslStartTime, sslEndTime);
    }

    public long getTcpTime() {
        return between(tcpStartTime, tcpEndTime);
    }

    public long getResponseTime() {
        return between(responseStartTime, responseEndTime);
    }

    /**
     * TTFB counts from requestStartTime; getFirstByteTime below uses the same end but starts at
     * fetchStartTime.
     */
    public long getTTFB() {
        return between(requestStartTime, responseStartTime);
    }

    public long getFirstByteTime() {
        return between(fetchStartTime, responseStartTime);
    }

    public long getWholeRequestTime() {
        return between(fetchStartTime, responseEndTime);
    }

    static long between(long start, long end) {
        // Both ends must be positive: dns 1,000,000 to 4,000,000 gives 3,000,000 ns, while a start
        // of 0 or -1 gives -1.
        return start > 0 && end > 0 ? end - start : -1;
    }
}
