package com.tordenix.rum.android.sdk.netstate;

/**
 * Compile-time constant: Java inlines it into callers, so changing it only takes effect once
 * dependent code is recompiled.
 */
public final class NetStateConfig {
  public static final boolean ENABLED = false;
  public static final String MODULE_ID = "com.tordenix.rum.capture.netstate";
  public static final String DISTRIBUTE = "distribute";
}
