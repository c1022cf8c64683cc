/*
 * Posts a JSON body of application and device attributes to the configured endpoint whenever spans
 * are exported, and reports HTTP outcomes through an optional ResultCallback. export builds a new
 * JsonObject, fills it through addDefaultAttributes from the Options singleton and
 * DeviceIdentityProvider, then passes it to HttpUtils.postAsync with the stored endpoint, headers
 * and callback. handleResponse and handleFailure turn an HttpResponse or a thrown error into
 * callback calls or a failed result code. shutdown only flips an atomic flag, and flush always
 * succeeds. Static helpers pick an HttpSenderProvider through ServiceLoader and build header maps
 * that can hold several values per key.
 */
package com.tordenix.rum.android.sdk.exporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.HttpResponse;
import io.opentelemetry.sdk.common.export.HttpSender;
import io.opentelemetry.sdk.common.export.HttpSenderProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import com.tordenix.rum.android.sdk.json.JsonObject;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.exporter2.HttpUtils;
import com.tordenix.rum.android.sdk.device.DeviceIdentityProvider;
import com.tordenix.rum.android.sdk.log.Logger;

public class OtlpHttpSpanExporter implements SpanExporter {

    public static final String TAG = "CustomOtlpHttpSpanExporter";
    public static final long DEFAULT_TIMEOUT_SECONDS = 10L;
    public static final long DEFAULT_CONNECT_TIMEOUT_SECONDS = 10L;
    /**
     * Only the first shutdown() call moves this from false to true; later calls find it already
     * set.
     */
    public final AtomicBoolean shutdownFlag = new AtomicBoolean();
    public String endpoint;
    /**
     * The default supplier returns null, so buildHeaders skips the supplier step unless this is
     * replaced.
     */
    public Supplier<Map<String, String>> headersSupplier = () -> null;
    /**
     * Held in nanoseconds, so the 10 second default is 10,000,000,000.
     */
    public long exportTimeoutNanos = TimeUnit.SECONDS.toNanos(DEFAULT_TIMEOUT_SECONDS);
    public long connectTimeoutNanos = TimeUnit.SECONDS.toNanos(DEFAULT_CONNECT_TIMEOUT_SECONDS);
    public boolean compressionEnabled = false;



    public ExecutorService executor;
    /**
     * The constructor replaces this initial map with the caller's map, which export sends as is on
     * every call.
     */
    public Map<String, String> headers = new HashMap<>();

    /**
     * headers is stored by reference, not copied, so later changes to the caller's map are seen
     * here.
     */
    public OtlpHttpSpanExporter(String endpoint, Map<String, String> headers, ResultCallback callback) {
        this.endpoint = endpoint;
        this.headers = headers;
        this.callback = callback;
        this.initialize();
    }

    public static OtlpHttpSpanExporterBuilder builder() {
        return new OtlpHttpSpanExporterBuilder();
    }

    /**
     * Supplier headers are put first and static headers are merged after them, so a key present in
     * both ends up with two values. For example, supplier X=a and header X=b give X=[a, b].
     */
    private Map buildHeaders() {
        Map<String, List<String>> result = new HashMap<>();
        Map<String, String> supplierResult = (Map) this.headersSupplier.get();
        if (supplierResult != null) {
            supplierResult.forEach((k, v) -> {
                putHeader(result, k, v);
            });
        }

        this.headers.forEach((k, v) -> {
            mergeHeader(result, k, v);
        });
        return result;
    }

    /**
     * Providers are keyed by class name, so several instances of one class collapse to a single
     * entry. No providers throws. One provider is returned. With several, an empty setting logs a
     * warning and returns whichever entry the HashMap yields first, a name that matches no
     * provider throws, and a matching name selects that provider.
     */
    public static HttpSenderProvider loadSenderProvider() {
        Map<String, HttpSenderProvider> httpSenders = new HashMap();
        Iterator it = ServiceLoader.load(HttpSenderProvider.class, HttpSender.class.getClassLoader()).iterator();

        while(it.hasNext()) {
            HttpSenderProvider selectableSenderProvider = (HttpSenderProvider)it.next();
            httpSenders.put(selectableSenderProvider.getClass().getName(), selectableSenderProvider);
        }

        if (httpSenders.isEmpty()) {
            throw new IllegalStateException("No HttpSenderProvider found on classpath. Please add dependency on opentelemetry-exporter-sender-okhttp or opentelemetry-exporter-sender-jdk");
        } else if (httpSenders.size() == 1) {
            return httpSenders.values().stream().findFirst().get();
        } else {
            String senderProviderClassName = io.opentelemetry.common.impl.ConfigUtil.getString("io.opentelemetry.exporter.internal.http.HttpSenderProvider", "");
            if (senderProviderClassName.isEmpty()) {
                Logger.warning(TAG ,"Multiple HttpSenderProvider found. Please include only one, or specify preference setting io.opentelemetry.exporter.internal.http.HttpSenderProvider to the FQCN of the preferred provider.");
                return httpSenders.values().stream().findFirst().get();
            } else if (!httpSenders.containsKey(senderProviderClassName)) {
                throw new IllegalStateException("No HttpSenderProvider matched configured io.opentelemetry.exporter.internal.http.HttpSenderProvider: " + senderProviderClassName);
            } else {
                return httpSenders.get(senderProviderClassName);
            }
        }
    }

