/*
 * Compile-time constants: a package name string, a mode string and a debug switch fixed to false.
 */
package com.tordenix.rum.android.sdk.sampling;

public final class Constants {

    public static final String RESOURCE_CAPTURE_PACKAGE = "com.tordenix.rum.capture.resource";

    public static final String DISTRIBUTE_MODE = "distribute";

    public static final boolean DEBUG = false;
}
