package com.tordenix.rum.android.sdk.exporter;

import java.util.Collection;

/**
 * Does nothing, and every method returns null instead of a result.
 */
public class NoopSpanExporter implements B3.h_2 {

    @Override
    public l3.b_2 export(Collection<A3.g_2> spans) {
        return null;
    }

    public l3.b_2 flush() {
        return null;
    }

    @Override
    public l3.b_2 shutdown() {
        return null;
    }
}
