/*
 * Sets up the OpenTelemetry tracing pipeline for the RUM SDK and provides static helpers to
 * create, annotate and end spans. init stores the Options, builds a tracer provider through
 * createTracerProvider and publishes the SDK both globally and in the static sdk field. getTracer,
 * recordEvent and fetchConfig read that field, so init must run before any of them. Spans reach a
 * RoutingSpanProcessor that has two processors registered under names. The config processor sends
 * to the config URL and also prints to stdout. The upload processor writes batches to file
 * storage, then drains stored batches through the HTTP exporter; config results come back through
 * onResult to the listener set by fetchConfig.
 */
package com.tordenix.rum.android.sdk.otel;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.common.AttributeKey;

import io.opentelemetry.api.GlobalOpenTelemetry;

import io.opentelemetry.context.Scope;

import io.opentelemetry.sdk.common.CompletableResultCode;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.contrib.disk.buffering.exporters.SpanToDiskExporter;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileSpanStorage;

import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import io.opentelemetry.contrib.disk.buffering.storage.impl.FileStorageConfiguration;



import com.tordenix.rum.android.sdk.json.JsonUtil;







import io.opentelemetry.sdk.resources.Resource;




import io.opentelemetry.sdk.OpenTelemetrySdk;

import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;
import io.opentelemetry.sdk.trace.SpanProcessor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.common.RumConstants;
import com.tordenix.rum.android.sdk.device.DeviceIdentityProvider;
import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.exporter.RoutingSpanProcessor;
import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.log.Logger;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the result callback given to the config exporter, so exporter results go through
 * onResult.
 */
public class OtelManager implements OtlpHttpSpanExporter.ResultCallback {

    public static final String TAG = "AlibabaCloudOTel";

    /**
     * Set by init. The static helpers dereference it without a null check, so calling them before
     * init throws NullPointerException.
     */
    public static OpenTelemetrySdk sdk;
    /**
     * Each constructor call overwrites this, so getInstance returns the most recently built
     * manager, or null if none was built.
     */
    public static OtelManager instance;
    /**
     * Assigned in init before createTracerProvider runs; buildConfigUrl, buildWebUrl and
     * buildStorageConfig all read it.
     */
    public Options config;
    /**
     * Created lazily by buildStorageConfig and then reused, so the persisting exporter and the
     * disk exporter share one storage.
     */
    public FileSpanStorage spanStorage;
    /**
     * Holds a batch that was read from storage but has not yet been exported. It is static, so one
     * slot is shared by every call to exportFromDisk.
     */
    public static Collection<SpanData> pendingBatch;

    public static Boolean enabled = true;
    /**
     * Replaced on each fetchConfig call. Results that arrive while it is null are dropped.
     */
    public OtlpHttpSpanExporter.ResultCallback listener;

    public OtelManager() {
        instance = this;
    }

    // Intentionally empty.
    public static void configureProcessors(ArrayList processors) {}

    // Intentionally empty.
    public static void configureExporters(ArrayList exporters) {}

    public void init(Options config) {
        Logger.verbose(TAG, "Init otel start");

        System.setProperty("otel.logging.level", "DEBUG");

        this.config = config;
        SdkTracerProvider provider = createTracerProvider(config);
        // This fallback keeps init from failing on a null provider. A default-built provider has
        // no span processors, so its spans are not exported.
        if (provider == null) {
            provider = SdkTracerProvider.builder().build();
        }

        SdkTracerProvider tracerProvider = provider;
        OpenTelemetrySdk openTelemetrySdk = OpenTelemetrySdk.builder().setTracerProvider(tracerProvider).build();
        // Registers the SDK globally; a second registration is rejected
        GlobalOpenTelemetry.set(openTelemetrySdk);
        // The static helpers read this field rather than GlobalOpenTelemetry.
        sdk = openTelemetrySdk;

        Logger.debug(TAG, "Init otel success");
    }

