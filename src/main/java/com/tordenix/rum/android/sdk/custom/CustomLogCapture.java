/*
 * Custom log capture service keyed "customlog" whose only state is a static Boolean: install sets
 * it true and uninstall sets it false under the lock, and the ReportConfig argument is unused.
 */
package com.tordenix.rum.android.sdk.custom;

import com.tordenix.rum.android.sdk.common.Options;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;

import com.tordenix.rum.android.sdk.model.ReportConfig;

import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * @Description: 自定义 log 上报插件
 */
public class CustomLogCapture extends BaseCaptureService {
    public static final String TAG = "CustomLogCapture";
    /**
     * Static and shared by all instances; true from class load until uninstall, and getEnabled
     * reads it without the lock.
     */
    public static Boolean enabled = true;
    public final ReentrantLock lock = new ReentrantLock();

    @Override
    public String getKey() {
        return "customlog";
    }

    @Override
    public String getServiceName() {
        return "customlog";
    }

    public CustomLogCapture(Options options, OtelManager manager) {
        super(options, manager);
    }

    public static CustomLogCapture create(Options options, OtelManager manager) {
        return new CustomLogCapture(options, manager);
    }

    public static Boolean getEnabled() {
        return enabled;
    }

    /**
     * Only clears the flag; nothing else is torn down here.
     */
    @Override
    public void uninstall(ReportConfig config) {
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();

        }
    }

    @Override
    public void install(ReportConfig config) {
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
    }
}
