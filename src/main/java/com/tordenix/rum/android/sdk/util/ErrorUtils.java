/*
 * Renders a Throwable as text: its toString for the name and message, and its full printed stack
 * trace for the stack.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

    /** "class: message", used as an error's name and message. */
    public static String messageOf(Throwable throwable) {
        return String.valueOf(throwable);
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