    public final SdkTracerProvider createTracerProvider(Options config) {
        SdkTracerProvider tracerProvider;
        // Posts to buildConfigUrl and reports results through this manager's onResult.
        OtlpHttpSpanExporter configTraceExporter = OtlpHttpSpanExporter.builder()
                .setEndpoint(buildConfigUrl())
                .setCallback(this)
                .addHeader("alr-key", "YOUR_ALR_KEY")
                .build();
        // Only spans read back from disk storage reach this exporter, through createDiskExporter
        // and exportFromDisk.
        HttpSpanExporter uploadSpanExporter = HttpSpanExporter.create();
        uploadSpanExporter.setEndpointUrl(buildWebUrl());
        uploadSpanExporter.addHeader("alr-key", "YOUR_ALR_KEY");

        // Composite export sends each batch to both the config exporter and stdout.
        SpanExporter configExporter = SpanExporter.composite(configTraceExporter, StdoutSpanExporter.create());
        Objects.requireNonNull(configExporter, "exporter");
        BatchSpanProcessor configSpanProcessor = BatchSpanProcessor.builder(configExporter).build();

        // 构建SpanProcessor
        SpanToDiskExporter exporter = createPersistingExporter((SpanExporter) uploadSpanExporter, config.getContext());
        // The same disk exporter goes to ReadExportScheduler.start and to the BatchSpanProcessor
        // below.
        SpanExporter diskExporter = createDiskExporter(uploadSpanExporter, config.getContext());
        ReadExportScheduler.start(diskExporter);
        StdoutSpanExporter.create();
        InMemorySpanExporter.create(this);
        // 创建持久化 SpanProcessor
        SpanProcessor persistingSpanProcessor = BatchSpanProcessor.builder(SpanExporter.composite(exporter,
                StdoutSpanExporter.create())).build();
        // Both processors see every span on the upload route: one writes batches into storage, the
        // other starts a drain of storage on each export.
        SpanProcessor diskSpanProcessor = BatchSpanProcessor.builder(SpanExporter.composite(diskExporter)).build();
        SpanProcessor spanProcessor = SpanProcessor.composite(Arrays.asList(persistingSpanProcessor, diskSpanProcessor));
        // 创建一个 SpanProcessor
        RoutingSpanProcessor routingSpanProcessor = new RoutingSpanProcessor();
        // 注册配置专用的 BatchSpanProcessor
        routingSpanProcessor.register("config-processor", configSpanProcessor);
        // 注册常规上报处理器
        routingSpanProcessor.register("upload-processor", spanProcessor);
        SdkTracerProviderBuilder builder = SdkTracerProvider.builder();
        builder.addSpanProcessor(routingSpanProcessor);
        // Every span is sampled and recorded.
        builder.setSampler(Sampler.alwaysOn());
        // The resource is built once here. Values such as CPU usage, battery and uptime are
        // captured at init time and are not refreshed for later spans.
        Resource resource = buildResource(config);
        Objects.requireNonNull(resource, "resource");
        builder.addResource(resource);
        tracerProvider = builder.build();
        return tracerProvider;
    }

    @Override
    public void onResult(String type, String configData) {
        // Copying the field into a local means a concurrent change to null between the check and
        // the call cannot cause a NullPointerException.
        OtlpHttpSpanExporter.ResultCallback callback = listener;
        if (callback != null) {
            callback.onResult(type, configData);
        }
    }

    /**
     * Starts a root span from the "config-client" tracer and ends it at once. Any config result
     * arrives later and asynchronously through onResult.
     */
    public void fetchConfig(OtlpHttpSpanExporter.ResultCallback callback) {
        listener = callback;

        Span configSpan = sdk.getSdkTracerProvider().get("config-client").spanBuilder("alr-config-span").setNoParent().startSpan();
        // The scope block is empty, so the span is current only for an instant before the scope
        // closes.
        try (Scope scope = configSpan.makeCurrent()) {
        } catch (Exception exception) {
            configSpan.recordException(exception);
        } finally {
            // The span is ended in finally, so it is ended and handed to the processors even when
            // an exception was recorded.
            OtelManager.endSpan(configSpan);
        }
    }

