/*
 * Runs a given Runnable; the thread and timing are left to implementations.
 */
package com.tordenix.rum.android.sdk.bridge;

public interface TaskExecutor {
    void execute(Runnable runnable);
}
