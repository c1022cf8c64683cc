/*
 * Long counter whose only addition is the ExtendedLongCounter interface; all behavior comes from
 * CounterBase with the given descriptor and storage.
 */
package app.metrics;

import instruments.InstrumentInfo;
import io.opentelemetry.api.incubator.metrics.ExtendedLongCounter;

public final class LongCounterImpl extends CounterBase implements ExtendedLongCounter {
    public LongCounterImpl(InstrumentInfo descriptor, InstrumentState storage) {
        super(descriptor, storage);
    }
}
