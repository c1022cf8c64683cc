/*
 * Fixed values for the config component: an off switch, a package name and a channel name.
 */
package com.tordenix.rum.android.sdk.config;

public final class ConfigConstants {
    public static final boolean enabled = false;

    public static final String configPackage = "com.tordenix.rum.config";

    public static final String channel = "distribute";
}
