/*
 * Adds trace headers to an outgoing request through a caller-supplied HeaderCarrier. propagate
 * puts the envelope's span under a root Context, asks the carrier for a new carrier, lets a
 * propagator write into it, adds a tracestate header and returns whatever finish builds. Only the
 * name "sw8" picks Sw8Propagator; any other name uses a no-op propagator, so only tracestate is
 * set.
 */
package com.tordenix.rum.android.sdk.trace;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import io.opentelemetry.context.Context;




import io.opentelemetry.context.propagation.TextMapPropagator;

import com.tordenix.rum.android.sdk.common.Options;

import android.net.Uri;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceInjector {

    public static final String TAG = "TraceInjector";

    /**
     * propagate calls newCarrier, then set, then finish on each request. T is chosen per call and
     * the result is cast unchecked, so an implementation must keep one carrier type throughout.
     */
    public interface HeaderCarrier {
        <T> T newCarrier();

        <T> T finish(T carrier);

        <T> void set(T carrier, String k, String v);
    }

    public static <T> T propagate(T request, Uri uri, Span envelope, String propagate, HeaderCarrier headerCarrier) {
        Context context = Context.root();
        SpanContext traceContext = envelope.getSpanContext();
        Span contextAdapter;
        // A missing span context becomes an invalid span, and the propagator then writes nothing.
        if (traceContext == null) {
            Logger logger = Logger.getLogger(Span.class.getName());
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "context is null", new AssertionError());
            }
            contextAdapter = Span.getInvalid();
        } else {
            contextAdapter = Span.wrap(traceContext);
        }
        Context boundContext = context.with(contextAdapter);
        Object carrier = headerCarrier.newCarrier();
        // propagate must not be null. Uri.getPort() gives -1 when the uri has no explicit port, so
        // the host field encodes as "host:-1".
        TextMapPropagator propagator = propagate.equals("sw8")
                ? Sw8Propagator.create(uri.toString(), uri.getHost(), uri.getPort())
                : TextMapPropagator.noop();

        propagator.inject(boundContext, carrier, headerCarrier::set);
        // Set after inject, so this header is sent whichever propagator was chosen.
        headerCarrier.set(carrier, "tracestate",
                "alibabacloud_rum=Android/0.0.0.99-SNAPSHOT/" + Options.getInstance().getAppVersion() + "_APK");
        return (T) headerCarrier.finish(carrier);
    }

}
