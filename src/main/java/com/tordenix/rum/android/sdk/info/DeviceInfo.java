/*
 * Reads the device facts fresh on each call from android.os.Build and the context's display
 * metrics; only the caller-supplied device id is stored.
 */
package com.tordenix.rum.android.sdk.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfo {
    private final Context context;
    private final String deviceId;

    public DeviceInfo(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getName() {
        return Build.DEVICE;
    }

    public String getArch() {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; an empty array
        // gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** "width*height" in pixels. */
    public String getScreenResolution() {
        // These are the current metrics, so the value follows rotation; for example, the same
        // screen can report 1080*2340 in one orientation and 2340*1080 in the other.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
