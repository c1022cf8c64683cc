/*
 * Constant settings for the telemetry code: a package name, a channel label and a debug switch.
 */
package com.tordenix.rum.android.sdk.otel;

public final class OtelConfig {

    public static final String OTEL_PACKAGE = "com.tordenix.rum.otel";

    public static final String DISTRIBUTE_CHANNEL = "distribute";

    // debug switch
    public static final boolean ENABLE_DEBUG = false;

}
