/*
 * Loads, fetches and applies the remote RUM configuration. loadAndApply first returns the cached
 * copy from SharedPreferences, falling back to the bundled config.json asset, and then calls
 * fetch, which asks the OtelManager for a new config that is reported back through onResult. A
 * response with code 10000 or 20110 is saved, applied to the Options, and passed to the registered
 * listeners and then to the Flutter plugin. Any other outcome schedules a retry on the main
 * looper. fetch and scheduleRetry share retryCount, and init must run before anything else because
 * agentContext and configFetcher start out null.
 */
package com.tordenix.rum.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.HeaderEntry;
import com.tordenix.rum.android.sdk.model.ReportBatch;
import com.tordenix.rum.android.sdk.model.ReportRecord;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.model.ResponseListener;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigManager implements OtlpHttpSpanExporter.ResultCallback {
    public static final String TAG = "ConfigManager";
    public static final int SUCCESS_CODE = 10000;
    public static final int SUCCESS_CODE_ALT = 20110;
    /**
     * fetch counts its calls, and scheduleRetry stops once the count reaches this value. After
     * resetAndFetch this allows three requests in total: the first one and two retries.
     */
    public static final int MAX_RETRIES = 3;
    public static final long RETRY_DELAY_MS = 2000;

    /**
     * A copy-on-write list lets dispatchConfig iterate while listeners are being added or removed.
     */
    public final List<ResponseListener> listeners =
            new CopyOnWriteArrayList<>();

    public final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Bound to the main looper, so retried fetches are posted to and run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Options agentContext;
    public OtelManager configFetcher;

    public ConfigManager() {

    }

    public static synchronized ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Options agentContext, OtelManager configFetcher) {
        this.agentContext = agentContext;
        this.configFetcher = configFetcher;
    }

    /**
     * The config must not be null, because buildFlutterConfig reads it directly. Nothing is sent
     * when buildFlutterConfig returns null. The static plugin method is called by reflection, and
     * any Throwable it raises, such as a missing method, is logged instead of being passed to the
     * caller.
     */
    public final void notifyFlutter(ResponseData config) {
        Map<String, Object> flutterConfig = this.buildFlutterConfig(config);
        if (flutterConfig != null) {
            try {
                Class<?> cc = AlibabaCloudRUMFlutterPlugin.class;
                Method method = cc.getDeclaredMethod("setNetworkTraceConfig", Map.class);
                method.setAccessible(true);
                method.invoke(null, flutterConfig);
            } catch (Throwable tw) {
                Logger.warning("AlibabaCloudRUM", "<notifyFlutterConfigChanged> error. error: %s", tw.getMessage());
            }
        }
    }

    /**
     * Returns null when the asset text cannot be parsed, because parseConfig catches the error.
     */
    public final ResponseData loadAssetConfig() {
        String jsonConfig = Utils.readAssetAsString(agentContext.getContext(), "config.json");
        return parseConfig(jsonConfig);
    }

    public final ResponseData loadLocalConfig() {
        Context context = agentContext.getContext();
        // The preference file is named after the app key from OptionsHolder plus "_rum".
        // saveLocalConfig writes to a file named from agentContext's app key.
        String preName = Options.OptionsHolder.getInstance().getAppKey() + "_rum";
        SharedPreferences pre = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
        if (pre != null) {
            String json = pre.getString("localConfig", "");
            // A missing or unparsable cached value gives null here and falls back to the asset.
            ResponseData cfg = parseConfig(json);
            if (cfg == null) {
                return loadAssetConfig();
            }
            return cfg;
        }
        return loadAssetConfig();
    }

    public final void scheduleRetry() {
        if (retryCount.get() >= MAX_RETRIES) {
            return;
        }

        // The delay grows with the count. After the first request the count is 1, so the retry
        // waits 2000 ms. The next retry waits 4000 ms. At a count of 3 no further retry is posted.
        handler.postDelayed(this::fetch, retryCount.get() * RETRY_DELAY_MS);
    }

    public ResponseData loadAndApply() {
        ResponseData result = loadLocalConfig();
        if (result != null) {
            // Here the cached session id is set even if it is empty. onResult only sets a
            // non-empty session id.
            SessionManager.setPendingSessionId(result.getSessionId());
        }
        // The cached or asset config is returned right away. The fetched one is applied later
        // through onResult.
        fetch();
        return result;
    }

    public void resetAndFetch() {
        if (!agentContext.enabled) {
            return;
        }
        // Resetting the count gives a full new retry budget. Nothing is fetched while the agent is
        // disabled.
        retryCount.set(0);
        fetch();
    }

    public void dispatchConfig(ResponseData data) {
        for (ResponseListener l : listeners) {
            l.onResponse(data);
        }
        notifyFlutter(data);
    }

    /**
     * The request is issued before the count goes up, and this count is what the MAX_RETRIES limit
     * in scheduleRetry measures.
     */
    public void fetch() {
        configFetcher.fetchConfig(this);
        retryCount.getAndIncrement();
    }

    @Override
    public void onResult(String message, String error) {
        Logger.debug(TAG, "onHandleResponse: config : %s", message);
        if (error != null) {
            scheduleRetry();
            return ;
        }

        ResponseData data = parseConfig(message);
        if (data == null) {
            scheduleRetry();
            return ;
        }
        Logger.debug(TAG, "onHandleResponse: config body %s; config ip: %s", message, data.getClientIp());
        // The server time is used to calibrate the clock before the code is checked, so a response
        // with code 0 still calibrates it.
        TimeSource.calibrate(data.getServerTime());

        int code = data.getResponseCode();
        if (code == 0) {
            scheduleRetry();
            return ;
        }

        if (SUCCESS_CODE == code || SUCCESS_CODE_ALT == code) {
            // The raw message is cached before the stopped check, so it is stored even
            // when it is not applied.
            saveLocalConfig(message);

            // Once stopped, a successful config is saved but not applied or dispatched.
            if (agentContext.isStopped()) {
                return ;
            }

            agentContext.setRumConfig(data);
            // The enabled flag follows the model flag of the newly applied config.
            agentContext.setEnabled(data.isModelEnabled());

            String sessionId = data.getSessionId();
            // An empty session id leaves the pending session unchanged.
            if (!TextUtils.isEmpty(sessionId)) {
                SessionManager.setPendingSessionId(sessionId);
            }

            if (!TextUtils.isEmpty(data.getClientIp())) {
                NetworkInfoHolder.saveLocalAddress(data.getClientIp());
            }

            dispatchConfig(data);
        } else {
            scheduleRetry();
        }
    }

    public final void saveLocalConfig(String message) {
        Context context = agentContext.getContext();
        String preName = agentContext.getAppKey() + "_rum";
        SharedPreferences pre = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
        if (pre != null) {
            SharedPreferences.Editor edit = pre.edit();
            edit.putString("localConfig", message);
            // apply overwrites the previous cache and writes to disk asynchronously, so the value
            // may not yet be on disk when this method returns.
            edit.apply();
        } else {
            Logger.error(TAG, "save local config failed");
        }
    }

    /**
     * Returns null on any parse exception and logs it, so callers treat null as "no usable
     * config".
     */
    public final ResponseData parseConfig(String message) {
        ResponseData result = null;
        try {
            result = JsonUtil.fromJson(ResponseData.class, message);
        } catch (Exception e) {
            Logger.error(TAG, "Parse config failed: %s", e.getMessage());
        }
        return result;
    }

    /**
     * Duplicates are rejected by equals, so a listener is notified at most once per dispatch.
     */
    public void addListener(ResponseListener listener) {
        if (listeners.contains(listener)) {
            return ;
        }

        listeners.add(listener);
    }

    public void removeListener(ResponseListener listener) {
        if (!listeners.contains(listener)) {
            return ;
        }

        listeners.remove(listener);
    }

    public Map<String, Object> getFlutterConfig() {
        ResponseData data = loadLocalConfig();
        return buildFlutterConfig(data);
    }

    /**
     * Returns null when there is no header trace config or its white list is null or empty.
     * Otherwise it returns {"enableNetworkTrace": true, "networkTraceConfig": {"uwl": [...]}}. For
     * example, a record with route "/api", an empty name, time 5 and no headers becomes {"r":
     * "/api", "t": 5}. "r" and "n" are left out when empty, "t" is always set, and "rhr" appears
     * only when headers is non-null; an empty header list gives an empty "rhr".
     */
    public Map<String, Object> buildFlutterConfig(ResponseData data) {
        ReportBatch batch = data.getHeaderTraceConfig();
        if (batch == null) {
            return null;
        }

        List<ReportRecord> reportRecords = batch.getWhiteList();
        if (reportRecords == null || reportRecords.isEmpty()) {
            return null;
        }

        Map<String, Object> networkTraceConfig = new HashMap<>();

        // networkTraceConfig["uwl"]
        List<Map<String, Object>> reportRecordConfigMapList = new ArrayList<>();
        for (ReportRecord reportRecord: reportRecords) {
            Map<String, Object> reportRecordConfigMap = new HashMap<>();
            if (!TextUtils.isEmpty(reportRecord.getRoute())) {
                // networkTraceConfig["uwl"]["r"]
                reportRecordConfigMap.put("r", reportRecord.getRoute());
            }
            if (!TextUtils.isEmpty(reportRecord.getName())) {
                // networkTraceConfig["uwl"]["n"]
                reportRecordConfigMap.put("n", reportRecord.getName());
            }
            // networkTraceConfig["uwl"]["t"]
            reportRecordConfigMap.put("t", reportRecord.getTime());

            if (reportRecord.getHeaders() != null) {
                List<Map<String, Object>> headerEntryConfigMapList = new ArrayList<>();
                for (HeaderEntry headerEntry: reportRecord.getHeaders()) {
                    // networkTraceConfig["uwl"]["rhr"][i]
                    Map<String, Object> headerEntryConfigMap = new HashMap<>();
                    // networkTraceConfig["uwl"]["rhr"][i]["rht"]
                    headerEntryConfigMap.put("rht", headerEntry.getHeaderType());
                    // networkTraceConfig["uwl"]["rhr"][i]["rhsr"]
                    headerEntryConfigMap.put("rhsr", headerEntry.getSampleRate());
                    // networkTraceConfig["uwl"]["rhr"][i]["rhk"]
                    headerEntryConfigMap.put("rhk", headerEntry.getHeaderKey());
                    // networkTraceConfig["uwl"]["rhr"][i]["rhv"]
                    headerEntryConfigMap.put("rhv", headerEntry.getHeaderValue());
                    headerEntryConfigMapList.add(headerEntryConfigMap);
                }
                reportRecordConfigMap.put("rhr", headerEntryConfigMapList);
            }

            reportRecordConfigMapList.add(reportRecordConfigMap);
        }
        networkTraceConfig.put("uwl", reportRecordConfigMapList);

        Map<String, Object> result = new HashMap<>();
        // enableNetworkTrace
        result.put("enableNetworkTrace", true);
        // networkTraceConfig
        result.put("networkTraceConfig", networkTraceConfig);
        return result;
    }

    /**
     * The instance is created when getInstance first touches this holder class.
     */
    public static class InstanceHolder {
        public static final ConfigManager INSTANCE = new ConfigManager();
    }
}
