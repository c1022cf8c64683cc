/*
 * Constants: a channel name, an activity tag string and a debug flag fixed to false.
 */
package com.tordenix.rum.android.sdk.e;

public final class CaptureConstants {
    public static final String channel = "distribute";
    public static final String activityTag = "com.tordenix.rum.capture.activity";
    public static final boolean debug = false;
}
