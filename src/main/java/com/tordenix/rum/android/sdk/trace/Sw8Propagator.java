package com.tordenix.rum.android.sdk.trace;

import tracing.Envelope;
import tracing.SampleFlag;
import tracing.SpanType;
import tracing.TraceContext;

import context.Context;

import internal.TraceContextImpl;

import propagation.Carrier;
import propagation.Getter;
import propagation.Propagator;

import carrier.CarrierWrapper;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.util.DeviceInfoHelper;

import android.util.Base64;

import java.util.Collection;
import java.util.Collections;

/**
 * Writes the sw8 header from the current trace context and reads one back; its fields are joined
 * by "-".
 */
public class Sw8Propagator implements Propagator {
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
     * Null becomes an empty field, so the header keeps its field count.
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

    public Collection<String> fields() {
        return Collections.emptyList();
    }

    /**
     * A null header yields the no-op context. Otherwise the header needs at least three fields:
     * the sample flag, then the Base64 trace and span ids. Fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    public <C> Context extract(Context context, C carrier, Getter getter) {
        String value = getter.get();
        if (value == null) {
            return (Context) (Object) TraceContextImpl.NOOP;
        }
        // Splitting on "-" is unambiguous because standard Base64 output never contains "-".
        String[] split = value.split(SEPARATOR);
        SampleFlag flag = SampleFlag.NOT_SAMPLED;
        String sampled = split[0];
        if (sampled.equals("1")) {
            flag = SampleFlag.SAMPLED;
        }
        String traceId = split[1];
        String spanId = split[2];
        return (Context) (Object) TraceContextImpl.of(decode(traceId), decode(spanId), flag, SpanType.ENTRY, true,
                false);
    }

    @Override
    public <C> void inject(Context context, C carrier, Carrier setter) {
        TraceContext traceContext = Envelope.from(context).getContext();
        // An unsampled context adds no sw8 header at all.
        if (!((TraceContextImpl) traceContext).sampled) {
            return;
        }
        String head = (traceContext.isSampled() ? "1" : "0") + SEPARATOR;
        TraceContextImpl contextImpl = (TraceContextImpl) traceContext;
        // sw8 header fields are joined by '-'; text values are Base64-encoded
        String value = head
                + encode(contextImpl.traceId)
                + SEPARATOR + encode(contextImpl.spanId)
                + SEPARATOR + "0"
                + SEPARATOR + encode(DeviceInfoHelper.getServiceName(Options.getInstance().getContext()))
                + SEPARATOR + encode(DeviceInfoHelper.getServiceInstance(Options.getInstance().getContext()))
                + SEPARATOR + encode(this.uri)
                + SEPARATOR + encode(this.host + ":" + this.port)
                ;
        // This cast only works with a CarrierWrapper holding a TraceInjector.HeaderCarrier, as
        // built by TraceInjector.propagate.
        CarrierWrapper wrapper = (CarrierWrapper) setter;
        TraceInjector.HeaderCarrier carrier1 = (TraceInjector.HeaderCarrier) wrapper.headerCarrier;
        carrier1.set(carrier, "sw8", value);
    }
}
