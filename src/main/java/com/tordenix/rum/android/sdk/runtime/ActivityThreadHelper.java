/*
 * Finds the running process's Application without being handed a Context, by reflecting on
 * android.app.ActivityThread. The class is looked up once in a static initializer,
 * currentActivityThread() calls its static currentActivityThread method, and getApplication()
 * calls getApplication on that instance and caches the result in a static field. Both lookup
 * methods are static synchronized, so the cache is filled under the class lock. Reflective
 * failures are caught, and callers get null rather than an exception.
 */
package com.tordenix.rum.android.sdk.runtime;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Reflection helpers for {@code android.app.ActivityThread}.
 */
@SuppressLint("PrivateApi")
public final class ActivityThreadHelper {
    /**
     * Cache filled by getApplication; once it is non-null, it is returned with no further
     * reflection.
     */
    @SuppressLint("StaticFieldLeak")
    public static Application application = null;

    public static Class<?> activityThreadClass = null;

    static {
        try {
            // Runs once when the class initializes. If the lookup fails, the field stays null and
            // both lookup methods return null early.
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (Throwable ignore) {
        }
    }

    @SuppressLint("PrivateApi")
    public synchronized static Object currentActivityThread() {
        try {
            if (activityThreadClass == null) {
                return null;
            }
            final Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);

            Thread.currentThread().getId();
            Looper.getMainLooper().getThread().getId();
            return currentActivityThread.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the result in result[0] and wakes waiters on o. The caller must hold o's monitor, or
     * notify throws, and that exception is swallowed. If invoke fails, the slot keeps its old
     * value.
     */
    @SuppressWarnings("unused")
    public static void invokeQuietly(Object[] result, Method m, Object o) {
        try {
            result[0] = m.invoke(null);
        } catch (Throwable e) {
        } finally {
            try {
                o.notify();
            } catch (Throwable e) {
            }
        }
    }

    public synchronized static Application getApplication() {
        if (application != null) {
            return application;
        }

        if (activityThreadClass == null) {
            return null;
        }
        Object object = currentActivityThread();
        if (object == null) {
            return null;
        }

        try {
            final Method method = object.getClass().getMethod("getApplication");
            method.setAccessible(true);
            // A failed lookup, invoke or cast leaves the cached value unchanged, so a null result
            // lets the next call try again.
            application = (Application) method.invoke(object);
        } catch (Throwable ignore) {
        }

        return application;
    }
}
