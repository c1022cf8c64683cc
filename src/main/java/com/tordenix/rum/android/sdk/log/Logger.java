/*
 * A static logging front end over android.util.Log. Each level method compares its level's ordinal
 * with the shared threshold and passes print the message together with the verdict; print then
 * picks the matching Log call. The varargs overloads format first and then do the same, and with
 * no arguments they fall back to the plain overload. The threshold is a plain static field read on
 * every call, with no locking.
 */
package com.tordenix.rum.android.sdk.log;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

/**
 * All output uses one Android tag, with the module in brackets. For example, module "X" and
 * message "m" log as "[X] m".
 */
public class Logger {
    /**
     * Every line goes out under this single tag, so filtering logcat by it shows all output from
     * this class.
     */
    public static final String tag = "AlibabaCloudRUM";

    /**
     * A message prints only when its level's ordinal is not below this one's. The declaration
     * order of LoggerLevelEnum therefore sets severity.
     */
    public static LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;

    /**
     * A null level makes the next log call throw NullPointerException.
     */
    public static void setLevel(LoggerLevelEnum newLevel) {
        // Nothing checks the value, and the public field can also be assigned without this method.
        level = newLevel;
    }

    public static void error(String module, String message){
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR;
        // For example, a threshold ordinal of 2 and a level ordinal of 4 give 2 <= 4, so the
        // message prints; with the two swapped it is dropped.
        print(module, message,tempLevel,level.ordinal() <= tempLevel.ordinal());
    }

    public static void info(String module, String message){
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;
        print(module, message,tempLevel,level.ordinal() <= tempLevel.ordinal());
    }

    public static void verbose(String module, String message){
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE;
        print(module, message,tempLevel,level.ordinal() <= tempLevel.ordinal());
    }

    public static void warning(String module, String message){
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING;
        print(module, message,tempLevel,level.ordinal() <= tempLevel.ordinal());
    }

    public static void debug(String module, String message){
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG;
        print(module, message,tempLevel,level.ordinal() <= tempLevel.ordinal());
    }

    /**
     * Null or empty args skip String.format, so a '%' in a plain message is printed as is. With
     * args, formatting runs even when the level filters the message out, and a pattern that
     * doesn't match the args throws.
     */
    public static void error(String module, String format, Object... args){
        // args is null only when a caller passes a null array explicitly, for example error(m, f,
        // (Object[]) null).
        if(args == null || args.length == 0){
            // The two String arguments make this call resolve to the non-varargs overload, so it
            // does not recurse into this method.
            error(module, format);
            return;
        }
        // String.format uses the default locale, so a pattern like %.1f can print 1.5 as 1,5 on
        // some devices.
        String message = String.format(format, args);
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR;
        print(module, message, tempLevel, level.ordinal() <= tempLevel.ordinal());
    }

    public static void info(String module, String format, Object... args){
        if(args == null || args.length == 0){
            info(module, format);
            return;
        }
        String message = String.format(format, args);
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;
        print(module, message, tempLevel, level.ordinal() <= tempLevel.ordinal());
    }

    public static void verbose(String module, String format, Object... args){
        if(args == null || args.length == 0){
            verbose(module, format);
            return;
        }
        String message = String.format(format, args);
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE;
        print(module, message, tempLevel, level.ordinal() <= tempLevel.ordinal());
    }

    public static void warning(String module, String format, Object... args){
        if(args == null || args.length == 0){
            warning(module, format);
            return;
        }
        String message = String.format(format, args);
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING;
        print(module, message, tempLevel, level.ordinal() <= tempLevel.ordinal());
    }

    public static void debug(String module, String format, Object... args){
        if(args == null || args.length == 0){
            debug(module, format);
            return;
        }
        String message = String.format(format, args);
        LoggerLevelEnum tempLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG;
        print(module, message, tempLevel, level.ordinal() <= tempLevel.ordinal());
    }

    /**
     * The level parameter shadows the static threshold; the filtering was already decided by the
     * caller through shouldPrint.
     */
    public static void print(String module, String msg, LoggerLevelEnum level, boolean shouldPrint) {
        // Returning here keeps filtered messages away from Log and skips building the prefixed
        // string.
        if (!shouldPrint) {
            return;
        }
        // A switch on an enum calls ordinal on it, so a null level passed straight to print with
        // shouldPrint true throws NullPointerException.
        switch (level) {
            case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                Log.v(tag, "[" + module + "] " + msg);
                return;
            case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                Log.d(tag, "[" + module + "] " + msg);
                return;
            case ALIBABACLOUD_RUM_LEVEL_INFO:
                Log.i(tag, "[" + module + "] " + msg);
                return;
            case ALIBABACLOUD_RUM_LEVEL_WARNING:
                Log.w(tag, "[" + module + "] " + msg);
                return;
            case ALIBABACLOUD_RUM_LEVEL_ERROR:
                Log.e(tag, "[" + module + "] " + msg);
                return;
            case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                // ASSERT is written through Log.println with priority Log.ASSERT.
                Log.println(Log.ASSERT, tag, "[" + module + "] " + msg);
                return;
            default:
                // An unhandled level prints a fixed error and drops the message.
                Log.e(tag, "Log level not support!");
                return;
        }
    }
}
