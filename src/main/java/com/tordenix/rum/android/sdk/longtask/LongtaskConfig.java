/*
 * Holds constant module settings for long-task capture: a disabled flag, a module id and a
 * distribution label.
 */
package com.tordenix.rum.android.sdk.longtask;

public final class LongtaskConfig {
  public static final boolean ENABLED = false;
  public static final String MODULE_ID = "com.tordenix.rum.capture.longtask";
  public static final String DISTRIBUTE = "distribute";
}