    public final void initialize() {
        // No sender is set up here; export posts through HttpUtils.
    }

    @Override
    public CompletableResultCode shutdown() {
        // compareAndSet succeeds only for the first call, and both branches return success; a
        // repeat call only adds a log line.
        if (!this.shutdownFlag.compareAndSet(false, true)) {
            Logger.info(TAG, "Calling shutdown() multiple times.");
            return CompletableResultCode.ofSuccess();
        } else {
            return CompletableResultCode.ofSuccess();
        }
    }

    /**
     * Replaces any list already stored under the key with a one-element list.
     */
    public static void putHeader(Map<String, List<String>> headers, String key, String value) {
        headers.put(key, Collections.singletonList(value));
    }

    public static void mergeHeader(Map<String, List<String>> headers, String key, String value) {
        // An absent key gets a one-element list. A present key gets a new list from concatLists,
        // which is needed because singletonList cannot be appended to.
        headers.merge(key, Collections.singletonList(value), OtlpHttpSpanExporter::concatLists);
    }

    /**
     * Copies list1 first so that neither input list is changed.
     */
    public static List<String> concatLists(List<String> list1, List<String> list2) {
        List<String> result = new ArrayList(list1);
        result.addAll(list2);
        return result;
    }

    /**
     * Overwrites any existing "ai", "di" and "v" keys in the given object. App key, version and
     * name come from Options. Device id and OS version come from DeviceIdentityProvider, built
     * with the Options context.
     */
    public final void addDefaultAttributes(JsonObject jsonObject) {
        Options options = Options.getInstance();

        // Application info
        JsonObject ai = new JsonObject();
        ai.put("ae", 0);
        ai.put("ai", options.getAppKey());
        ai.put("av", options.getAppVersion());
        ai.put("an", options.getAppName());
        jsonObject.put("ai", ai);

        // Device info; memory, locale and screen size are fixed values
        DeviceIdentityProvider deviceIdentityProvider = DeviceIdentityProvider.getInstance(options.getContext());
        JsonObject di = new JsonObject();
        di.put("di", deviceIdentityProvider.getDeviceInfo().getDeviceId());
        di.put("a", "user");
        di.put("omv", deviceIdentityProvider.getOsInfo().getVersion());
        di.put("ot", 1);
        di.put("ram", 1024D);
        di.put("rom", 1024D);
        di.put("l", "zh-Hans-CN");
        di.put("ds", "1170*2532");
        jsonObject.put("di", di);
        jsonObject.put("v", "0.0.0.99-SNAPSHOT");

    }

    /**
     * Reads the status from response, not from the statusCode argument. A 2xx code decodes the
     * body with the platform default charset and passes it as the callback's result, so 204 counts
     * as success while 302 takes the error path with the status message. A RuntimeException from
     * decoding or from the success callback itself is caught, so the callback can then be called a
     * second time with an error.
     */
    public void handleResponse(CompletableResultCode result, int statusCode, HttpResponse response) {
        int responseCode = response.getStatusCode();

        try {
            if (responseCode >= 200 && responseCode < 300) {
                String body = new String(response.getResponseBody());
                Logger.info(TAG, "config body: %s", body);
                if (callback != null) {
                    callback.onResult(body, null);
                }
            } else {
                Logger.warning(TAG, "The request was not successful. Status code: %d", responseCode);
                if (callback != null) {
                    callback.onResult(null, response.getStatusMessage());
                }
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "config body failed, %s", e.getMessage());
            if (callback != null) {
                callback.onResult(null, e.getLocalizedMessage());
            }
        }

    }

    /**
     * Marks result as failed with the throwable; the callback is not called on this path.
     */
    public void handleFailure(CompletableResultCode result, int statusCode, Throwable throwable) {
        Logger.warning(TAG, "The request could not be executed. Full error message: %s", throwable.getMessage());
        result.failExceptionally(throwable);
    }

    /**
     * The returned code is already complete and reflects only the boolean from postAsync. The
     * server's reply reaches only the callback passed along.
     */
    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        JsonObject jsonObject = new JsonObject();
        addDefaultAttributes(jsonObject);
        // Only the default attributes are sent; the spans themselves are not serialized.
        boolean sendStatus = HttpUtils.postAsync(this.endpoint, this.headers, jsonObject, callback);
        if (sendStatus) {
            return CompletableResultCode.ofSuccess();
        }
        return CompletableResultCode.ofFailure();
    }

    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    /**
     * May be null: handleResponse checks before each call, and export passes it to postAsync
     * unchanged.
     */
    public ResultCallback callback;

    /**
     * In handleResponse calls, result holds the body on success and is null otherwise, when error
     * carries a status or exception message.
     */
    public interface ResultCallback {
        void onResult(String result, String error);
    }
}
