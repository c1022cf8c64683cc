package com.tordenix.rum.android.sdk.event;

import io.opentelemetry.api.trace.Span;

/**
 * 描述可以保存和加载事件数据的实体。
 */
public interface Store {

    /**
     * 保存事件数据。
     *
     * @param span 事件 span
     */
    void save(Span span);

    /**
     * 加载事件数据。
     *
     * @param eventName 事件名称
     * @return 事件数据
     */
    Span load(String eventName);
}