    /**
     * Merges attribute groups in a fixed order. Resource.merge lets the argument's values win on
     * duplicate keys, but the groups here use distinct keys.
     */
    public final Resource buildResource(Options config) {
        AttributesBuilder baseResourceBuilder = Attributes.builder();
        baseResourceBuilder.put("app.id", config.getAppKey());
        baseResourceBuilder.put("app.name", config.getAppName());
        baseResourceBuilder.put("app.version", config.getAppVersion());
        baseResourceBuilder.put("app.channel", config.getAppChannel());
        baseResourceBuilder.put("app.type", config.appFramework);
        baseResourceBuilder.put("app.package", config.getAppPackage());
        baseResourceBuilder.put("app.env", config.getEnvironment());
        baseResourceBuilder.put("app.workspace", config.getWorkspace());
        // A null schema URL means the resource carries no schema.
        Resource baseResource = Resource.create(baseResourceBuilder.build(), null);
        AttributesBuilder sdkResourceBuilder = Attributes.builder();
        sdkResourceBuilder.put("_v", "1.0.9");
        sdkResourceBuilder.put("alr.protocol.version", "0.1.0-2025011401");
        Resource sdkResource = Resource.create(sdkResourceBuilder.build(), null);
        Resource result = baseResource.merge(sdkResource);

        CpuMemoryInfo cpuMemoryInfo = SystemInfoProvider.latest();
        // The CPU/memory group is added only when a snapshot exists and both its parts are
        // present; otherwise the whole group is left out.
        if (cpuMemoryInfo != null && cpuMemoryInfo.getCpu() != null && cpuMemoryInfo.getMemory() != null) {
            AttributesBuilder resourceBuilder = Attributes.builder();
            resourceBuilder.put("system.cpu.utilization", cpuMemoryInfo.getCpu().systemUsage);
            resourceBuilder.put("process.cpu.utilization", cpuMemoryInfo.getCpu().processUsage);
            resourceBuilder.put("system.memory.utilization", cpuMemoryInfo.getMemory().getSystemUsage());
            resourceBuilder.put("process.memory.utilization", cpuMemoryInfo.getMemory().processUsage);
            Resource cpuMemoryResource = Resource.create(resourceBuilder.build(), null);
            result = result.merge(cpuMemoryResource);
        }

        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.getInstance(config.getContext());
        DeviceInfo deviceInfo = deviceIdentityProvider.getDeviceInfo();
        String deviceId;
        // A device id set in Options wins. A null or empty one falls back to the provider's id.
        if (TextUtils.isEmpty(config.getDeviceId())) {
            deviceId = deviceInfo.getDeviceId();
        } else {
            deviceId = config.getDeviceId();
        }

        AttributesBuilder deviceResourceBuilder = Attributes.builder();
        deviceResourceBuilder.put("device.id", deviceId);
        deviceResourceBuilder.put("device.brand", deviceInfo.getBrand());
        deviceResourceBuilder.put("device.model", deviceInfo.getModel());
        deviceResourceBuilder.put("device.name", deviceInfo.getName());
        deviceResourceBuilder.put("device.arch", deviceInfo.getArch());
        deviceResourceBuilder.put("device.sr", deviceInfo.getScreenResolution());
        deviceResourceBuilder.put("device.type", "mobile");
        Resource deviceResource = Resource.create(deviceResourceBuilder.build(), null);
        result = result.merge(deviceResource);

        // Side effect: the user id is overwritten with the device id on every call, replacing any
        // user id set earlier.
        Options.getInstance().setUserId(deviceId);

        OsInfo osInfo = deviceIdentityProvider.getOsInfo();
        AttributesBuilder resourceBuilder = Attributes.builder();
        resourceBuilder.put("os.build_id", osInfo.getBuildId());
        resourceBuilder.put("os.description", osInfo.getDescription());
        resourceBuilder.put("os.type", osInfo.getType());
        resourceBuilder.put("os.version", osInfo.getVersion());
        resourceBuilder.put("os.container", config.getAppName());
        resourceBuilder.put("os.container_version", config.getAppVersion());
        resourceBuilder.put(AttributeKey.longKey("android.os.api_level"), (long) osInfo.getApiLevel().intValue());
        resourceBuilder.put(AttributeKey.longKey("system.uptime"), (long) osInfo.getUptime().intValue());
        resourceBuilder.put("system.language", osInfo.getLanguage());
        resourceBuilder.put("os.user_agent", "");
        resourceBuilder.put(AttributeKey.longKey("signal.strength"), (long) osInfo.getSignalStrength().intValue());
        Resource osInfoResource = Resource.create(resourceBuilder.build(), null);
        result = result.merge(osInfoResource);
        // Each optional limit and the battery value become attributes only when non-null, so a
        // resource may lack these keys.
        if (osInfo.getMemoryLimit() != null) {
            AttributesBuilder memoryLimitBuilder = Attributes.builder();
            memoryLimitBuilder.put(AttributeKey.longKey("system.memory.limit"), osInfo.getMemoryLimit());
            Resource memoryLimitResource = Resource.create(memoryLimitBuilder.build(), null);
            result = result.merge(memoryLimitResource);
        }

        if (osInfo.getDiskLimit() != null) {
            AttributesBuilder diskLimitBuilder = Attributes.builder();
            diskLimitBuilder.put(AttributeKey.longKey("system.disk.limit"), osInfo.getDiskLimit());
            Resource diskLimitResource = Resource.create(diskLimitBuilder.build(), null);
            result = result.merge(diskLimitResource);
        }

        if (osInfo.getBattery() != null) {
            AttributesBuilder batteryBuilder = Attributes.builder();
            // The float is widened to a double attribute, since attributes have no float type.
            batteryBuilder.put("system.battery", osInfo.getBattery().floatValue());
            Resource batteryResource = Resource.create(batteryBuilder.build(), null);
            result = result.merge(batteryResource);
        }

        // Persists the user id just set above in preferences named "<appKey>_rum". These come from
        // Options.getInstance(), not from the config parameter, and apply writes asynchronously.
        SharedPreferences sharedPreferences = Options.getInstance().getContext().getSharedPreferences(Options.getInstance().getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user.id", Options.getInstance().getUserId());
            editor.apply();
        }

        return result;
    }

