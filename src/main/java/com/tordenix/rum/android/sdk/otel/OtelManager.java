package com.tordenix.rum.android.sdk.otel;

import attributes.Attributes;
import attributes.AttributesBuilder;
import attributes.ConfiguratorDefaults;

import clock.SystemClock;

import context.PersistingTransport;
import context.ResourceOpener;
import context.Transport;

import core.ExportResult;

import data.SpanData;

import disk.ConfigProvider;
import disk.PersistingExporter;
import disk.PersistingRunner;

import export.BatchSpanProcessor;
import export.SpanExporter;

import files.FileSerializer;

import global.GlobalTelemetry;

import handles.Handle;

import json.JsonUtil;

import keys.AttributeKeys;
import keys.EventInfo;

import logs.SdkLoggerProvider;

import metrics.SdkMeterProvider;

import propagation.NoopPropagator;

import queue.DiskQueue;
import queue.DiskQueueBuilder;

import reading.DiskStorage;

import resource.Resource;

import scope.ScopeConfiguratorBuilder;

import storage.StorageConfig;
import storage.StorageConfigBuilder;

import suppliers.ValueSupplier;

import telemetry.OpenTelemetrySdk;

import tracer.SdkTracerProvider;
import tracer.SdkTracerProviderBuilder;
import tracer.SpanProcessor;

