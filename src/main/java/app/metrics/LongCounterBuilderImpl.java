/*
 * Builds long counter instruments through the shared builder state; build() and e() produce the
 * instrument the same way and cast it to LongCounterImpl.
 */
package app.metrics;

import io.opentelemetry.api.incubator.metrics.ExtendedLongCounterBuilder;

public final class LongCounterBuilderImpl extends InstrumentBuilder implements ExtendedLongCounterBuilder {
    public LongCounterBuilderImpl(MeterContext meterContext, String name, int kind) {
        super(meterContext, name, kind);
    }

    @Override
    public final G2.h_2 build() {
        // Each call passes a new InstrumentFactory(12); the cast throws ClassCastException if the
        // state builds another type.
        return (LongCounterImpl) super.state.buildInstrument(new factories.InstrumentFactory(12));
    }

    @Override
    public final CounterBase e() {
        return (LongCounterImpl) super.state.buildInstrument(new factories.InstrumentFactory(12));
    }
}
