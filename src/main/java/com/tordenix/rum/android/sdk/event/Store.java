package com.tordenix.rum.android.sdk.event;

import io.opentelemetry.api.trace.Span;

/**
 * 描述可以保存和加载事件数据的实体。
 */
public interface Store {

    /**
     * 保存事件数据。
     *
     * @param eventData 事件数据
     */
    void save(Span eventData);

    /**
     * 加载事件数据。
     *
     * @param storageName 存储名称
     * @return 事件数据
     */
    Span load(String storageName);
}
