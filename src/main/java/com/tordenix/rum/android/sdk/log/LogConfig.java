/*
 * Holds fixed logging settings: an on/off switch, a logger package and a channel name.
 */
package com.tordenix.rum.android.sdk.log;

public final class LogConfig {
    public static final boolean enabled = false;
    public static final String loggerPackage = "com.tordenix.rum.logger";
    public static final String channel = "distribute";
}
