/*
 * Reads and writes trace context in a single "sw8" text header. inject takes the span from the
 * given Context and, when it is valid, writes seven dash-joined fields: a sampled flag, the Base64
 * trace id and span id, a literal 0, then the Base64 package name, app version, request uri and
 * host:port given at construction. extract reads back only the first three fields and builds a
 * remote parent span from them.
 */
package com.tordenix.rum.android.sdk.trace;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.SpanContext;

import io.opentelemetry.context.Context;


import io.opentelemetry.context.propagation.TextMapSetter;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;


import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.util.Utils;

import android.util.Base64;

import java.util.Collection;
import java.util.Collections;

public class Sw8Propagator implements TextMapPropagator {
    public static final String SEPARATOR = "-";

    public String uri;
    public String host;
    public Integer port;

    public Sw8Propagator(String uri, String host, Integer port) {
        super();
        this.uri = uri;
        this.host = host;
        this.port = port;
    }

    public static Sw8Propagator create(String uri, String host, Integer port) {
        return new Sw8Propagator(uri, host, port);
    }

    /**
     * A null value gives an empty field. NO_WRAP keeps the output on one line so no newline
     * reaches the header, e.g. "ab" becomes "YWI=".
     */
    public final String encode(String theValue) {
        if (theValue == null) {
            return "";
        }
        return Base64.encodeToString(theValue.getBytes(), Base64.NO_WRAP);
    }

    public final String decode(String theValue) {
        if (theValue == null || theValue.isEmpty())
            return "";
        return new String(Base64.decode(theValue, Base64.NO_WRAP));
    }

    /**
     * Returns no header names, although inject and extract both use "sw8".
     */
    public Collection<String> fields() {
        return Collections.emptyList();
    }

    /**
     * With no "sw8" header the context is returned unchanged. The standard Base64 alphabet has no
     * '-', so splitting on it cannot cut an encoded field apart. Only "1" in the first field marks
     * the span sampled; any other value keeps the default flags.
     */
    public <C> Context extract(Context context, C carrier, TextMapGetter<C> getter) {
        String value = getter.get(carrier, "sw8");
        if (value == null) {
            return context;
        }
        String[] split = value.split(SEPARATOR);
        TraceFlags flag = TraceFlags.getDefault();
        String sampled = split[0];
        if (sampled.equals("1")) {
            flag = TraceFlags.getSampled();
        }
        String traceId = split[1];
        String spanId = split[2];
        return context.with(Span.wrap(SpanContext.createFromRemoteParent(decode(traceId), decode(spanId), flag, TraceState.getDefault())));
    }

    @Override
    public <C> void inject(Context context, C carrier, TextMapSetter<C> setter) {
        SpanContext traceContext = Span.fromContext(context).getSpanContext();
        // An invalid span, such as Span.getInvalid(), writes no header at all.
        if (!traceContext.isValid()) {
            return;
        }
        // A sampled span starts the value with "1-", any other with "0-".
        String head = (traceContext.isSampled() ? "1" : "0") + SEPARATOR;
        SpanContext contextImpl = traceContext;
        // sw8 header fields are joined by '-'; text values are Base64-encoded
        String value = head
                + encode(contextImpl.getTraceId())
                + SEPARATOR + encode(contextImpl.getSpanId())
                + SEPARATOR + "0"
                + SEPARATOR + encode(Options.getInstance().getContext().getPackageName())
                + SEPARATOR + encode(Utils.getAppVersion(Options.getInstance().getContext()))
                + SEPARATOR + encode(this.uri)
                + SEPARATOR + encode(this.host + ":" + this.port)
                ;
        // Written under the same "sw8" key that extract reads.
        setter.set(carrier, "sw8", value);
    }
}
