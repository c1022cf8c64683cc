/*
 * Holds one resource timing entry: its name, type, start, duration, fetch start and decoded body
 * size.
 */
package com.tordenix.rum.core.model.network;

/**
 * The resource timing entry sent as JSON in resource.timing_data (times in milliseconds).
 */
public class TimingDataBean {
    public String name;
    public String entryType;
    public long startTime;
    public long duration;
    public long fetchStart;
    public long decodedBodySize;
}
