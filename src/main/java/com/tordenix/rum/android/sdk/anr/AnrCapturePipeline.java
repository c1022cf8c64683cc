package com.tordenix.rum.android.sdk.anr;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.json.JsonUtil;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;

/**
 * ANR 捕获管道，用于处理应用无响应事件
 * 继承自 CapturePipeline，专用于处理 AnrInfo 类型的数据
 */
public class AnrCapturePipeline extends CapturePipeline<AnrInfo> {
    /** 日志标签 */
    public static final String TAG = "CaptureANRPipeline";

    /**
     * 构造 ANR 捕获管道
     *
     * @param clientConfig SDK 客户端配置信息
     * @param tracerProvider 遥测管理器
     */
    public AnrCapturePipeline(Options clientConfig, OtelManager tracerProvider) {
        super(clientConfig, tracerProvider);
    }

    /**
     * 处理 ANR 告警信息，并保存到本地
     *
     * @param data 包含 ANR 详细信息的 AnrInfo 对象
     */
    @Override
    public void complete(AnrInfo data) {
        // Replaces the base bookkeeping: items is not touched and no IDLE state is sent from here.
        try {
            Logger.debug(TAG, "ANR detected: " + data.toString());
            save(data);
        } catch (Throwable t) {
            // Throwable is caught so a serialization or storage failure is logged instead of
            // escaping the ANR path.
            Logger.error(TAG, "ANR exception", t);
        }
    }

    public final void save(AnrInfo anr){
        // The file name is the app key plus "_rum", private to the app.
        SharedPreferences sharedPreferences = this.context.getContext().getSharedPreferences(this.context.getAppKey()+"_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String anrInfo = JsonUtil.toJson(anr);
            // There is one fixed key, so each save overwrites the previous ANR and only the latest
            // is kept.
            editor.putString("localAnr", anrInfo);
            // commit writes synchronously, so the record is on disk before save returns.
            editor.commit();
        } else {
            Logger.error(TAG, "save local anr failed");
        }
    }
}
