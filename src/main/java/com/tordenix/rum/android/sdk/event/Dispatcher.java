package com.tordenix.rum.android.sdk.event;

import envelope.Envelope;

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
    void dispatch(Envelope eventProvider, String method, Object payload);
}
