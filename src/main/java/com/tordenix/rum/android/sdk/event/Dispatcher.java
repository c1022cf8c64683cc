package com.tordenix.rum.android.sdk.event;

import io.opentelemetry.api.trace.Span;

/**
 * 定义事件分发行为的接口。
 */
public interface Dispatcher {

    /**
     * 分发事件。
     *
     * @param eventProvider 事件封装
     * @param method        事件用途
     * @param payload       事件参数
     */
    void dispatch(Span eventProvider, String method, Object payload);
}
