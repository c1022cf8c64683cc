/*
 * Catches uncaught Java exceptions, saves a snapshot of each to SharedPreferences, and reports it
 * as a "JavaCrash" exception event later. start() must run to install this object as the default
 * handler. The handler seen at construction is kept and is called after saving, so the app's
 * earlier crash handling still follows. saveLocalCrash writes in the dying process;
 * loadLocalCrash, run from start(), reads that entry in the next process, reports it through
 * reportCrash and then deletes it. Only one crash slot exists, under the key "localJavaCrash".
 */
package com.tordenix.rum.capture.javacrash;

import java.util.HashMap;
import com.tordenix.rum.android.sdk.json.JsonUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.crash.CrashRecord;
import com.tordenix.rum.android.sdk.crash.CrashReport;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.core.CapturePipeline;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.core.model.network.NetworkData;

import java.util.AbstractMap;

public class CaptureJavaCrashPipeline extends CapturePipeline<CrashReport> implements Thread.UncaughtExceptionHandler {

    public static String TAG = "javaCrash";
    public final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Volatile because uncaughtException runs on whichever thread crashed, while start and
     * stopCapture change the flag from other threads.
     */
    public volatile boolean enabled = false;


    public CaptureJavaCrashPipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
        // Captured at construction, so the handler chained to is whichever was the default then,
        // not at the time start() runs.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void handleCrash(CrashRecord crashRecord) {
        reportCrash(crashRecord);
    }

    /**
     * The preferences file name is the app key plus "_rum" and must match the name saveLocalCrash
     * writes to.
     */
    public final void loadLocalCrash() {
        SharedPreferences localSharedPreferences = context.getContext()
                .getSharedPreferences(context.getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            String crashString = localSharedPreferences.getString("localJavaCrash", null);
            if (!TextUtils.isEmpty(crashString)) {
                try {
                    CrashRecord crashRecord = JsonUtil.fromJson(CrashRecord.class, crashString);
                    if (crashRecord != null) {
                        reportCrash(crashRecord);
                        // The entry is removed only after a successful parse and report. If
                        // parsing throws, the entry stays and is read again on the next call.
                        localSharedPreferences.edit().remove("localJavaCrash").apply();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Error parsing javaCrash data: " + e.getMessage(), e);
                }

            }
        } else {
            Logger.error(TAG, "getCrashJSONFile error SharedPreferences is null");
        }
    }

    public void restoreLocalCrash() {
        loadLocalCrash();
    }

    @Override
    public void start() {
        enabled = true;
        // stopCapture only clears enabled; this handler stays installed and from then on just
        // forwards crashes to defaultHandler.
        Thread.setDefaultUncaughtExceptionHandler(this);
        loadLocalCrash();
    }

    public boolean stopCapture() {
        enabled = false;
        return true;
    }

    /**
     * Reads the CrashRecord slots in the same pairing saveLocalCrash wrote them. Category holds
     * the session id, durationMs the timestamp, sessionId the exception message, osVersion the
     * class name, appName the stack JSON and timestamp the thread id. A change on one side must be
     * mirrored on the other.
     */
    public final void reportCrash(CrashRecord crashRecord) {

        AbstractMap attributesMap = new HashMap();
        attributesMap.put("session.id", crashRecord.getCategory());
        attributesMap.put("timestamp", crashRecord.getDurationMs());
        attributesMap.put("event_type", "exception");
        attributesMap.put("exception.escaped", false);
        attributesMap.put("exception.type", "crash");
        attributesMap.put("exception.subtype", "java");
        attributesMap.put("exception.caused_by", crashRecord.getSessionId());
        attributesMap.put("exception.name", crashRecord.getOsVersion());
        attributesMap.put("exception.stack", crashRecord.getAppName());
        attributesMap.put("exception.thread_id", crashRecord.getTimestamp());
        attributesMap.put("thread.name", crashRecord.getThreadName());
        attributesMap.put("view.id", crashRecord.network);
        attributesMap.put("view.name", crashRecord.carrier);
        attributesMap.put("user.id", crashRecord.locale);
        attributesMap.put("user.name", crashRecord.model);
        attributesMap.put("user.tags", crashRecord.manufacturer);
        attributesMap.put("properties", crashRecord.os);
        attributesMap.put("exception.message", crashRecord.getSessionId());
        // The network fields are filled only when NetworkData was available at save time, so they
        // are added only when non-null.
        if (crashRecord.traceId != null) {
            attributesMap.put("net.model", crashRecord.traceId);
        }
        if (crashRecord.processName != null) {
            attributesMap.put("net.ip", crashRecord.processName);
        }
        OtelManager.recordEvent("JavaCrash", attributesMap, true,true);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // When disabled nothing is saved, but the previous handler still receives the crash, so
        // the app's earlier handling runs unchanged.
        if (!enabled) {
            Log.d(TAG, "disabled");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
            return;
        }
        try {
            saveLocalCrash(new CrashReport(thread, throwable));
        } catch (Throwable t) {
            Log.e(TAG, " error " + t.getMessage(), t);
        } finally {
            // hand the crash on to the previously installed handler
            if (defaultHandler != null) {
                Log.d(TAG, "originalHandler");
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }


    /**
     * Saves without reporting or forwarding. The record is reported on the next loadLocalCrash and
     * overwrites any unreported record already stored.
     */
    public void handleThrowable(CrashReport report) {
        saveLocalCrash(report);
    }

    public final void saveLocalCrash(CrashReport report) {

        long currentTimeMillis = TimeSource.now();

        CrashRecord crashRecord = new CrashRecord();
        crashRecord.setSessionId(report.getThrowable().getMessage()); // exception message
        crashRecord.setAppName(JsonUtil.toJson(report.getReportData())); // StackTrace
        crashRecord.setOsVersion(report.getThrowable().getClass().getName()); //exception.name
        crashRecord.setTimestamp(report.getThread().getId());// threadId
        crashRecord.setThreadName(report.getThread().getName());// threadName
        crashRecord.setDurationMs(currentTimeMillis);
        crashRecord.setCategory(SessionManager.getSessionId());
        crashRecord.network = ViewInfo.getViewId();
        crashRecord.carrier = ViewInfo.getViewName();
        crashRecord.locale = Options.getInstance().getUserId();
        crashRecord.model = Options.getInstance().getUserName();
        crashRecord.manufacturer = Options.getInstance().getExtraJson();
        crashRecord.os = JsonUtil.toJson(Options.getInstance().getAttributes());
        NetworkData networkData = NetworkInfoHolder.getNetworkData();
        if (networkData != null) {
            crashRecord.traceId = networkData.getConnectionType();
            crashRecord.processName = networkData.getLocalAddress();
        }
        String json = JsonUtil.toJson(crashRecord);
        SharedPreferences localSharedPreferences = context.getContext()
                .getSharedPreferences(context.getAppKey() + "_rum", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor editor = localSharedPreferences.edit();
            editor.putString("localJavaCrash", json);
            // commit() writes synchronously, unlike apply(). This matters because when called from
            // uncaughtException the process is about to be handed to the previous handler.
            editor.commit();
        } else {
            Logger.error(TAG, "save local javaCrash failed");
        }
    }
}
