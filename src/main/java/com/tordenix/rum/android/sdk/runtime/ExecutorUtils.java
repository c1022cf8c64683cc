/*
 * Shares one cached thread pool across callers; threads are created on demand and reused when
 * idle.
 */
package com.tordenix.rum.android.sdk.runtime;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtils {

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
