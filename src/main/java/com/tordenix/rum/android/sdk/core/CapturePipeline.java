/*
 * Keeps a set of pending items and tells registered listeners when that set goes from empty to
 * non-empty (PROCESSING) or from non-empty to empty (IDLE). A separate running flag is flipped by
 * start and stop and never consulted by add or complete. BaseCaptureService registers itself as a
 * listener and reacts to IDLE by uninstalling. ANR capture overrides complete to save the data
 * instead.
 */
package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 数据捕获管道的基础实现类
 * 提供通用的数据缓存、监听器管理和状态管理功能
 *
 * @param <T> 数据类型
 */
public class CapturePipeline<T> implements ICapturePipeline<T> {

    /** SDK 配置信息 */
    public final Options context;

    /** 遥测管理器 */
    public final OtelManager settings;

    /** 存储待处理的数据项 */
    public final List<T> items;

    /** 管道状态变化监听器列表 */
    public final List<ICapturePipeline.StateListener> listeners;

    /** 管道运行状态标记 */
    public final AtomicBoolean running;

    /**
     * 构造数据捕获管道
     *
     * @param clientConfig SDK 配置信息
     * @param tracerProvider 遥测管理器
     */
    public CapturePipeline(Options clientConfig, OtelManager tracerProvider) {
        this.context = clientConfig;
        this.settings = tracerProvider;
        // Copy-on-write lists let notifyStateChanged iterate a snapshot, so a listener may add or
        // remove listeners during a callback without a ConcurrentModificationException.
        this.items = new CopyOnWriteArrayList<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.running = new AtomicBoolean();
    }

    /**
     * 停止数据捕获管道
     */
    @Override
    public void stop() {
        // Only clears the flag; queued items stay and no state change is sent, so callers such as
        // BaseCaptureService check hasItems themselves.
        this.running.set(false);
    }

    /**
     * 检查管道是否处于运行状态
     *
     * @return 运行状态标记
     */
    @Override
    public boolean isRunning() {
        return this.running.get();
    }

    /**
     * 检查管道中是否有待处理的数据项
     *
     * @return 是否有数据项存在
     */
    @Override
    public boolean hasItems() {
        return !this.items.isEmpty();
    }

    /**
     * 将数据项添加到处理队列
     * 如果管道从空闲状态转为处理状态，则通知所有监听器
     *
     * @param item 待处理的数据项
     */
    @Override
    public void add(T item) {
        // Membership uses equals, so adding an equal item twice is ignored and sends no event.
        if (!this.items.contains(item)) {
            this.items.add(item);
            // 当队列从空转为非空时，通知监听器状态变为处理中
            if (this.items.size() == 1) {
                this.notifyStateChanged(PipelineState.PROCESSING);
            }
        }
    }

    /**
     * 从处理队列中移除数据项
     * 如果队列变为空，则通知所有监听器状态变为空闲
     *
     * @param item 待移除的数据项
     */
    @Override
    public void complete(T item) {
        // Completing an item that is not queued does nothing and sends no IDLE.
        if (this.items.contains(item)) {
            this.items.remove(item);
            // 当队列变为空时，通知监听器状态变为空闲
            if (this.items.isEmpty()) {
                this.notifyStateChanged(PipelineState.IDLE);
            }
        }
    }



    /**
     * 添加监听器以接收管道状态变化通知
     *
     * @param listener 监听器回调函数
     */
    @Override
    public void addListener(ICapturePipeline.StateListener listener) {
        this.listeners.add(listener);
    }

    /**
     * 移除状态变化监听器
     *
     * @param listener 监听器回调函数
     */
    @Override
    public void removeListener(ICapturePipeline.StateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * 通知所有监听器管道状态变化
     *
     * @param state 当前管道状态
     */
    @Override
    public void notifyStateChanged(PipelineState state) {
        // Listeners run synchronously on the caller's thread, in the order they were added.
        for (ICapturePipeline.StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * 启动数据捕获管道
     */
    @Override
    public void start() {
        this.running.set(true);
    }

    @Override
    public void onRequest(ReportConfig config) {
        // 默认不处理
    }
    @Override
    public void onResponse(ResponseData response) {
        // 默认不处理
    }
}
