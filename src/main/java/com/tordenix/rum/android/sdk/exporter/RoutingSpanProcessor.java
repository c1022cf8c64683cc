/*
 * Forwards span lifecycle events to one registered SpanProcessor chosen by span name, keeping
 * processors in a concurrent map keyed by string. Both routing keys must be registered before
 * spans arrive, since a missing processor makes onStart or onEnd throw NullPointerException.
 * shutdown fans out to every registered processor and combines their results, while forceFlush
 * does not reach them.
 */
package com.tordenix.rum.android.sdk.exporter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.SpanProcessor;

public class RoutingSpanProcessor implements SpanProcessor {
    public static final String CONFIG_PROCESSOR = "config-processor";
    public static final String UPLOAD_PROCESSOR = "upload-processor";
    public static final String ALR_CONFIG_SPAN = "alr-config-span";
    /**
     * Registering again under an existing key replaces the old processor, and ConcurrentHashMap
     * rejects a null key or processor with NullPointerException.
     */
    public final Map<String, SpanProcessor> processors = new ConcurrentHashMap<>();

    public RoutingSpanProcessor() {
    }

    public void register(String key, SpanProcessor processor) {
        this.processors.put(key, processor);
    }

    @Override
    public CompletableResultCode forceFlush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public void onEnd(ReadableSpan readableSpan) {
        String key = this.selectProcessorName(readableSpan);
        SpanProcessor processor = processors.get(key);
        // Throws NullPointerException when nothing is registered under the selected key.
        Objects.requireNonNull(processor);
        processor.onEnd(readableSpan);
    }

    @Override
    public void onStart(Context context, ReadWriteSpan readableSpan) {
        String key = this.selectProcessorName(readableSpan);
        SpanProcessor processor = processors.get(key);
        Objects.requireNonNull(processor);
        processor.onStart(context, readableSpan);
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public boolean isStartRequired() {
        // Because this returns false, the SDK does not call onStart on this processor, so only
        // onEnd routing takes effect.
        return false;
    }

    @Override
    public CompletableResultCode shutdown() {
        ArrayList<CompletableResultCode> results = new ArrayList();
        this.processors.entrySet().iterator().forEachRemaining((p) -> {
            results.add(p.getValue().shutdown());
        });
        // The combined code succeeds only when every processor's shutdown succeeds.
        return CompletableResultCode.ofAll(results);
    }

    // The config span goes to the config processor, every other span to the upload processor.
    public final String selectProcessorName(ReadableSpan readableSpan) {
        ReadableSpan span = readableSpan;
        String spanName;
        synchronized (span) {
            spanName = span.getName();
        }

        // The literals match ALR_CONFIG_SPAN, CONFIG_PROCESSOR and UPLOAD_PROCESSOR but do not
        // read them, so changing a constant does not change routing. A null name goes to the
        // upload processor.
        return "alr-config-span".equals(spanName) ? "config-processor" : "upload-processor";
    }
}
