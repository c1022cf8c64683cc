package com.tordenix.rum.android.sdk.core;

/**
 * 定义可执行任务的接口。
 */
public interface Task {

    /**
     * 执行任务。
     */
    void run();
}
