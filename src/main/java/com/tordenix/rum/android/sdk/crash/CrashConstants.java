/*
 * Fixed values for the crash component: an off switch, a package name and a channel name.
 */
package com.tordenix.rum.android.sdk.crash;

public final class CrashConstants {
    public static final boolean enabled = false;

    public static final String crashPackage = "com.tordenix.rum.capture.javacrash";

    public static final String channel = "distribute";
}
