/*
 * Holds one process-wide Context, set explicitly or filled on first read from the Application that
 * ActivityThreadHelper finds by reflection. It also checks whether a Context's package holds the
 * INTERNET permission.
 */
package com.tordenix.rum.android.sdk.runtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppContextHolder {

    @SuppressLint("StaticFieldLeak")
    public static Context appContext = null;

    public static Context getAppContext() {
        if (appContext == null) {
            appContext = ActivityThreadHelper.getApplication();
        }
        return appContext;
    }

    public static void setAppContext(Context context) {
        // Stores the application context, not the one passed in. Null clears it, so the next
        // getAppContext falls back to reflection.
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    public static boolean hasInternetPermission(Context context) {
        if (context == null) {
            return false;
        }
        int res = context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName());
        return res == PackageManager.PERMISSION_GRANTED;
    }
}
