package com.tordenix.rum.android.sdk.exporter2;

import spandata.ReadableSpan;

import spanexport.SpanExporter;

import exportresult.ExportResult;

import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemorySpanExporter implements SpanExporter {

    /**
     * Static and shared by every instance. Copy-on-write lets export and getSpans run on different
     * threads without locking. Grows until clear() is called.
     */
    public static final List<ReadableSpan> spans = new CopyOnWriteArrayList<ReadableSpan>();
    public static OtlpHttpSpanExporter.ResultCallback callback;


    /**
     * Each call replaces the one static callback used by all instances.
     */
    public static InMemorySpanExporter create(OtlpHttpSpanExporter.ResultCallback resultCallback) {
        callback = resultCallback;
        return new InMemorySpanExporter();
    }

    /**
     * 获取所有的span
     * @return 当前已缓存 span 的副本
     */
    public static List<ReadableSpan> getSpans() {
        return new ArrayList<ReadableSpan>(spans);
    }

    @Override
    public ExportResult export(Collection<ReadableSpan> spans) {
        InMemorySpanExporter.spans.addAll(spans);
        return ExportResult.SUCCESS;
    }

    public ExportResult flush() {
        return ExportResult.SUCCESS;
    }

    @Override
    public ExportResult shutdown() {
        return ExportResult.SUCCESS;
    }

    public static void clear() {
        spans.clear();
    }

}
