/*
 * Holds build flags and identifiers as compile-time constants. debugMode and logEnabled are both
 * false, and each class that reads a field gets its value copied in when it is compiled.
 */
package com.tordenix.rum.android.sdk.common;

public final class BuildInfo {
    public static final boolean debugMode = false;
    public static final boolean logEnabled = false;
    public static final String androidPackage = "com.tordenix.rum.android";
    public static final String version = "0.1.0-2025011401";
    public static final String snapshotVersion = "0.0.0.99-SNAPSHOT";
    public static final String corePackage = "com.tordenix.rum.core";
    public static final String distribution = "distribute";
    public static final String buildTime = "2025-11-04 15:37:15";
}
