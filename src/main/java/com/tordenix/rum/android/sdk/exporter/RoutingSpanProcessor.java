package com.tordenix.rum.android.sdk.exporter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import z3.h_2;
import z3.i_2;
import z3.j;
import z3.n_2;

/**
 * Routes each span to one registered processor picked by span name. Both processor keys must be
 * registered before spans arrive.
 */
public class RoutingSpanProcessor implements n_2 {
    public static final String CONFIG_PROCESSOR = "config-processor";
    public static final String UPLOAD_PROCESSOR = "upload-processor";
    public static final String ALR_CONFIG_SPAN = "alr-config-span";
    public final Map<String, n_2> processors = new ConcurrentHashMap<>();

    public RoutingSpanProcessor() {
    }

    public void register(String key, n_2 processor) {
        this.processors.put(key, processor);
    }

    @Override
    public l3.b_2 forceFlush() {
        return l3.b_2.e;
    }

    @Override
    public void onEnd(i_2 readableSpan) {
        String key = this.selectProcessorName(readableSpan);
        n_2 processor = processors.get(key);
        // A missing processor throws NullPointerException here instead of dropping the span.
        Objects.requireNonNull(processor);
        processor.onEnd(readableSpan);
    }

    @Override
    public void onStart(K2.b_2 context, h_2 readableSpan) {
        String key = this.selectProcessorName(readableSpan);
        n_2 processor = processors.get(key);
        Objects.requireNonNull(processor);
        processor.onStart(context, readableSpan);
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public boolean isStartRequired() {
        return false;
    }

    @Override
    public l3.b_2 shutdown() {
        ArrayList<l3.b_2> results = new ArrayList();
        // Shuts down every registered processor and joins their results into one.
        this.processors.entrySet().iterator().forEachRemaining((p) -> {
            results.add(p.getValue().shutdown());
        });
        return l3.b_2.d(results);
    }

    // The config span goes to the config processor, every other span to the upload processor.
    public final String selectProcessorName(i_2 readableSpan) {
        // The cast assumes every span passed in is a j.
        j span = (j) readableSpan;
        String spanName;
        // Reads the name under the span's own lock so the read sees a name written under that
        // lock.
        synchronized (span.j) {
            spanName = span.k;
        }

        return "alr-config-span".equals(spanName) ? "config-processor" : "upload-processor";
    }
}
