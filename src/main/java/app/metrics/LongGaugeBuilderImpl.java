/*
 * Long-valued gauge builder given its meter context, name, description, unit and advice all up
 * front, as DoubleGaugeBuilderImpl does when it converts.
 */
package app.metrics;

import io.opentelemetry.api.incubator.metrics.ExtendedLongGaugeBuilder;

public final class LongGaugeBuilderImpl extends InstrumentBuilder implements ExtendedLongGaugeBuilder {
    public LongGaugeBuilderImpl(MeterContext meterContext, String name, String description, String unit, androidx.preference.c_2 advice) {
        super(meterContext, name, description, unit, advice);
    }
}
