package com.tordenix.rum.android.sdk.event;

import io.opentelemetry.api.trace.Span;

/**
 * 定义事件分发行为的接口。
 */
public interface Dispatcher {

    /**
     * 分发事件。
     *
     * @param span  事件所在的 span
     * @param key   属性名
     * @param value 属性值
     */
    void dispatch(Span span, String key, Object value);
}
