/*
 * Constants: a channel name, a session prefix string and a debug flag fixed to false.
 */
package com.tordenix.rum.android.sdk.e1;

public final class SessionConstants {
    public static final String channel = "distribute";
    public static final String sessionPrefix = "com.tordenix.rum.session";
    public static final boolean debug = false;
}