    public final String buildConfigUrl() {
        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.getInstance(config.getContext());
        return config.endpointScheme + "://" + config.getEndpointHost() + "/RUM/config?v=20250730&a=" + config.getAppKey() + "&d=" + deviceIdentityProvider.getDeviceInfo().getDeviceId();
    }

    public final String buildWebUrl() {
        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.getInstance(config.getContext());
        String uniqueDeviceId = deviceIdentityProvider.getDeviceInfo().getDeviceId();

        String url = config.endpointScheme + "://" + config.getEndpointHost() + "/rum/web/v2?pid=" + config.getAppKey() +
                "&deviceId=" + uniqueDeviceId + "&version=" + config.getAppVersion();
        // The workspace parameter is appended only when non-empty, e.g. "&workspace=w".
        if (!TextUtils.isEmpty(config.getWorkspace())) {
            url += "&workspace=" + config.getWorkspace();
        }
        return url;
    }


    /**
     * Every call asks for the same tracer name and version and returns a new SpanBuilder for
     * spanName.
     */
    public static SpanBuilder getTracer(String spanName) {
        SdkTracerProvider tracerProvider = sdk.getSdkTracerProvider();
        Attributes attributes = Attributes.empty();
        return tracerProvider.get("com.tordenix.rum.android", "0.0.0.99-SNAPSHOT")
                .spanBuilder(spanName);
    }

    public static SdkTracerProvider getTracerProvider() {
        return sdk.getSdkTracerProvider();
    }

    /**
     * The span is returned open; the caller must end it, for example through endSpan.
     */
    public static Span startSpan(String spanName) {
        return getTracer(spanName).startSpan();
    }

    /**
     * Null-safe, so callers can pass a span that was never created.
     */
    public static void endSpan(Span spanBuilder) {
        if (spanBuilder == null) {
            return;
        }
        spanBuilder.end();
    }

    public static void setAttribute(Span spanBuilder, String key, String value) {
        // A null span, key or value makes this a silent no-op; the same holds for each overload.
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        // The limit is RumConstants.maxLogBytes = 1,024,000 characters, not bytes. A 1,500,000-
        // character value keeps its first 1,024,000 chars, and multi-byte text can still exceed
        // 1 MB once encoded.
        if (value.length() > RumConstants.maxLogBytes) {
            // Truncation counts UTF-16 chars, so a surrogate pair at the cut can be split.
            value = value.substring(0, RumConstants.maxLogBytes);
        }
        spanBuilder.setAttribute(key, value);
    }

    public static void setAttribute(Span spanBuilder, String key, Boolean value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        spanBuilder.setAttribute(key, value);
    }

