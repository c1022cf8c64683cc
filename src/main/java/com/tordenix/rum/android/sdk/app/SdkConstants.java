/*
 * Holds build-wide constants: the flavor label, a debug switch and the view-capture package name.
 */
package com.tordenix.rum.android.sdk.app;

public final class SdkConstants {
    /**
     * rum sdk 的 flavor 标识
     */
    public static final String FLAVOR = "distribute";

    public static final boolean DEBUG = false;
    public static final String VIEW_CAPTURE_PACKAGE = "com.tordenix.rum.capture.view";
}
