/*
 * Builds double-valued gauge instruments, and can switch to a long-valued gauge builder that
 * carries over the meter context, name, description, unit and advice already set here.
 */
package app.metrics;

import io.opentelemetry.api.incubator.metrics.ExtendedDoubleGaugeBuilder;
import io.opentelemetry.api.incubator.metrics.ExtendedLongGaugeBuilder;

public final class DoubleGaugeBuilderImpl extends InstrumentBuilder implements ExtendedDoubleGaugeBuilder {
    public DoubleGaugeBuilderImpl(MeterContext meterContext, String name, int kind) {
        super(meterContext, name, kind);
    }

    public final ExtendedLongGaugeBuilder asLongGaugeBuilder() {
        // Passes the current state fields to the constructor, so values set before this call reach
        // the long builder.
        return new LongGaugeBuilderImpl((MeterContext) super.state.meterContext, (String) super.state.name, (String) super.state.description, (String) super.state.unit, (androidx.preference.c_2) super.state.advice);
    }

    @Override
    public final G2.j c() {
        // Forwards to asLongGaugeBuilder, so each call returns a new builder.
        return asLongGaugeBuilder();
    }
}
