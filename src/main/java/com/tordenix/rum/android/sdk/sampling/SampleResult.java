/*
 * Mutable sampling decision. The defaults are not sampled and an empty trace type, which is what
 * callers get when no rule applies.
 */
package com.tordenix.rum.android.sdk.sampling;

public class SampleResult {
    public boolean sampled;
    public String traceType;

    public SampleResult() {
        this.sampled = false;
        this.traceType = "";
    }
}
