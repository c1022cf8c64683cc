/*
 * Compile-time capture constants: ENABLED is false, plus a package name and a distribution channel
 * name.
 */
package com.tordenix.rum.android.sdk.custom;

public final class CaptureConstants {

    public static final boolean ENABLED = false;
    public static final String CAPTURE_PACKAGE = "com.tordenix.rum.capture.custom";
    public static final String DISTRIBUTION_CHANNEL = "distribute";

}
