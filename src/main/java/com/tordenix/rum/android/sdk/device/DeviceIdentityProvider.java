/*
 * Builds one process-wide provider on the first getInstance call. The device id is read from the
 * "rum_device" preferences or, if absent, created as a UUID with its hyphens removed (36
 * characters become 32 hex characters) and saved. The id is then wrapped, together with the
 * application context, in DeviceInfo and OsInfo. Later calls return the same instance, whatever
 * context they pass.
 */
package com.tordenix.rum.android.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;

import java.util.UUID;

/** Device and OS facts; the device id is generated once and kept in the app's preferences. */
public class DeviceIdentityProvider {
    private static DeviceIdentityProvider instance;
    private final DeviceInfo deviceInfo;
    private final OsInfo osInfo;

    private DeviceIdentityProvider(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rum_device", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device.id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // apply writes asynchronously while the id is used in memory at once; if the process
            // dies before the write lands, the next start makes a new id.
            prefs.edit().putString("device.id", deviceId).apply();
        }
        deviceInfo = new DeviceInfo(context, deviceId);
        osInfo = new OsInfo(context);
    }

    public static synchronized DeviceIdentityProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdentityProvider(context.getApplicationContext());
        }
        return instance;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }
}
