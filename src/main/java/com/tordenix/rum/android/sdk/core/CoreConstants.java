package com.tordenix.rum.android.sdk.core;

/**
 * 核心捕获模块的构建常量
 */
public final class CoreConstants {

    /** 是否为调试构建 */
    public static final boolean DEBUG_ENABLED = false;

    /** 库包名 */
    public static final String CAPTURE_NAME = "com.tordenix.rum.capture.core";

    /** 构建类型 */
    public static final String DISTRIBUTE_MODE = "distribute";
}
