package com.tordenix.rum.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordenix.rum.android.sdk.capture.CaptureURLConnectionService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.custom.CustomCrashCapture;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.custom.CustomLogCapture;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.netstate.NetworkMonitor;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.session.SessionTracker;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.stubs.StandInCollector;

import io.opentelemetry.api.GlobalOpenTelemetry;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Starts the SDK through its real start path against one stand-in collector per test JVM, and
 * waits for what reaches the collector. State the SDK keeps in statics is reset before each start.
 */
public class RumTestSupport {
    /**
     * Passed as the app key on every start; tests look for it in config requests and upload
     * queries, and it names the cache subfolder that holds spans.
     */
    public static final String APP_ID = "app1";
    /** A config that switches every capture on that a test may need. */
    public static final String ALL_ON = "{\"rc\":10000,\"s\":\"server-session\",\"st\":0,\"mc\":[{\"n\":\"customevent\",\"c\":1},{\"n\":\"customlog\",\"c\":1},{\"n\":\"customCrash\",\"c\":1}]}";
    /**
     * Created on first use and shared by every test in the JVM; StartTest swaps in a new collector
     * on the same port after stopping the old one.
     */
    static StandInCollector collector;

    /**
     * Synchronized so two first calls still build a single collector; after that the same instance
     * comes back, so its per-test lists are cleared in reset.
     */
    public static synchronized StandInCollector collector() throws Exception {
        if (collector == null) {
            collector = new StandInCollector(0, ALL_ON);
        }
        return collector;
    }

    /** Resets the SDK, sets the collector's config answer and starts the SDK against it. */
    public static StandInCollector start(String config) throws Exception {
        reset();
        return launch(config);
    }

    /** Starts the SDK without a reset, so values set before start stay. */
    public static StandInCollector launch(String config) throws Exception {
        StandInCollector c = collector();
        // Set before start so that the answer to the next config request is this config.
        c.config = config;
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), endpoint(), APP_ID);
        return c;
    }

    public static String endpoint() throws Exception {
        return "http://127.0.0.1:" + collector().getPort();
    }

    /**
     * Without this the SDK's statics survive from one test to the next, and start would be ignored
     * as a second start.
     */
    public static void reset() throws Exception {
        StandInCollector c = collector();
        c.configRequests.clear();
        c.uploads.clear();
        if (SessionTracker.current != null && Options.getInstance().getRumConfig() != null) {
            SessionTracker.current.stop();
        }
        SessionTracker.current = null;
        CaptureURLConnectionService.instance = null;
        OkHttp3CaptureService.instance = null;
        NetworkMonitor.mInstance = null;
        GlobalOpenTelemetry.resetForTest();
        // Both flags must be cleared: sdkStarted set makes start a no-op, and sdkStopped set
        // refuses every later start, as stopRefusesLaterReportsAndStarts shows.
        AlibabaCloudRum.sdkStarted.set(false);
        AlibabaCloudRum.sdkStopped.set(false);
        AlibabaCloudRum.eventRecorder.spanStorage = null;
        Options options = Options.getInstance();
        options.stopped = false;
        options.attributes = null;
        options.extraAttributes = null;
        options.userName = null;
        options.appVersion = null;
        options.appChannel = null;
        options.appFramework = null;
        options.environment = null;
        options.workspace = null;
        options.deviceId = null;
        options.context = null;
        // Listeners from an earlier start are dropped so they don't pile up across tests.
        ConfigManager.InstanceHolder.INSTANCE.listeners.clear();
        ConfigManager.InstanceHolder.INSTANCE.retryCount.set(0);
        SessionManager.sessionId = null;
        SessionManager.pendingSessionId = null;
        ViewInfo.viewId = null;
        ViewInfo.viewName = null;
        NetworkInfoHolder.networkData = new NetworkData();
        TimeSource.baseEpochMicros = 0;
        // A config answer with c set to 0 turns these off, and they would stay off for the next
        // test.
        CustomEventCapture.enabled = true;
        CustomLogCapture.enabled = true;
        CustomCrashCapture.enabled = true;
    }

    /** Waits for the n-th config request and runs what it posted to the main thread. */
    public static String[] awaitConfigRequest(StandInCollector c, int n) throws Exception {
        // n is one-based and counts from the last reset, so n = 2 waits for the second request.
        waitFor(() -> c.configRequests.size() >= n, 20_000);
        // Gives the SDK time to handle the answer and post its work before the looper is idled; if
        // the idle runs too early, there is nothing posted yet to run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return c.configRequests.get(n - 1);
    }

    /** Every upload body kept so far, parsed. */
    public static List<Map<String, Object>> uploads(StandInCollector c) {
        // upload[1] is the JSON body; upload[0] holds the query part that StartTest checks.
        List<Map<String, Object>> result = new ArrayList<>();
        for (String[] upload : c.uploads) {
            result.add(JsonUtil.parse(upload[1]));
        }
        return result;
    }

    /** Waits up to 30 s for an uploaded event that matches; fails when none comes. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> awaitEvent(StandInCollector c, Predicate<Map<String, Object>> match) throws Exception {
        // A one-element array lets the lambda hand out the match, because a local variable used
        // inside it must be effectively final.
        Map<String, Object>[] found = new Map[1];
        waitFor(() -> {
            for (Map<String, Object> upload : uploads(c)) {
                for (Map<String, Object> event : (List<Map<String, Object>>) upload.get("events")) {
                    if (match.test(event)) {
                        // Storing the enclosing upload under _upload lets tests still read
                        // batch-level fields from the returned event.
                        event.put("_upload", upload);
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        }, 30_000);
        // Never null here: waitFor only returns once the condition has set found[0], and it throws
        // after 30 s otherwise.
        return found[0];
    }

    /** True when an event matches within the wait. */
    public static boolean eventArrives(StandInCollector c, Predicate<Map<String, Object>> match, long millis) throws Exception {
        // Returns false on timeout instead of failing, so tests can assert that nothing arrives;
        // unlike waitFor, it doesn't idle the main looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Map<String, Object> upload : uploads(c)) {
                for (Object event : (List<?>) upload.get("events")) {
                    if (match.test((Map<String, Object>) event)) {
                        return true;
                    }
                }
            }
            Thread.sleep(200);
        }
        return false;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked before the deadline is, so one that already holds returns at once;
     * after that, each round idles the main looper and then sleeps 100 ms.
     */
    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
