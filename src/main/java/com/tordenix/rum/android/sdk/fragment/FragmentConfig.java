/*
 * Fixed constants for the fragment package: a package string, a channel name and a disabled debug
 * flag.
 */
package com.tordenix.rum.android.sdk.fragment;

/**
 * kv常量统一管理
 */
public final class FragmentConfig {
    public static final String FRAGMENT_PACKAGE = "com.tordenix.rum.capture.fragment";
    public static final String DISTRIBUTION_CHANNEL = "distribute";
    public static final boolean DEBUG = false;
}
