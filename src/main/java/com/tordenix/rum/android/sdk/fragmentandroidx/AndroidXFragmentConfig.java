/*
 * Fixed constants for the AndroidX fragment package: a package string, a channel name and a
 * disabled debug flag.
 */
package com.tordenix.rum.android.sdk.fragmentandroidx;

/**
 * kv常量统一管理
 */
public final class AndroidXFragmentConfig {
    public static final String FRAGMENT_PACKAGE = "com.tordenix.rum.capture.fragment.androidx";
    public static final String DISTRIBUTION_CHANNEL = "distribute";
    public static final boolean DEBUG = false;
}
