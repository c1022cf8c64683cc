/*
 * Resolves the current process's name and caches it in a static field. On Android 9+ it first
 * tries Application.getProcessName, then the /proc cmdline file for this pid, then the
 * ActivityManager list of running processes matched by pid. The first non-empty answer is cached
 * and returned. If every source gives null or empty, the cache stays unset and the next call tries
 * all sources again. isMainProcess compares that name, ignoring case, with the package name, which
 * is the default process name on Android.
 */
package com.tordenix.rum.android.sdk.runtime;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public final class ProcessNameUtils {

    public static String cachedProcessName;

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        String processName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android 9+
            processName = getProcessNameApi28();
            if (!TextUtils.isEmpty(processName)) {
                cachedProcessName = processName;
                return cachedProcessName;
            }
        }

        processName = readProcessNameFromProc();
        if (!TextUtils.isEmpty(processName)) {
            cachedProcessName = processName;
            return cachedProcessName;
        }

        processName = getProcessNameFromActivityManager(context);
        if (!TextUtils.isEmpty(processName)) {
            cachedProcessName = processName;
            return cachedProcessName;
        }

        // Reached only when every source gave nothing; returns the still-unset cache, which is
        // null or empty.
        return cachedProcessName;
    }

    public static String readProcessNameFromProc() {
        FileInputStream fis = null;
        String procName = null;
        String fileName = "/proc/" + android.os.Process.myPid() + "/cmdline";
        byte[] buffer = new byte[1024];
        int count = 0;
        try {
            fis = new FileInputStream(fileName);
            // A single read of at most 1024 bytes. If the open fails, count stays 0, and an
            // end-of-file result of -1 also fails the check below, so null is returned.
            count = fis.read(buffer);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (count > 0) {
            // trim() strips the trailing NUL padding because String.trim removes every character
            // at or below U+0020.
            procName = new String(buffer, 0, count).trim();
        }
        return procName;
    }

    public static boolean isMainProcess(Context context) {
        return isProcessNamed(context, context.getPackageName());
    }

    public static boolean isProcessNamed(Context context, String processName) {
        String currentProcessName = getProcessName(context);
        // A null name to match gives false, and so does a null current name, since
        // equalsIgnoreCase(null) is false.
        return processName != null && processName.equalsIgnoreCase(currentProcessName);
    }

    public static String getProcessNameApi28() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    public static String getProcessNameFromActivityManager(Context context) {
        if (context == null) {
            return null;
        }

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : procs) {
            // The first entry with this pid wins; null entries are skipped.
            if (procInfo != null && procInfo.pid == pid) {
                return procInfo.processName;
            }
        }

        return null;
    }
}