    public static void setAttribute(Span spanBuilder, String key, Long value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        spanBuilder.setAttribute(key, value);
    }

    public static void setAttribute(Span spanBuilder, String key, Integer value) {
        if (!isValidArgs(spanBuilder, key, value)) {
            return;
        }
        // Integers are widened to long because span attributes have no int type.
        spanBuilder.setAttribute(key, (long) value);
    }

    public static Span recordEvent(String spanName, Map<String, Object> attributes) {
        // Defaults: the span is ended at once, and the call does not flush.
        return recordEvent(spanName, attributes, true, false);
    }

    public static Span recordEvent(String spanName, Map<String, Object> attributes, boolean flush) {
        return recordEvent(spanName, attributes, flush, false);
    }

    /**
     * Fills in context attributes, converts the map into typed attributes, starts the span and
     * tags it with its own span id. The span is ended only when flush is true.
     */
    public static Span recordEvent(String spanName, Map<String, Object> attributes, boolean flush, boolean sync) {
        SpanBuilder eventRecorder = getTracer(spanName);
        // Context keys are written into the caller's map in place, so the caller sees them
        // afterwards; keys it already set are kept. With a null map the span gets no attributes at
        // all.
        if (attributes != null) {
            putIfAbsent(attributes, "session.id", SessionManager.getSessionId());
            putIfAbsent(attributes, "view.id", ViewInfo.getViewId());
            putIfAbsent(attributes, "view.name", ViewInfo.getViewName());

            putIfAbsent(attributes, "user.id", Options.getInstance().getUserId());
            putIfAbsent(attributes, "user.name", Options.getInstance().getUserName());
            putIfAbsent(attributes, "user.tags", Options.getInstance().getExtraJson());

            // The global attributes are stored as one JSON string under "properties".
            putIfAbsent(attributes, "properties", JsonUtil.toJson(Options.getInstance().getAttributes()));

            // Network fields are added only when a network snapshot is available.
            NetworkData networkInfo = NetworkInfoHolder.getNetworkData();
            if (networkInfo != null) {
                putIfAbsent(attributes, "net.model", networkInfo.getConnectionType());
                putIfAbsent(attributes, "net.ip", networkInfo.getLocalAddress());
            }

            AttributesBuilder actionAttributes = Attributes.builder();
            // Only Integer, Long, Double, Boolean and String values become attributes. Any other
            // value, for example a Float or a nested Map, is logged and skipped.
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    // An Integer is stored under a long key; for example, 42 becomes 42L.
                    actionAttributes.put(AttributeKey.longKey(entry.getKey()), Long.valueOf((Integer) entry.getValue()));
                } else if (entry.getValue() instanceof Long) {
                    actionAttributes.put(AttributeKey.longKey(entry.getKey()), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    actionAttributes.put(AttributeKey.doubleKey(entry.getKey()), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    actionAttributes.put(AttributeKey.booleanKey(entry.getKey()), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    // 限制1MB
                    String value = (String) entry.getValue();
                    // This is the same character-count cut as setAttribute(String) uses.
                    if (value != null && value.length() > RumConstants.maxLogBytes) {
                        value = value.substring(0, RumConstants.maxLogBytes);
                    }
                    actionAttributes.put(entry.getKey(), value);
                } else {
                    Logger.warning(TAG, "attribute value not support, value: " + entry.getValue());
                }
            }
            // Attributes are set on the builder before the span starts, so they are present from
            // the span's start.
            eventRecorder.setAllAttributes(actionAttributes.build());
        }


        Logger.debug(TAG, "recordEvent attribute value: " + JsonUtil.toJson(attributes));
        Span eventSpan = eventRecorder.startSpan();
        // event_id equals the span's own id, a 16-char hex string, so events and spans can be
        // matched.
        final String generateId = eventSpan.getSpanContext().getSpanId();
        OtelManager.setAttribute(eventSpan, "event_id", generateId);
        // When flush is false, the span is returned still open and the caller must end it.
        if (flush) {
            OtelManager.endSpan(eventSpan);
            //等待队列发送完毕
            if (sync) {
                // Asks every span processor to export queued spans now, not at its next scheduled
                // batch.
                sdk.getSdkTracerProvider().forceFlush();
            }
        }

        return eventSpan;
    }

    public static boolean isValidArgs(Span spanBuilder, String key, Object value) {
        if (spanBuilder == null || key == null || value == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike Map.putIfAbsent, this never stores a null value, and it leaves alone a key that is
     * present with a null value.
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
     * Builds the storage once per manager, under "<cacheDir>/<appKey>/spans", and returns the
     * cached instance on later calls.
     */
    public final FileSpanStorage buildStorageConfig(Context context) {
        if (spanStorage != null) {
            return spanStorage;
        }
        File cacheDir = context.getApplicationContext().getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();

        File storageDir = new File(cachePath, config.getAppKey());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        FileStorageConfiguration.Builder builder = FileStorageConfiguration.builder();
        // Caps each file and the whole folder using RumConstants limits.
        builder.setMaxFileSize(RumConstants.cacheLimitBytes);
        builder.setMaxFolderSize(RumConstants.maxStorageBytes);
        TimeUnit unit = TimeUnit.SECONDS;
        // Files stop taking writes after 5 s and become readable after 6 s, so reads never touch a
        // file still being written. They are no longer read once older than 7 days.
        builder.setMaxFileAgeForWriteMillis(unit.toMillis(5L));
        builder.setMinFileAgeForReadMillis(unit.toMillis(6L));
        builder.setMaxFileAgeForReadMillis(TimeUnit.HOURS.toMillis(7 * 24L));
        spanStorage = FileSpanStorage.create(new File(storageDir, "spans"), builder.build()); return spanStorage;
    }

    public final SpanToDiskExporter createPersistingExporter(SpanExporter uploadSpanExporter, Context context) {
        try {
            // The resulting exporter only writes each batch into the shared storage.
            return SpanToDiskExporter.builder(buildStorageConfig(context)).build();
        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    public final SpanExporter createDiskExporter(HttpSpanExporter uploadSpanExporter, Context context) {
        try {
            FileSpanStorage storage = buildStorageConfig(context);

            // This exporter ignores the spans handed to it and works on storage instead: each
            // export drains stored batches into the upload exporter.
            SpanExporter diskExporter = new SpanExporter() {
                @Override
                public CompletableResultCode export(Collection<SpanData> spans) {
                    try {
                        // The loop stops at the first false, when storage is empty or a batch
                        // fails.
                        while (exportFromDisk(storage, uploadSpanExporter)) {
                            Logger.verbose(TAG, "export from disk success ");
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "export from disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }
                    // A failed batch still yields success here; it stays in pendingBatch for the
                    // next call.
                    return CompletableResultCode.ofSuccess();
                }

                // Flush sends at most one stored batch, unlike export, which loops.
                public CompletableResultCode flush() {
                    try {
                        if (exportFromDisk(storage, uploadSpanExporter)) {
                            Logger.debug(TAG, "flush disk success ");
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "flush disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }
                    return CompletableResultCode.ofSuccess();
                }

                @Override
                public CompletableResultCode shutdown() {
                    try {
                        // Closes the FileSpanStorage that the persisting exporter also writes to.
                        storage.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "shutdown disk exception ", e);
                        return CompletableResultCode.ofFailure();
                    }
                    return CompletableResultCode.ofSuccess();
                }
            };
            return diskExporter;
        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exports the oldest stored batch; false when none is left or the export failed. A failed
     * batch is kept in memory and tried again, since the storage drops an item once it is read.
     */
    public static synchronized boolean exportFromDisk(FileSpanStorage storage, SpanExporter exporter) throws IOException {
        // A new iterator is taken on each call. The next batch is pulled only when nothing is
        // pending.
        if (pendingBatch == null) {
            Iterator<Collection<SpanData>> iterator = storage.iterator();
            if (!iterator.hasNext()) {
                return false;
            }
            pendingBatch = iterator.next();
        }
        // Waits up to 10 s for the export. A timeout counts as a failure and keeps the batch
        // pending.
        if (!exporter.export(pendingBatch).join(10, TimeUnit.SECONDS).isSuccess()) {
            return false;
        }
        // The batch is cleared only after a successful export, so the next call reads a new batch.
        pendingBatch = null;
        return true;
    }
}
