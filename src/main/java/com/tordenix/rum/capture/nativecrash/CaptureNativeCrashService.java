/*
 * Collects native crash dumps from the app's crash directory and reports them as events. install
 * queues one job on a worker thread. The job makes sure the per-app crash directory exists and
 * points the native handler at it. It then parses each dump, posts the parsed crashes to the main
 * thread for reporting, and deletes the files. reportNativeCrash turns each crash into an
 * attribute map, with view, session, user and network values from the base class's context.
 * uninstall shuts the worker down.
 */
package com.tordenix.rum.capture.nativecrash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.log.Logger;

import java.util.HashMap;

import com.tordenix.rum.android.sdk.json.JsonUtil;

import java.io.File;
import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureNativeCrashService extends BaseCaptureService {
    public static final String TAG = "CaptureNativeCrashService";
    public final Context context;
    /**
     * One worker thread made by newCrashThread, so jobs run in order and any escaping throwable
     * reaches onUncaughtException.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor(CaptureNativeCrashService::newCrashThread);

    public CaptureNativeCrashService(Options options, OtelManager otelManager) {
        super(options, otelManager);
        this.context = options.getContext();
    }

    @Override
    public String getServiceName() {
        return "native_crash";
    }

    @Override
    public String getKey() {
        return "crash";
    }

    @Override
    public void install(ReportConfig reportConfig) {
        Logger.debug(TAG, "start install");
        try {
            // The job runs asynchronously, so this catch sees only a rejected submission, such as
            // one made after uninstall has shut the executor down, and not failures inside the
            // job.
            this.executor.execute(this::processCrashDirectory);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to process native crash.");
        }
        Logger.debug(TAG, "end install");
    }

    @Override
    public void uninstall(ReportConfig reportConfig) {
        Logger.debug(TAG, "start uninstall");
        if (this.executor != null) {
            this.executor.shutdown();
        }
        Logger.debug(TAG, "end uninstall");
    }

    private void processCrashDirectory() {
        // The directory is <appKey>/crash under the app's internal files directory.
        File crashDir = new File(this.context.getFilesDir(), Options.OptionsHolder.getInstance().getAppKey() + "/crash");
        if (!crashDir.exists()) {
            boolean dirCreated = createCrashDirectory(crashDir, 3);
            if (!dirCreated) {
                Logger.error(TAG, "Failed to create crash directory after max retries");
                return;
            }
        }

        String crashPath = crashDir.getAbsolutePath();
        // This must come before processNativeCrashes, because parsing a dump calls a native method
        // that needs the library loaded here. A load failure is rethrown and ends the job on the
        // worker thread.
        BreakpadInit.initBreakpad(crashPath);
        if (!processNativeCrashes(crashPath, 3, 500L)) {
            Logger.error(TAG, "Failed to process native crash after max retries.");
        }
    }

    public final boolean createCrashDirectory(File dir, int maxRetries) {
        // The bound is inclusive, so a maxRetries of 3 allows four mkdirs attempts. Each failure
        // is followed by a one-second sleep, the last one included.
        for (int i = 0; i <= maxRetries; i++) {
            try {
                if (dir.mkdirs()) {
                    return true;
                } else {
                    Logger.error(TAG, "create crash dir failed");
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that code further up the stack still sees the
                // interrupt, then gives up.
                Thread.currentThread().interrupt();
                Logger.error(TAG, "Interrupted while creating directory");
                return false;
            } catch (Exception e) {
                Logger.error(TAG, "Error creating crash directory");
            }
        }
        return false;
    }

    public final boolean processNativeCrashes(String crashPath, int maxRetries, long retryDelayMillis) {
        int attemptCount = 0;
        boolean success = false;

        // Only an exception starts another pass. With maxRetries 3 and a 500 ms delay, that is up
        // to four passes, 500 ms apart.
        while (!success && attemptCount <= maxRetries) {
            try {
                List<NativeCrashInfo> crashInfos = BreakpadInit.collectCrashInfos(crashPath);

                if (crashInfos != null && !crashInfos.isEmpty()) {
                    // The reports run later on the main thread while this worker goes on to delete
                    // the files. The posted list holds the parsed objects, so deleting the dumps
                    // does not affect it.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> reportCrashes(crashInfos));
                }

                boolean filesDeleted = BreakpadInit.deleteCrashFiles(crashPath);
                if (!filesDeleted) {
                    Logger.error(TAG, "Failed to delete crash files: " + crashPath);
                }
                // A failed delete is logged but still counts as success, so no retry follows.
                success = true;
            } catch (Exception e) {
                Logger.error(TAG, "Error occurred during async native crash handling, retrying: " + attemptCount);
                attemptCount++;
                if (attemptCount <= maxRetries) {
                    try {
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        // An interrupted wait ends the retries, and false is returned.
                        break;
                    }
                }
            }
        }

        return success;
    }

    public static CaptureNativeCrashService create(Options options, OtelManager otelManager) {
        return new CaptureNativeCrashService(options, otelManager);
    }

    // Logs exceptions that escape the crash-processing thread.
    public static void onUncaughtException(Thread thread, Throwable throwable) {
        Logger.error(TAG, "Uncaught exception in native crash service");
    }

    public static Thread newCrashThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(CaptureNativeCrashService::onUncaughtException);
        return thread;
    }

    /**
     * Runs on the main thread through the Handler post.
     */
    private void reportCrashes(List<NativeCrashInfo> crashList) {
        for (NativeCrashInfo crashInfo : crashList) {
            reportNativeCrash(crashInfo);
        }
    }

    public void reportNativeCrash(NativeCrashInfo crashInfo) {
        AbstractMap attributes = new HashMap();
        // getTimeDateStamp returns a long, so the product uses long arithmetic: a stamp of 12 is
        // recorded as 12000.
        attributes.put("timestamp", crashInfo.getTimeDateStamp() * 1000);
        attributes.put("event_type", "exception");
        attributes.put("exception.escaped", false);
        attributes.put("exception.type", "crash");
        attributes.put("exception.subtype", "native");
        attributes.put("exception.caused_by", crashInfo.getCrashReason());
        attributes.put("exception.name", crashInfo.getCrashReason());
        // getStackTraces may cut the list down to its size limit before it is serialized, and it
        // keeps the shortened list in the crash object.
        attributes.put("exception.stack", JsonUtil.toJson(crashInfo.getStackTraces()));
        attributes.put("exception.thread_id", crashInfo.getRequestingThread());
        attributes.put("exception.message", crashInfo.getCrashReason());
        attributes.put("thread.name", crashInfo.getRequestingThread());
        // super.context is the base class's field, a different object from the Context this class
        // stores. It supplies the last view, session, user and network values.
        attributes.put("view.id", super.context.getLastViewId());
        attributes.put("view.name", super.context.getLastViewName());
        attributes.put("session.id", super.context.getLastSessionId());
        attributes.put("user.id", super.context.getLastUserId());
        attributes.put("user.name", super.context.getLastUserName());
        attributes.put("user.tags", super.context.getLastUserTags());
        attributes.put("properties", super.context.getLastProperties());
        attributes.put("net.ip", super.context.getLastNetIp());
        attributes.put("net.model", super.context.getLastNetModel());

        OtelManager.recordEvent("NativeCrash", attributes, true, true);
    }
}