import tracing.Envelope;
import tracing.EventRecorder;
import tracing.RegistryHolder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.device.DeviceIdentityProvider;
import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.exporter.ProcessorPriority;
import com.tordenix.rum.android.sdk.exporter.RoutingSpanProcessor;
import com.tordenix.rum.android.sdk.exporter.SpanProcessorFactory;
import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.log.Logger2;
import com.tordenix.rum.android.sdk.monitor.SystemInfoProvider;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.perf.CpuMemoryInfo;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.exporter2.HttpSpanExporter;
import com.tordenix.rum.android.sdk.exporter2.InMemorySpanExporter;
import com.tordenix.rum.android.sdk.exporter2.ReadExportScheduler;
import com.tordenix.rum.android.sdk.exporter2.StdoutSpanExporter;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.core.model.network.NetworkData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class OtelManager implements OtlpHttpSpanExporter.ResultCallback {

    public static final String TAG = "AlibabaCloudOTel";

    /**
     * Set only at the end of a successful init. The static helpers dereference it, so calling them
     * before init throws NullPointerException.
     */
    public static OpenTelemetrySdk sdk;
    public static OtelManager instance;
    public Options config;

    public static Boolean enabled = true;
    public OtlpHttpSpanExporter.ResultCallback listener;

    /**
     * Each construction replaces the static instance.
     */
    public OtelManager() {
        instance = this;
    }

    // Intentionally empty.
    public static void configureProcessors(ArrayList processors) {}

    // Intentionally empty.
    public static void configureExporters(ArrayList exporters) {}

    /**
     * Calling this a second time throws IllegalStateException from the global registration check,
     * and sdk keeps the first instance. The exporters and the disk read scheduler are created
     * before that check, so they are set up on every call.
     */
    public void init(Options config) {
        Logger2.verbose(TAG, "Init otel start");

        // Process-wide system property, visible to every library in the app.
        System.setProperty("otel.logging.level", "DEBUG");

        this.config = config;
        SdkTracerProvider provider = createTracerProvider(config);
        if (provider == null) {
            SdkTracerProviderBuilder builder = new SdkTracerProviderBuilder();
            provider = new SdkTracerProvider(builder.spanLimits, builder.idGenerator, builder.resource,
                    builder.valueSupplier, builder.propagator, builder.spanProcessors,
                    new ConfigProvider(builder.scopeConfiguratorBuilder, 3));
        }

        SdkTracerProvider tracerProvider = provider;
        IdentityHashMap registeredReaders = new IdentityHashMap<>();
        ArrayList producers = new ArrayList<>();
        ArrayList views = new ArrayList<>();
        // The meter and logger providers get empty reader, producer, view and processor lists;
        // only the tracer provider receives processors here.
        ConfigProvider meterConfigurator = new ConfigProvider(
                new ScopeConfiguratorBuilder(new ConfiguratorDefaults(4)), 3);
        SdkMeterProvider meterProvider = new SdkMeterProvider(views, registeredReaders, producers,
                Resource.DEFAULT, SystemClock.INSTANCE, meterConfigurator);
        ArrayList logProcessors = new ArrayList<>();
        SdkLoggerProvider loggerProvider = new SdkLoggerProvider(Resource.DEFAULT, new ValueSupplier(2),
                logProcessors, new ConfigProvider(new ScopeConfiguratorBuilder(new ConfiguratorDefaults(4)), 3));
        OpenTelemetrySdk openTelemetrySdk = new OpenTelemetrySdk(tracerProvider, meterProvider, loggerProvider);
        // Registers the SDK globally; a second registration is rejected
        synchronized (GlobalTelemetry.LOCK) {
            if (GlobalTelemetry.instance != null) {
                // Passed as the cause so the stack trace of the first registration appears in the
                // exception.
                Throwable previousCaller = GlobalTelemetry.setCaller;
                throw new IllegalStateException("GlobalOpenTelemetry.set has already been called. GlobalOpenTelemetry.set must be called only once before any calls to GlobalOpenTelemetry.get. If you are using the OpenTelemetrySdk, use OpenTelemetrySdkBuilder.buildAndRegisterGlobal instead. Previous invocation set to cause of this exception.",
                        previousCaller);
            }
            GlobalTelemetry.instance = new Handle(openTelemetrySdk, 2);
            GlobalTelemetry.setCaller = new Throwable();
        }
        // Assigned only after global registration succeeds, so a rejected init leaves the previous
        // value in place.
        sdk = openTelemetrySdk;

        Logger2.debug(TAG, "Init otel success");
    }

    /**
     * Reads this.config rather than only the parameter, because buildConfigUrl, buildWebUrl and
     * buildStorageConfig use the field, so the field must be set before this runs. Spans go to a
     * RoutingSpanProcessor with two entries: "config-processor" batches to the config URL plus
     * stdout, and "upload-processor" combines the persisting exporter (priority 0) with the disk
     * exporter (priority 1).
     */
    public final SdkTracerProvider createTracerProvider(Options config) {
        SdkTracerProvider tracerProvider;
        OtlpHttpSpanExporter configTraceExporter = OtlpHttpSpanExporter.getBuilder()
                .setEndpoint(buildConfigUrl())
                .setResultCallback(this)
                .addHeader("alr-key", "YOUR_ALR_KEY")
                .build();
        HttpSpanExporter uploadSpanExporter = HttpSpanExporter.create();
        uploadSpanExporter.setEndpoint(buildWebUrl());
        uploadSpanExporter.addHeader("alr-key", "YOUR_ALR_KEY");

        SpanExporter configExporter = SpanExporter.composite(configTraceExporter, StdoutSpanExporter.create());
        Objects.requireNonNull(configExporter, "exporter");
        BatchSpanProcessor configSpanProcessor = new BatchSpanProcessor(configExporter);

        // 构建SpanProcessor
        PersistingExporter exporter = createPersistingExporter((SpanExporter) uploadSpanExporter, config.getContext());
        SpanExporter diskExporter = createDiskExporter(uploadSpanExporter, config.getContext());
        ReadExportScheduler.start(diskExporter);
        StdoutSpanExporter.create();
        InMemorySpanExporter.create(this);
        // 创建持久化 SpanProcessor
        SpanProcessor persistingSpanProcessor = SpanProcessorFactory.create(SpanExporter.composite(exporter,
                StdoutSpanExporter.create()), new ProcessorPriority(0)).build();
        SpanProcessor diskSpanProcessor = SpanProcessorFactory.create(SpanExporter.composite(diskExporter), new ProcessorPriority(1)).build();
        SpanProcessor spanProcessor = SpanProcessor.composite(Arrays.asList(persistingSpanProcessor, diskSpanProcessor));
        // 创建一个 SpanProcessor
        RoutingSpanProcessor routingSpanProcessor = new RoutingSpanProcessor();
        // 注册配置专用的 BatchSpanProcessor
        routingSpanProcessor.register("config-processor", configSpanProcessor);
        // 注册常规上报处理器
        routingSpanProcessor.register("upload-processor", spanProcessor);
        SdkTracerProviderBuilder builder = new SdkTracerProviderBuilder();
        ArrayList spanProcessors = builder.spanProcessors;
        spanProcessors.add(routingSpanProcessor);
        builder.propagator = NoopPropagator.INSTANCE;
        Resource resource = buildResource(config);
        Objects.requireNonNull(resource, "resource");
        // In Resource.merge the argument's attributes win, so the app resource overrides the
        // builder's default keys.
        builder.resource = builder.resource.merge(resource);
        tracerProvider = new SdkTracerProvider(builder.spanLimits, builder.idGenerator, builder.resource,
                builder.valueSupplier, builder.propagator, spanProcessors,
                new ConfigProvider(builder.scopeConfiguratorBuilder, 3));
        return tracerProvider;
    }

    @Override
    public void onResult(String type, String configData) {
        // Reads the field once so a concurrent change between the null check and the call cannot
        // turn it null.
        OtlpHttpSpanExporter.ResultCallback callback = listener;
        if (callback != null) {
            callback.onResult(type, configData);
        }
    }

    /**
     * Replaces any earlier listener, so only the most recent callback receives results. The span
     * is always ended in finally, even when activation throws; in that case the exception is
     * recorded on the span first.
     */
    public void fetchConfig(OtlpHttpSpanExporter.ResultCallback callback) {
        listener = callback;

        Envelope configSpan = sdk.tracerProvider.delegate.get("config-client").spanBuilder("alr-config-span")
                .setNoParent().setRecordOnly().start();
        try (AutoCloseable scope = ResourceOpener.storage.attach(
                ((Transport) PersistingTransport.current()).with(configSpan))) {
            configSpan.activate();
        } catch (Exception exception) {
            configSpan.recordException(exception);
        } finally {
            OtelManager.endSpan(configSpan);
        }
    }

    /**
     * Layers are merged in order (app, sdk, cpu/memory, device, os, limits, battery), and a later
     * layer wins on a key clash. Side effects: stores the resolved device id on Options and writes
     * user.id to the "<appKey>_rum" preferences.
     */
    public final Resource buildResource(Options config) {
        AttributesBuilder baseResourceBuilder = new AttributesBuilder(0);
        baseResourceBuilder.putString("app.id", config.getAppKey());
        baseResourceBuilder.putString("app.name", config.getAppName());
        baseResourceBuilder.putString("app.version", config.getAppVersion());
        baseResourceBuilder.putString("app.channel", config.getAppChannel());
        baseResourceBuilder.putString("app.type", config.getAppType());
        baseResourceBuilder.putString("app.package", config.getPackageName());
        baseResourceBuilder.putString("app.env", config.getEnv());
        baseResourceBuilder.putString("app.workspace", config.getWorkspace());
        Resource baseResource = Resource.create(baseResourceBuilder.build(), null);
        AttributesBuilder sdkResourceBuilder = new AttributesBuilder(0);
        sdkResourceBuilder.putString("_v", "1.0.9");
        sdkResourceBuilder.putString("alr.protocol.version", "0.1.0-2025011401");
        Resource sdkResource = Resource.create(sdkResourceBuilder.build(), null);
        Resource result = baseResource.merge(sdkResource);

        CpuMemoryInfo cpuMemoryInfo = SystemInfoProvider.latest();
        // CPU and memory attributes are all-or-nothing: they are skipped unless the sample and
        // both of its parts are present.
        if (cpuMemoryInfo != null && cpuMemoryInfo.getCpu() != null && cpuMemoryInfo.getMemory() != null) {
            AttributesBuilder resourceBuilder = new AttributesBuilder(0);
            resourceBuilder.putDouble("system.cpu.utilization", cpuMemoryInfo.getCpu().systemUsage);
            resourceBuilder.putDouble("process.cpu.utilization", cpuMemoryInfo.getCpu().processUsage);
            resourceBuilder.putDouble("system.memory.utilization", cpuMemoryInfo.getMemory().getSystemUsage());
            resourceBuilder.putDouble("process.memory.utilization", cpuMemoryInfo.getMemory().processUsage);
            Resource cpuMemoryResource = Resource.create(resourceBuilder.build(), null);
            result = result.merge(cpuMemoryResource);
        }

        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.get(config.getContext());
        DeviceInfo deviceInfo = deviceIdentityProvider.getDeviceInfo();
        String deviceId;
        // TextUtils.isEmpty covers both null and "", so either one falls back to the id from
        // DeviceInfo.
        if (TextUtils.isEmpty(config.getDeviceId())) {
            deviceId = deviceInfo.getId();
        } else {
            deviceId = config.getDeviceId();
        }

        AttributesBuilder deviceResourceBuilder = new AttributesBuilder(0);
        deviceResourceBuilder.putString("device.id", deviceId);
        deviceResourceBuilder.putString("device.brand", deviceInfo.getBrand());
        deviceResourceBuilder.putString("device.model", deviceInfo.getModel());
        deviceResourceBuilder.putString("device.name", deviceInfo.getName());
        deviceResourceBuilder.putString("device.arch", deviceInfo.getArch());
        deviceResourceBuilder.putString("device.sr", deviceInfo.getScreenResolution());
        deviceResourceBuilder.putString("device.type", "mobile");
        Resource deviceResource = Resource.create(deviceResourceBuilder.build(), null);
        result = result.merge(deviceResource);

        // The URL builders read DeviceInfo.getId() directly, so a configured device id shows up in
        // the resource but not in the request URLs.
        Options.getInstance().setResolvedDeviceId(deviceId);

        OsInfo osInfo = deviceIdentityProvider.getOsInfo();
        AttributesBuilder resourceBuilder = new AttributesBuilder(0);
        resourceBuilder.putString("os.build_id", osInfo.getBuildId());
        resourceBuilder.putString("os.description", osInfo.getDescription());
        resourceBuilder.putString("os.type", osInfo.getType());
        resourceBuilder.putString("os.version", osInfo.getVersion());
        resourceBuilder.putString("os.container", config.getAppName());
        resourceBuilder.putString("os.container_version", config.getAppVersion());
        // These getters are unboxed through intValue(), so a null api level, uptime or signal
        // strength throws NullPointerException.
        resourceBuilder.put(AttributeKeys.of(3, "android.os.api_level"), (long) osInfo.getApiLevel().intValue());
        resourceBuilder.put(AttributeKeys.of(3, "system.uptime"), (long) osInfo.getUptime().intValue());
        resourceBuilder.putString("system.language", osInfo.getLanguage());
        resourceBuilder.putString("os.user_agent", "");
        resourceBuilder.put(AttributeKeys.of(3, "signal.strength"), (long) osInfo.getSignalStrength().intValue());
        Resource osInfoResource = Resource.create(resourceBuilder.build(), null);
        result = result.merge(osInfoResource);
        // Memory limit, disk limit and battery are optional; each is added only when the getter
        // returns non-null.
        if (osInfo.getMemoryLimit() != null) {
            AttributesBuilder memoryLimitBuilder = new AttributesBuilder(0);
            memoryLimitBuilder.put(AttributeKeys.of(3, "system.memory.limit"), osInfo.getMemoryLimit());
            Resource memoryLimitResource = Resource.create(memoryLimitBuilder.build(), null);
            result = result.merge(memoryLimitResource);
        }

        if (osInfo.getDiskLimit() != null) {
            AttributesBuilder diskLimitBuilder = new AttributesBuilder(0);
            diskLimitBuilder.put(AttributeKeys.of(3, "system.disk.limit"), osInfo.getDiskLimit());
            Resource diskLimitResource = Resource.create(diskLimitBuilder.build(), null);
            result = result.merge(diskLimitResource);
        }

        if (osInfo.getBattery() != null) {
            AttributesBuilder batteryBuilder = new AttributesBuilder(0);
            batteryBuilder.putDouble("system.battery", osInfo.getBattery().floatValue());
            Resource batteryResource = Resource.create(batteryBuilder.build(), null);
            result = result.merge(batteryResource);
        }

        SharedPreferences sharedPreferences = Options.getInstance().getContext().getSharedPreferences(Options.getInstance().getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user.id", Options.getInstance().getUserId());
            editor.apply();
        }

        return result;
    }

    public final String buildConfigUrl() {
        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.get(config.getContext());
        String url = "https://" + config.getEndpointHost() + "/RUM/config?v=20250730&a=" + config.getAppKey() + "&d=" + deviceIdentityProvider.getDeviceInfo().getId();
        return url;
    }

    public final String buildWebUrl() {
        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.get(config.getContext());
        String uniqueDeviceId = deviceIdentityProvider.getDeviceInfo().getId();

        String url = "https://" + config.getEndpointHost() + "/rum/web/v2?pid=" + config.getAppKey() +
                "&deviceId=" + uniqueDeviceId + "&version=" + config.getAppVersion();
        if (!TextUtils.isEmpty(config.getWorkspace())) {
            url += "&workspace=" + config.getWorkspace();
        }
        return url;
    }


    /**
     * Returns a span builder named spanName. Every call uses the same fixed instrumentation name
     * and version.
     */
    public static EventRecorder getTracer(String spanName) {
        SdkTracerProvider tracerProvider = sdk.tracerProvider.delegate;
        Attributes attributes = Attributes.EMPTY;
        return ((RegistryHolder) tracerProvider.registry.get("com.tordenix.rum.android", "0.0.0.99-SNAPSHOT",
                attributes)).spanBuilder(spanName);
    }

    public static SdkTracerProvider getTracerProvider() {
        return sdk.tracerProvider.delegate;
    }

    public static Envelope startSpan(String spanName) {
        return getTracer(spanName).start();
    }

    /**
     * Null-tolerant, so callers can pass a span that was never started.
     */
    public static void endSpan(Envelope spanBuilder) {
        if (spanBuilder == null) {
            return;
        }
        spanBuilder.end();
    }

    public static void setStringAttribute(Envelope spanBuilder, String key, String value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        // The limit is 1000 * 1024 = 1,024,000 characters, not bytes. A 1,500,000-character value
        // keeps its first 1,024,000 chars, and multi-byte text can still exceed 1 MB once encoded.
        if (value.length() > 1000 * 1024) {
            value = value.substring(0, 1000 * 1024);
        }
        spanBuilder.setString(key, value);
    }

    public static void setBooleanAttribute(Envelope spanBuilder, String key, Boolean value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        spanBuilder.setBoolean(key, value);
    }

    public static void setLongAttribute(Envelope spanBuilder, String key, Long value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        spanBuilder.setLong(key, value);
    }

    /**
     * Stored as a long attribute; there is no separate int form.
     */
    public static void setIntAttribute(Envelope spanBuilder, String key, Integer value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        spanBuilder.setLong(key, (long) value);
    }

    /**
     * Defaults: the span is ended immediately, with no forced flush.
     */
    public static Envelope recordEvent(String spanName, Map<String, Object> attributes) {
        return recordEvent(spanName, attributes, true, false);
    }

    public static Envelope recordEvent(String spanName, Map<String, Object> attributes, boolean flush) {
        return recordEvent(spanName, attributes, flush, false);
    }

    /**
     * Mutates the caller's map by adding context keys, so the map must be mutable. Values the
     * caller already set win over the defaults. With a null map the span still starts, but without
     * any attributes. If flush is false the returned span is still open and the caller must end
     * it; sync has an effect only when flush is true.
     */
    public static Envelope recordEvent(String spanName, Map<String, Object> attributes, boolean flush, boolean sync) {
        EventRecorder eventRecorder = getTracer(spanName);
        if (attributes != null) {
            putIfAbsent(attributes, "session.id", SessionManager.getSessionId());
            putIfAbsent(attributes, "view.id", ViewInfo.getViewId());
            putIfAbsent(attributes, "view.name", ViewInfo.getViewName());

            putIfAbsent(attributes, "user.id", Options.getInstance().getUserId());
            putIfAbsent(attributes, "user.name", Options.getInstance().getUserName());
            putIfAbsent(attributes, "user.tags", Options.getInstance().getUserTags());

            // The properties are sent as one JSON string, not as separate attributes.
            putIfAbsent(attributes, "properties", JsonUtil.toJson(Options.getInstance().getProperties()));

            NetworkData networkInfo = NetworkInfoHolder.get();
            if (networkInfo != null) {
                putIfAbsent(attributes, "net.model", networkInfo.getConnectionType());
                putIfAbsent(attributes, "net.ip", networkInfo.getLocalAddress());
            }

            AttributesBuilder actionAttributes = new AttributesBuilder(0);
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                // A value of any other type, including null or Float, is logged and dropped.
                // Integer is widened to long, so int and long values share the long form.
                if (entry.getValue() instanceof Integer) {
                    actionAttributes.put(AttributeKeys.of(3, entry.getKey()), Long.valueOf((Integer) entry.getValue()));
                } else if (entry.getValue() instanceof Long) {
                    actionAttributes.put(AttributeKeys.of(3, entry.getKey()), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    actionAttributes.put(AttributeKeys.of(4, entry.getKey()), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    actionAttributes.put(AttributeKeys.of(2, entry.getKey()), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    // 限制1MB
                    String value = (String) entry.getValue();
                    if (value != null && value.length() > 1000 * 1024) {
                        value = value.substring(0, 1000 * 1024);
                    }
                    actionAttributes.putString(entry.getKey(), value);
                } else {
                    Logger2.warning(TAG, "attribute value not support, value: " + entry.getValue());
                }
            }
            eventRecorder.setAllAttributes(actionAttributes.build());
        }


        Logger2.debug(TAG, "recordEvent attribute value: " + JsonUtil.toJson(attributes));
        Envelope eventSpan = eventRecorder.start();
        // event_id is the span's own span id. It can only be read after start, so it is set on the
        // started span rather than on the builder.
        final String generateId = ((EventInfo) eventSpan.getContext()).spanId;
        OtelManager.setStringAttribute(eventSpan, "event_id", generateId);
        if (flush) {
            OtelManager.endSpan(eventSpan);
            //等待队列发送完毕
            if (sync) {
                sdk.tracerProvider.delegate.sharedState.activeSpanProcessor.forceFlush();
            }
        }

        return eventSpan;
    }

    public static boolean isValidArgs(Envelope spanBuilder, String key, Object value) {
        if (spanBuilder == null || key == null || value == null) {
            return false;
        }
        return true;
    }

    /**
     * An existing key is kept even if its value is null, and a null value is never inserted.
     */
    public static void putIfAbsent(Map<String, Object> map, String key, Object value) {
        if (!map.containsKey(key)) {
            if (value != null) {
                map.put(key, value);
            }
        }
    }

    public static synchronized OtelManager getInstance() {
        return instance;
    }

    /**
     * The directory is the app cache dir plus the app key. It is created if missing, and a mkdirs
     * failure is not checked. Android may clear cache files when storage is low.
     */
    public final StorageConfig buildStorageConfig(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();

        File storageDir = new File(cachePath, config.getAppKey());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        FileSerializer fileSerializer = FileSerializer.INSTANCE;
        StorageConfigBuilder builder = StorageConfig.builder();
        // 8 * 1024 * 1024 = 8,388,608 bytes per file; the folder cap below is 209,715,200 bytes.
        builder.maxFileSize = 8 * 1024 * 1024;
        byte flags = (byte) (builder.setFlags | 0x10);
        builder.maxFolderSize = 200 * 1024 * 1024;
        builder.setFlags = (byte) (flags | 0x20);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.maxFileAgeForWriteMillis = unit.toMillis(5L);
        builder.setFlags |= 2;
        // 6000 ms is kept above the 5000 ms write age set just before.
        builder.minFileAgeForReadMillis = unit.toMillis(6L);
        builder.setFlags |= 4;
        // 7 * 24 hours = 604,800,000 ms.
        builder.maxFileAgeForReadMillis = TimeUnit.HOURS.toMillis(7 * 24L);
        builder.setFlags = (byte) ((byte) (builder.setFlags | 8) | 1);
        builder.fileSerializer = fileSerializer;
        builder.rootDir = storageDir;
        return builder.build();
    }

    public final PersistingExporter createPersistingExporter(SpanExporter uploadSpanExporter, Context context) {
        try {
            return PersistingExporter.create(uploadSpanExporter, buildStorageConfig(context));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both this and createPersistingExporter call buildStorageConfig, so they share the same
     * cacheDir/appKey root. Here the queue uses the "spans" namespace inside it. Any IOException
     * while building is rethrown unchecked and aborts init.
     */
    public final SpanExporter createDiskExporter(HttpSpanExporter uploadSpanExporter, Context context) {
        try {
            StorageConfig storageConfig = buildStorageConfig(context);
            DiskQueueBuilder queueBuilder = DiskQueue.builder();
            queueBuilder.namespace = "spans";
            queueBuilder.storageConfig = storageConfig;
            ConfigProvider configProvider = new ConfigProvider(uploadSpanExporter, 0);
            DiskQueue diskQueue = queueBuilder.build();
            DiskStorage diskStorage = new DiskStorage();
            diskStorage.exporterProvider = configProvider;
            diskStorage.queue = diskQueue;
            Logger logger = Logger.getLogger(DiskStorage.class.getName());
            diskStorage.logger = new Handle(logger, 24);
            PersistingRunner runner = new PersistingRunner(diskStorage);

            SpanExporter diskExporter = new SpanExporter() {
                @Override
                public ExportResult export(Collection<SpanData> spans) {
                    try {
                        while (runner.exportFromDisk()) {
                            Logger2.verbose(TAG, "export from disk success ");
                        }
                    } catch (IOException e) {
                        Logger2.error(TAG, "export from disk exception ", e);
                        return ExportResult.FAILURE;
                    }
                    return ExportResult.SUCCESS;
                }

                // Unlike export, this moves at most one item from disk per call.
                public ExportResult flush() {
                    try {
                        if (runner.exportFromDisk()) {
                            Logger2.debug(TAG, "flush disk success ");
                        }
                    } catch (IOException e) {
                        Logger2.error(TAG, "flush disk exception ", e);
                        return ExportResult.FAILURE;
                    }
                    return ExportResult.SUCCESS;
                }

                @Override
                public ExportResult shutdown() {
                    try {
                        ((DiskQueue) runner.storage.queue).close();
                    } catch (IOException e) {
                        Logger2.error(TAG, "shutdown disk exception ", e);
                        return ExportResult.FAILURE;
                    }
                    return ExportResult.SUCCESS;
                }
            };
            return diskExporter;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
