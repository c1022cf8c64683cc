/*
 * Holds the process's Application in a static field that callers can set directly or let
 * getApplication find on first use, by calling the framework's ActivityThread through reflection.
 * The lookup runs under the class lock with a second null check, and the field is volatile, so
 * concurrent first calls share one successful lookup. A failed lookup returns null, and the next
 * call tries again.
 */
package com.tordenix.rum.android.sdk.common;

import android.app.Application;

import com.tordenix.rum.android.sdk.time.TimeSource;

import java.lang.reflect.Method;

public class ApplicationHolder {
    public static volatile Application application;

    /**
     * Read once, when the class is first initialized, and not when the app process starts.
     */
    public static long startTime = TimeSource.monotonicNanos();

    public static Application getApplication() {
        if (application == null) {
            // 双重锁
            synchronized (ApplicationHolder.class) {
                if (application == null) {
                    application = findApplication();
                }
            }
        }
        return application;
    }

    public static Application findApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThread.getMethod("currentActivityThread");
            if (currentApplicationMethod == null) {
                return null;
            }
            currentApplicationMethod.setAccessible(true);
            Object act = currentApplicationMethod.invoke(null);
            Method applicationMethod = act.getClass().getMethod("getApplication");
            if (applicationMethod == null) {
                return null;
            }
            return (Application) applicationMethod.invoke(act);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }
}
