/*
 * Runs tasks on the Android main thread by posting them to a Handler on the main Looper; execute
 * returns at once, and a null task is ignored.
 */
package com.tordenix.rum.android.sdk.webview2;

import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.bridge.TaskExecutor;

public class MainThreadExecutor implements TaskExecutor {
    public final Handler mainHandler;

    public MainThreadExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable task) {
        if (task != null) {
            mainHandler.post(task);
        }
    }
}
