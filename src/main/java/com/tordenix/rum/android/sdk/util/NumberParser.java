/*
 * Parses int text, returning a caller's fallback instead of throwing.
 */
package com.tordenix.rum.android.sdk.util;

public class NumberParser {

    /** The fallback for null or text that is no int. */
    public static int parseInt(String text, int fallback) {
        try {
            // Null and "12a" both throw NumberFormatException here, so both give the fallback.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
