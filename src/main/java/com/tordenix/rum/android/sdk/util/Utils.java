/*
 * Static helpers for the SDK: process and foreground checks through ActivityManager, package
 * metadata lookups, stream and asset reading, URL scheme parsing, id generation and clock
 * conversion. Many helpers catch failures and return null, an empty string or -1 instead of
 * throwing, while readAllBytes and copyStream let IOException through. Several read the
 * application from ApplicationHolder, so it must be set before they run.
 */
package com.tordenix.rum.android.sdk.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.ApplicationHolder;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.time.TimeSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utils {

    public static String TAG = "Utils";

    public static String getRequestKey(HttpURLConnection connection) {
        String method = connection.getRequestMethod();
        String url = connection.getURL().toString();
        String contentType = connection.getContentType();
        if (!TextUtils.isEmpty(contentType)) {
            return method + "_" + url + "_" + contentType + "_" + connection.getContentLength();
        }
        return method + "_" + url;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Gives 32 hex characters, a random UUID with its four dashes removed, while randomUuid keeps
     * the 36-character form.
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True only when the process whose name equals the package name reports IMPORTANCE_FOREGROUND.
     * A missing ActivityManager or an empty process list gives false.
     */
    public static boolean isAppForeground() {
        ActivityManager mActivityManager = (ActivityManager) ApplicationHolder.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

        if (mActivityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> mProcess = mActivityManager.getRunningAppProcesses();
        if (mProcess == null || mProcess.isEmpty()) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo mAppProcess : mProcess) {
            if (mAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    mAppProcess.processName.equals(ApplicationHolder.getApplication().getPackageName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMainProcess() {
        Context application = ApplicationHolder.getApplication();
        String currentProcess = Utils.getProcessName();
        String mainProcess = application.getPackageName();
        // False when the package name is empty, or when getProcessName returns null or any name
        // other than the package name.
        return !TextUtils.isEmpty(mainProcess) && TextUtils.equals(mainProcess, currentProcess);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads in BUFFER_SIZE chunks until end of stream. The input is closed in every case, and null
     * input or a read error gives null rather than a partial buffer.
     */
    public static ByteArrayOutputStream readToBuffer(InputStream is) {
        if (is == null) {
            return null;
        }

        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int len = -1;
            while ((len = is.read(buf, 0, BUFFER_SIZE)) != -1) {
                os.write(buf, 0, len);
            }

            return os;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Unlike streamToBytes, this leaves the input open and lets IOException reach the caller;
     * closing a ByteArrayOutputStream has no effect.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copyStream(inputStream, buffer);
        buffer.close();
        return buffer.toByteArray();
    }

    public static Uri parseUri(String uriStr) throws URISyntaxException, MalformedURLException {
        return Uri.parse(uriStr);
    }

    /**
     * Null input gives null; otherwise the stream yields the string's UTF-8 bytes.
     */
    public static InputStream toInputStream(String str) {
        if (str == null) {
            return null;
        }

        try {
            return new ByteArrayInputStream(str.getBytes("utf-8"));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is closed or flushed.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int n = inputStream.read(buffer);
            if (n == -1) {
                return;
            }
            outputStream.write(buffer, 0, n);
        }
    }

    /**
     * Returns an empty string when the package is not found; otherwise returns whatever
     * versionName holds, which may be null.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "getAppVersion failed, err: %s", e.getMessage());
        }
        return appVersion;
    }

    /**
     * 获取assets/ 目录下的文件字符串
     */
    public static String readAssetAsString(Context ctx, String filename) {
        // Returns null when the asset opened but could not be read, an empty string when opening
        // failed, and otherwise the content decoded as UTF-8; streamToBytes closes the asset
        // stream.
        InputStream is;
        byte[] buf;
        String result = null;
        try {
            is = ctx.getApplicationContext().getAssets().open(filename);
            buf = streamToBytes(is);
            if (buf == null) {
                return null;
            }
            result = new String(buf, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    public static String getProcessName() {
        // From API 28 the platform answers directly. Below that, the current pid is matched
        // against the running processes, and null is returned when no entry matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // >= 28
            return Application.getProcessName();
        }

        Context context = ApplicationHolder.getApplication();
        int pid = Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mProcess = mActivityManager.getRunningAppProcesses();
        if (mProcess == null || mProcess.isEmpty()) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo mAppProcess : mProcess) {
            if (pid == mAppProcess.pid) {
                return mAppProcess.processName;
            }
        }
        return null;
    }

    public static byte[] streamToBytes(InputStream is) {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream buffer = readToBuffer(is);
        return buffer == null ? null : buffer.toByteArray();
    }

    /**
     * A null or empty charset means UTF-8. Any failure, such as a stream that could not be read or
     * an unknown charset name, yields null.
     */
    public static String readString(InputStream fileInputStream, String charset) {
        try {
            return new String(Utils.streamToBytes(fileInputStream), TextUtils.isEmpty(charset) ? "utf-8" : charset);
        } catch (Throwable e) {

        }
        return null;
    }

    public static String getScheme(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "";
        }

        try {
            URL url = new URL(rawUrl);
            return url.getProtocol();
        } catch (MalformedURLException e) {
            Logger.warning(TAG, "getSchemeFromUrl failed, err: %s", e.getMessage());
            return "";
        }
    }

    /**
     * 获取应用程序的名称
     */
    public static String getAppName(Context context) {
        // Returns an empty string if the package lookup fails; otherwise returns the label
        // converted to a string.
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "getAppName failed, err: %s", e.getMessage());
            return "";
        }
        return String.valueOf(packageManager.getApplicationLabel(applicationInfo));
    }

    public static long getAppStartTimeNanos() {
        // Both clocks count milliseconds since boot, so their difference is the process's age.
        // With 10,000 now and 7,500 at start, 2,500 ms becomes 2,500,000,000 ns, which is
        // subtracted from TimeSource's current nanos.
        long startupInterval = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return TimeSource.monotonicNanos() - TimeUnit.MILLISECONDS.toNanos(startupInterval);
    }

    public static long nanosToMillis(Long start) {
        // Null or negative input gives -1. Integer division truncates, so 2,999,999 ns gives 2 ms.
        if (start == null || start < 0) {
            return -1L;
        }

        return start / 1000 / 1000;
    }

    public static final int BUFFER_SIZE = 8192;
}
