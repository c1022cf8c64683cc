/*
 * Custom event capture service keyed "customevent" that keeps a static on/off flag: install sets
 * it true and uninstall sets it false, each under the instance lock and bracketed by verbose start
 * and end log lines. The ReportConfig argument is not used, and the flag is true until the first
 * uninstall.
 */
package com.tordenix.rum.android.sdk.custom;

import com.tordenix.rum.android.sdk.common.Options;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;

import com.tordenix.rum.android.sdk.model.ReportConfig;

import com.tordenix.rum.android.sdk.otel.OtelManager;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.concurrent.locks.ReentrantLock;

public class CustomEventCapture extends BaseCaptureService {

    public static final String TAG = "CustomEventCapture";

    /**
     * Shared by all instances and read by getEnabled without locking; true from class load.
     */
    public static Boolean enabled = true;

    public final ReentrantLock lock = new ReentrantLock();

    @Override
    public String getKey() {
        return "customevent";
    }

    @Override
    public String getServiceName() {
        return "customevent";
    }

    public CustomEventCapture(Options options, OtelManager manager) {
        super(options, manager);
    }

    public static CustomEventCapture create(Options options, OtelManager manager) {
        return new CustomEventCapture(options, manager);
    }

    public static Boolean getEnabled(){
        return enabled;
    }

    @Override
    public void uninstall(ReportConfig config) {
        // Logged before the lock is taken and again after it is released.
        Logger.verbose(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();

        }
        Logger.verbose(TAG, "end uninstall");
    }

    @Override
    public void install(ReportConfig config) {
        Logger.verbose(TAG, "start install");
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
        Logger.verbose(TAG, "end install");
    }

}
