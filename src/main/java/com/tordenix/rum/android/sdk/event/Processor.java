package com.tordenix.rum.android.sdk.event;

import java.util.Map;

/**
 * 定义处理事件的接口。
 */
public interface Processor {

    /**
     * 处理事件并返回结果。
     *
     * @param data  事件数据
     * @param view  页面信息
     * @return 事件处理结果
     */
    Outcome process(Map<String, Object> data, Map<String, String> view);
}
