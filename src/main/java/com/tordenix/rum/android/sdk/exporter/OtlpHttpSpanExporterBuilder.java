/*
 * Collects an endpoint, static headers and an optional callback through chained setters, then
 * passes them to the OtlpHttpSpanExporter constructor.
 */
package com.tordenix.rum.android.sdk.exporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class OtlpHttpSpanExporterBuilder {


    public String endpoint;
    /**
     * build() hands over this same map, so headers added after build() still reach the exporter.
     */
    public final Map<String, String> headers = new HashMap();
    public OtlpHttpSpanExporter.ResultCallback callback;

    public OtlpHttpSpanExporterBuilder() {
    }

    public OtlpHttpSpanExporterBuilder setEndpoint(String endpoint) {
        // build() does not check endpoint, so an unset endpoint reaches the exporter as null.
        Objects.requireNonNull(endpoint, "endpoint");
        this.endpoint = endpoint;
        return this;
    }

    public OtlpHttpSpanExporterBuilder addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public OtlpHttpSpanExporterBuilder setCallback(OtlpHttpSpanExporter.ResultCallback callback) {
        this.callback = callback;
        return this;
    }


    public OtlpHttpSpanExporter build() {
        return new OtlpHttpSpanExporter(endpoint, headers, callback);
    }

}
