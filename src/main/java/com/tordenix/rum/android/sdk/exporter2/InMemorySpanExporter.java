/*
 * Keeps exported spans in a static, thread-safe list that all instances share, so spans stay in
 * memory until clear is called. create stores the given callback in a static field, overwriting
 * the one before. export appends a batch, getSpans returns a snapshot copy, and flush and shutdown
 * do nothing but report success.
 */
package com.tordenix.rum.android.sdk.exporter2;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

import io.opentelemetry.sdk.common.CompletableResultCode;

import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemorySpanExporter implements SpanExporter {

    /**
     * A copy-on-write list, so getSpans and clear can run while another thread exports.
     */
    public static final List<SpanData> spans = new CopyOnWriteArrayList<SpanData>();
    public static OtlpHttpSpanExporter.ResultCallback callback;


    public static InMemorySpanExporter create(OtlpHttpSpanExporter.ResultCallback resultCallback) {
        callback = resultCallback;
        return new InMemorySpanExporter();
    }

    /**
     * 获取所有的span
     * @return 当前已缓存 span 的副本
     */
    public static List<SpanData> getSpans() {
        // A copy, so callers can iterate or change it without affecting the shared list.
        return new ArrayList<SpanData>(spans);
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        // Appends the batch to the static list rather than to this instance, and always reports
        // success.
        InMemorySpanExporter.spans.addAll(spans);
        return CompletableResultCode.ofSuccess();
    }

    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    public static void clear() {
        spans.clear();
    }

}
