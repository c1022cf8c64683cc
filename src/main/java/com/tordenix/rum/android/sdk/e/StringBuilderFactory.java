/*
 * Wraps the StringBuilder(String) constructor, so a null argument throws NullPointerException.
 */
package com.tordenix.rum.android.sdk.e;

/** 字符串构建器工厂 */
public final class StringBuilderFactory {

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder(str);
    }
}
