/*
 * Reads OS and runtime facts fresh on each call: Build constants, uptime, the default locale,
 * total RAM from ActivityManager, the size of the volume holding the app's files directory, and
 * the battery charge from the sticky battery broadcast. Only the context is stored.
 */
package com.tordenix.rum.android.sdk.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;

public class OsInfo {
    private final Context context;

    public OsInfo(Context context) {
        this.context = context;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getDescription() {
        return Build.DISPLAY;
    }

    public String getType() {
        return "Android";
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public Integer getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** Seconds since boot. */
    public Integer getUptime() {
        // elapsedRealtime counts deep sleep too, and the division truncates, so 12,345 ms gives
        // 12; the int cast overflows only after about 68 years.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    public String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /** 0: unknown. */
    public Integer getSignalStrength() {
        return 0;
    }

    public Long getMemoryLimit() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Total device RAM in bytes, not the app's share.
        return memoryInfo.totalMem;
    }

    public Long getDiskLimit() {
        // The size of the whole partition holding the files directory, not its free space.
        return context.getFilesDir().getTotalSpace();
    }

    /** Charge in percent, or null when unknown. */
    public Float getBattery() {
        // A null receiver registers nothing and only returns the last sticky battery intent, or
        // null if there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level 45 on scale 50 gives 90.0; a missing extra (-1) or a non-positive scale gives null
        // instead of dividing.
        return level < 0 || scale <= 0 ? null : level * 100f / scale;
    }
}
