package com.tordenix.rum.android.sdk.fragment2;

/**
 * Compile-time switch and identifiers for the fragment capture module.
 */
public final class FragmentConstants {
    public static final boolean enabled = false;

    public static final String capturePackage = "com.tordenix.rum.capture.fragment.support";

    public static final String channel = "distribute";
}
