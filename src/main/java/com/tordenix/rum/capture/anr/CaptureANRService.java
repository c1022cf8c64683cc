/*
 * Detects application-not-responding states in two ways: through a native SIGQUIT handler that
 * calls onSigQuitReceived, and through a watchdog. In the watchdog, the main thread stamps
 * lastHeartbeat every second while a single scheduler thread checks every two seconds whether the
 * stamp is more than five seconds old. A stall triggers an ActivityManager query for this process
 * in NOT_RESPONDING state, and a confirmed or signalled ANR is filled with a thread dump plus CPU,
 * memory, session, view, user and network data before being passed to AnrCapturePipeline.complete.
 * Install also sends an ANR previously saved as JSON in SharedPreferences and then removes it.
 */
package com.tordenix.rum.capture.anr;

import com.tordenix.rum.android.sdk.json.JsonUtil;
import java.util.HashMap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.anr.AnrCapturePipeline;
import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.stacktrace.StackTraceUtil;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CaptureANRService extends BaseCaptureService {

    /**
     * The flag is static, so it is shared by all instances and the native library is loaded only
     * once; startMonitoring can also set it directly.
     */
    public static boolean libraryLoaded = false;

    public static final String TAG = "CaptureANRService";
    public static CaptureANRService instance;
    public final Context appContext;
    public final Handler mainHandler;
    public ScheduledExecutorService scheduler;
    /**
     * Latches the current stall so that detectAnr runs only once per stall, and is cleared once
     * the heartbeat becomes fresh again.
     */
    public final AtomicBoolean anrReported = new AtomicBoolean(false);
    /**
     * Holds elapsedRealtime in milliseconds, written on the main thread and read on the scheduler
     * thread, which is why it is atomic.
     */
    public final AtomicLong lastHeartbeat = new AtomicLong(0);

    public static final long HEARTBEAT_INTERVAL_MS = 2000; // Interval of the stall check in milliseconds
    /**
     * Worked example: if the main thread blocks right after a beat at t=0, the checks at 2000 and
     * 4000 see gaps within the limit, and the check at 6000 sees 6000 > 5000 and detects the
     * stall. Detection therefore lands roughly 5 to 7 seconds after the block begins.
     */
    public static final long STALL_THRESHOLD_MS = 5000; // Consider app stalled after 5 seconds

    public CaptureANRService(Options options, OtelManager otelManager) {
        super(options, otelManager, new AnrCapturePipeline(options, otelManager));
        this.appContext = options.getContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newScheduledThreadPool(1);
        instance = this;
    }

    public static CaptureANRService createInstance(Options options,
                                                                   OtelManager otelManager) {

        return new CaptureANRService(options, otelManager);
    }

    /**
     * This is invoked when the native SIGQUIT handler fires. It reports immediately without the
     * ActivityManager confirmation, and does nothing when no instance exists.
     */
    public static void onSigQuitReceived() {
        Logger.info(TAG, "SIGQUIT signal received");
        if (instance != null) {
            instance.reportAnr();
        }
    }

    public static void loadNativeLibrary() {
        if (libraryLoaded) {
            return; // Library already loaded
        }
        try {
            // 尝试加载 ANR 相关的本地库
            System.loadLibrary("anrmonitor");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "loadLibrary anrmonitor error: " + e.getMessage());
            // The error is rethrown after logging, so install stops before registering the handler
            // or starting monitoring. libraryLoaded stays false, so a later call retries the load.
            throw e;
        }
    }

    @Override
    public void uninstall(ReportConfig config) {
        Logger.verbose(TAG, "start uninstall");
        if (scheduler != null) {
            // A shut-down executor rejects new tasks, which is why startMonitorTask creates a
            // replacement when monitoring is restarted.
            scheduler.shutdown();
        }
        // This removes the self-reposting heartbeat runnable along with anything else posted
        // through this handler.
        mainHandler.removeCallbacksAndMessages(null);
        Logger.verbose(TAG, "end uninstall");

    }

    @Override
    public void install(ReportConfig config) {
        Logger.verbose(TAG, "start install");
        loadNativeLibrary();
        // 注册SIGQUIT信号处理
        registerSigQuitHandler();
        // The heartbeat is seeded before the checker starts, so the first check does not compare
        // against the initial 0 and report a stall.
        lastHeartbeat.set(SystemClock.elapsedRealtime());
        startHeartbeat();
        startMonitorTask();
        reportSavedAnr();
        Logger.verbose(TAG, "end install");
    }

    // Sets the library loaded state and starts monitoring without loading the native library
    public void startMonitoring(boolean testLibraryLoaded) {
        // This path skips loadNativeLibrary and registerSigQuitHandler, so only the watchdog and
        // the resend of a saved ANR run.
        libraryLoaded = testLibraryLoaded;

        Logger.verbose(TAG, "start install");
        lastHeartbeat.set(SystemClock.elapsedRealtime());
        startHeartbeat();
        startMonitorTask();
        reportSavedAnr();
        Logger.verbose(TAG, "end install");
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public String getServiceName() {
        return "";
    }

    public final void startHeartbeat() {
        // The runnable reposts itself every 1000 ms. While the main thread is blocked it cannot
        // run, and the resulting ageing of lastHeartbeat is the stall signal.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastHeartbeat.set(SystemClock.elapsedRealtime());
                mainHandler.postDelayed(this, 1000L);
            }
        });
    }

    public final void startMonitorTask() {
        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        // Fixed delay means the next check starts 2000 ms after the previous one ends, and the
        // first check runs 2000 ms after scheduling.
        scheduler.scheduleWithFixedDelay(this::checkStall,
                HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public final void checkStall() {
        long currentTime = SystemClock.elapsedRealtime();
        long lastBeat = lastHeartbeat.get();

        // A gap of exactly 5000 ms still counts as responsive, and any fresh beat resets the
        // latch.
        if (currentTime - lastBeat > STALL_THRESHOLD_MS) {
            // App appears to be stalled
            if (!anrReported.get()) {
                // The flag is set before detectAnr runs, so later checks during the same stall
                // skip detection even when no NOT_RESPONDING entry is found.
                anrReported.set(true);
                detectAnr();
            }
        } else {
            // App is responsive, reset ANR reported flag
            anrReported.set(false);
        }
    }

    public void detectAnr() {
        try {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // The list may be null, and only an entry with this process's pid in NOT_RESPONDING
            // state leads to a report.
            List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();

            if (processes != null) {
                for (ActivityManager.ProcessErrorStateInfo processInfo : processes) {
                    if (processInfo.pid == android.os.Process.myPid() &&
                            processInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        // ANR detected in our process
                        Logger.error(TAG, "ANR detected in process: " + processInfo.processName);
                        reportAnr();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are caught here, because an exception escaping a scheduleWithFixedDelay
            // task would cancel all later checks.
            Logger.error(TAG, "Error checking ANR status", e);
        }
    }

    public final void reportAnr() {
        AnrInfo anrInfo = new AnrInfo();
        anrInfo.timestamp = TimeSource.now();
        anrInfo.processName = appContext.getPackageName();
        anrInfo.pid = android.os.Process.myPid();

        try {
            // The thread dump is taken first, before the slower reads of /proc/cpuinfo and the
            // memory statistics.
            onRequest(anrInfo);
            anrInfo.cpuInfo = readCpuInfo();
            anrInfo.memoryInfo = readMemoryInfo();

            anrInfo.sessionId = SessionManager.getSessionId();
            // These AnrInfo fields carry the view id, view name, user id, user name, extra JSON
            // and attributes JSON. sendAnrEvent reads them back as view.id, view.name, user.id,
            // user.name, user.tags and properties.
            anrInfo.appVersion = ViewInfo.getViewId();
            anrInfo.deviceModel = ViewInfo.getViewName();
            anrInfo.osVersion = Options.getInstance().getUserId();
            anrInfo.locale = Options.getInstance().getUserName();
            anrInfo.buildId =  Options.getInstance().getExtraJson();
            anrInfo.userId = JsonUtil.toJson(Options.getInstance().getAttributes());
            NetworkData data = NetworkInfoHolder.getNetworkData();
            // When no network data is available, timezone and extra stay unset, and sendAnrEvent
            // then omits net.model and net.ip.
            if(data != null){
                anrInfo.timezone = data.getConnectionType();
                anrInfo.extra = data.getLocalAddress();
            }

            ((AnrCapturePipeline)pipeline).complete(anrInfo);
        } catch (Exception e) {
            // Any failure while collecting is logged, and complete is not called for this ANR.
            Logger.error(TAG, "Error collecting ANR information", e);
        }
    }

    public final void reportSavedAnr(){
        // Reads from a preferences file named after the app key plus "_rum", using the context
        // held by the base class.
        SharedPreferences prefs = context.getContext().getSharedPreferences(context.getAppKey() + "_rum", Context.MODE_PRIVATE);
        if(prefs != null){
            String jsonAnr = prefs.getString("localAnr", null);
            // A null or empty stored value means there is nothing to resend.
            if(!TextUtils.isEmpty(jsonAnr)){
                try {
                    // 解析ANR数据
                    AnrInfo anrInfo = JsonUtil.fromJson(AnrInfo.class, jsonAnr);
                    // The key is removed only after a non-null parse and a send that does not
                    // throw. Otherwise the saved data stays and is retried on the next install or
                    // resendLocalAnr.
                    if( anrInfo != null){
                        // 上报解析后的ANR数据
                        sendAnrEvent(anrInfo);
                        // 处理完成后记得清除SharedPreferences中的数据
                        prefs.edit().remove("localAnr").apply();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Error parsing ANR data: " + e.getMessage(), e);
                }


            }
        }else {
            Logger.error(TAG, "getAnrJSONFile error SharedPreferences is null");
        }
    }

    public void resendLocalAnr(){
        reportSavedAnr();
    }

    public final String readCpuInfo() {
        StringBuilder cpuInfo = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            // Each line is re-terminated with "\n"; on an IOException the text read so far is
            // returned.
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Logger.error(TAG, "Error reading CPU info", e);
        }
        return cpuInfo.toString();
    }

    public final String readMemoryInfo() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        // PSS and private dirty are labelled in KB, while shared dirty is appended as a bare
        // number.
        return "Total PSS: " + memInfo.getTotalPss() + "KB\n" +
                "Total Private Dirty: " + memInfo.getTotalPrivateDirty() + "KB\n" +
                "Total Shared Dirty: " + memInfo.getTotalSharedDirty() + "";
    }

    /**
     * Implemented natively, and install does not check the returned boolean.
     */
    private native static boolean registerSigQuitHandler();

    public final void onRequest(AnrInfo anrInfo) {
        // 收集线程堆栈
        ThreadBean[] threads = StackTraceUtil.captureThreads(Thread.currentThread());
        anrInfo.threadDump = StackTraceUtil.formatThreads(threads);
        // The summary is set only when at least one thread was captured, and it is built from the
        // first entry.
        if (threads.length > 0) {
            anrInfo.summary = "sleeping on " + StackTraceUtil.formatThread(threads[0]);
        }
    }

    public final void sendAnrEvent(AnrInfo anrInfo) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("session.id", anrInfo.getSessionId());
        attributes.put("timestamp", anrInfo.getTimestamp());
        attributes.put("event_type", "exception");
        // 额外参数，根据公共定义的字段，填充到上报参数中
        attributes.put("exception.type", "");
        attributes.put("exception.caused_by", anrInfo.getSummary());
        attributes.put("exception.name", anrInfo.getAnrType());
        attributes.put("exception.stack", anrInfo.getThreadDump());
        attributes.put("exception.snapshots", anrInfo.getNetworkInfo());

        attributes.put("view.id", anrInfo.appVersion);
        attributes.put("view.name", anrInfo.deviceModel);
        attributes.put("user.id", anrInfo.osVersion);
        attributes.put("user.name", anrInfo.locale);
        attributes.put("user.tags", anrInfo.buildId);
        attributes.put("properties", anrInfo.userId);
        attributes.put("exception.message", anrInfo.getSummary());
        if(anrInfo.timezone != null) {
            attributes.put("net.model", anrInfo.timezone);
        }
        if(anrInfo.extra != null) {
            attributes.put("net.ip", anrInfo.extra);
        }

        // Recorded with an empty event name, unlike action events, which are named after the
        // action.
        OtelManager.recordEvent("", attributes, true, true);
    }
}
