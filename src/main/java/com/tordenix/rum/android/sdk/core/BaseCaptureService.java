package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.capture2.CaptureService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.model.ResponseListener;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.CaptureState;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * reconfigure moves UNINSTALLED to INSTALLED and starts the pipeline. start stops it and moves
 * back to UNINSTALLED.
 */
public abstract class BaseCaptureService implements CaptureService, ICapturePipeline.StateListener {

    /** 日志标签 */
    public static final String TAG = "BaseCaptureService";

    /** SDK 配置信息 */
    public final Options context;

    /** 遥测管理器 */
    public final OtelManager settings;

    /** 服务状态 */
    public CaptureState state;

    /** 数据捕获管道 */
    public ICapturePipeline<?> pipeline;

    /**
     * 构造基础数据捕获服务
     *
     * @param clientConfig SDK 配置信息
     * @param tracerProvider 遥测管理器
     */
    public BaseCaptureService(Options clientConfig, OtelManager tracerProvider) {
        // The default is a plain CapturePipeline, with this service registered as its listener.
        this(clientConfig, tracerProvider, new CapturePipeline<>(clientConfig, tracerProvider));
    }

    /**
     * 构造指定管道的基础数据捕获服务
     *
     * @param clientConfig SDK 配置信息
     * @param tracerProvider 遥测管理器
     * @param pipeline 自定义数据捕获管道
     */
    public BaseCaptureService(Options clientConfig, OtelManager tracerProvider, ICapturePipeline<?> pipeline) {
        this.context = clientConfig;
        this.settings = tracerProvider;
        this.state = CaptureState.UNINSTALLED;
        // This runs inside the constructor, before any subclass fields are initialized.
        this.attachPipeline(pipeline);
    }


    /**
     * 检查是否已启用数据捕获功能
     *
     * @return 是否已启用
     */
    @Override
    public boolean isEnabled() {
        // Both the service state and the global enabled flag must hold.
        return CaptureState.INSTALLED == this.state && this.context.enabled;
    }

    /**
     * 检查数据捕获服务是否处于未安装状态
     *
     * @return 是否未安装
     */
    @Override
    public boolean isInstalled() {
        // Returns true when the state is UNINSTALLED.
        return this.state == CaptureState.UNINSTALLED;
    }

    /**
     * 检查数据捕获服务是否已安装
     *
     * @return 是否已安装
     */
    @Override
    public boolean isAvailable() {
        return this.state == CaptureState.INSTALLED;
    }

    @Override
    public void onResponse(ResponseData response) {
    }

    @Override
    public void onRequest(ReportConfig config) {
        // With no pipeline the config is dropped. onResponse is never forwarded.
        ResponseListener listener = this.pipeline;
        if (listener == null) {
            return;
        }
        listener.onRequest(config);
    }
    /**
     * 安装数据捕获服务
     *
     * @param monitorConfig 监控配置信息
     */
    @Override
    public void reconfigure(ReportConfig monitorConfig) {
        final String message = this.getServiceName();
        // 开始初始化
        Logger.verbose(TAG, "start install: " + message);

        // This acts only from UNINSTALLED, so repeated calls do nothing.
        if (CaptureState.UNINSTALLED != this.state) {
            return;
        }

        // A null or disabled config leaves the state UNINSTALLED, with neither the pipeline
        // started nor install called.
        if (monitorConfig == null) {
            return;
        }

        // 检查是否禁用
        if (!monitorConfig.hasCode()) {
            Logger.verbose(TAG, "disabled, stop install " + message);
            return;
        }

        // 更新服务状态
        this.state = CaptureState.INSTALLED;

        // 启动捕获管道
        if (this.pipeline != null) {
            // The pipeline is running before install executes.
            this.pipeline.start();
        }

        // 执行安装
        this.install(monitorConfig);
        Logger.verbose(TAG, "end install: " + message);
    }

    /**
     * 获取服务名称
     *
     * @return 数据捕获服务名称
     */
    @Override
    public String getServiceName() {
        // Null by default. It is used for logging and for config matching in onStateChanged.
        return null;
    }

    /**
     * 卸载数据捕获服务
     *
     * @param monitorConfig 监控配置信息
     */
    @Override
    public void start(ReportConfig monitorConfig) {
        final String message = this.getServiceName();
        // 开始卸载
        Logger.verbose(TAG, "start uninstall: " + message);

        // This acts only from INSTALLED.
        if (CaptureState.INSTALLED != this.state) {
            return;
        }

        // 停止捕获管道
        if (this.pipeline != null) {
            this.pipeline.stop();
            // 管道中仍有待处理数据时暂不卸载
            if (this.pipeline.hasItems()) {
                // The state stays INSTALLED with the pipeline stopped. A later IDLE uninstalls
                // because the pipeline is no longer running.
                return;
            }
        }

        // 执行卸载
        this.uninstall(monitorConfig);
        // Resetting the state lets a later reconfigure install again.
        this.state = CaptureState.UNINSTALLED;
        Logger.verbose(TAG, "end uninstall: " + message);
    }

    /**
     * 附加数据捕获管道，并注册为其状态监听器
     *
     * @param pipeline 数据捕获管道
     * @param <T> 数据类型
     */
    @Override
    public <T> void attachPipeline(ICapturePipeline<T> pipeline) {
        // A null pipeline is ignored and the current one kept, which in the constructor leaves
        // pipeline null.
        if (pipeline == null) {
            return;
        }

        this.pipeline = pipeline;
        pipeline.addListener(this);
    }

    /**
     * 处理管道状态变化事件
     *
     * @param state 管道当前状态
     */
    @Override
    public void onStateChanged(ICapturePipeline.PipelineState state) {
        // 如果监控管道处于空闲状态且监控未启用或管道已停止，则触发清理
        if (ICapturePipeline.PipelineState.IDLE == state && (!this.isEnabled() || !this.pipeline.isRunning())) {
            // With the default null key and name, equalsIgnoreCase(null) is false, so nothing
            // matches and nothing is uninstalled.
            final String key = this.getKey();
            final String serviceName = this.getServiceName();

            ReportConfig monitorConfig = null;
            // Matching ignores case, and the first config matching either the key or the service
            // name wins.
            for (ReportConfig config : this.context.rumConfig.getMonitorConfigs()) {
                if (config.getName().equalsIgnoreCase(key) || config.getName().equalsIgnoreCase(serviceName)) {
                    monitorConfig = config;
                    break;
                }
            }

            // Uninstall here also resets state to UNINSTALLED.
            if (monitorConfig == null) {
                return;
            }

            // 执行卸载
            this.uninstall(monitorConfig);
            this.state = CaptureState.UNINSTALLED;
        }
    }

    /**
     * 获取数据捕获服务的键
     *
     * @return 服务键
     */
    @Override
    public String getKey() {
        return null;
    }
}
