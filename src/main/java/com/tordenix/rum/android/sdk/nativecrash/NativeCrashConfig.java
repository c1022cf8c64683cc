/*
 * Holds constant module settings for native crash capture: a disabled flag, a module id and a
 * distribution label.
 */
package com.tordenix.rum.android.sdk.nativecrash;

public final class NativeCrashConfig {
  public static final boolean ENABLED = false;
  public static final String MODULE_ID = "com.tordenix.rum.capture.nativecrash";
  public static final String DISTRIBUTE = "distribute";
}
