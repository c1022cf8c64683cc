/*
 * Verifies that switching the four error monitors off through a new remote config uninstalls them
 * and stops their background work, and that switching them on again reinstalls them. CONFIG is
 * formatted with one code for every entry, so 1 turns all four on and 0 turns all off. The default
 * uncaught-exception handler is replaced by a recorder before the SDK starts and restored in
 * finally, so other tests keep theirs. After the off config, the test checks that the watchdog
 * thread ends, the ANR scheduler and native-crash executor are shut down, and the ANR heartbeat
 * stops changing.
 */
package com.tordenix.rum.android.sdk.session;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.capture2.CaptureService;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.crash.CaptureCrashService;
import com.tordenix.rum.android.sdk.longtask.CaptureLongTaskService;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.capture.nativecrash.ShadowBreakpadInit;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ErrorServicesSwitchTest {
    /**
     * %1$d reuses the single format argument for every entry. The entry with the empty name is the
     * one the ANR service matches.
     */
    static final String CONFIG = "{\"rc\":10000,\"mc\":[{\"n\":\"java_crash\",\"c\":%1$d},{\"n\":\"native_crash\",\"c\":%1$d},{\"n\":\"\",\"c\":%1$d},{\"n\":\"lagstuck\",\"c\":%1$d}]}";

    @Test
    @Config(instrumentedPackages = {"com.tordenix.rum.capture.anr"}, shadows = ShadowBreakpadInit.class)
    public void codeZeroUninstallsTheErrorServicesAndTheirJobsStop() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The recorder is installed before start, so the crash service finds it as the handler to
        // pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            StandInCollector collector = RumTestSupport.start(String.format(CONFIG, 1));
            awaitConfigRequest(collector, 1);
            List<CaptureService> services = SessionTracker.current.services;
            List<CaptureService> errorServices = new java.util.ArrayList<>();
            // Services are picked by type here, but later lines fetch them by index (1 native
            // crash, 2 ANR, 3 long task). This relies on the session's list holding them in that
            // order.
            for (CaptureService service : services) {
                if (service instanceof CaptureCrashService || service instanceof CaptureNativeCrashService
                        || service instanceof CaptureANRService || service instanceof CaptureLongTaskService) {
                    errorServices.add(service);
                }
            }
            // waitFor polls for up to 5000 ms, because services install asynchronously after the
            // config response arrives.
            RumTestSupport.waitFor(() -> errorServices.stream().allMatch(CaptureService::isAvailable), 5000);
            CaptureLongTaskService longTask = (CaptureLongTaskService) errorServices.get(3);
            // The current thread is kept so it can still be joined after uninstall, even if the
            // field is later replaced.
            Thread watchDog = longTask.watchDog;
            assertTrue(watchDog.isAlive());

            collector.config = String.format(CONFIG, 0);
            // resetAndFetch triggers a new config request. Waiting for request 2 ensures the
            // code-0 config has been fetched.
            ConfigManager.InstanceHolder.INSTANCE.resetAndFetch();
            awaitConfigRequest(collector, 2);
            RumTestSupport.waitFor(() -> errorServices.stream().noneMatch(CaptureService::isAvailable), 5000);
            // The timed join bounds the wait, so a watchdog that never exits fails the next
            // assertion instead of hanging the test.
            watchDog.join(2000);
            assertFalse(watchDog.isAlive());
            CaptureANRService anr = (CaptureANRService) errorServices.get(2);
            assertTrue(anr.scheduler.isShutdown());
            long heartbeat = anr.lastHeartbeat.get();
            // Idling the main looper for 3 s would run any heartbeat still posted there. An
            // unchanged value shows nothing updates it anymore.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(heartbeat, anr.lastHeartbeat.get());
            assertTrue(((CaptureNativeCrashService) errorServices.get(1)).executor.isShutdown());
            // An uncaught exception is no longer saved, but still reaches the handler that was there before.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("after uninstall");
            });
            worker.start();
            worker.join();
            assertEquals("after uninstall", handedOn.get(0).getMessage());
            // No stored localJavaCrash entry shows the exception thrown after uninstall was not
            // persisted.
            assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(APP_ID + "_rum", Context.MODE_PRIVATE).getString("localJavaCrash", null));

            // Switched on again, every service installs again; switched off and on at once, a new watchdog runs.
            ResponseData on = ConfigManager.InstanceHolder.INSTANCE.parseConfig(String.format(CONFIG, 1));
            // The parsed config is handed straight to the tracker instead of going through another
            // fetch, so reinstalling is synchronous and can be asserted at once.
            SessionTracker.current.onResponse(on);
            assertTrue(errorServices.stream().allMatch(CaptureService::isAvailable));
            Thread second = longTask.watchDog;
            // start and reconfigure run back to back to mimic off-and-on at once. The earlier
            // watchdog must end within 2 s while the field holds a live thread.
            longTask.start(on.findMonitorConfig(longTask));
            longTask.reconfigure(on.findMonitorConfig(longTask));
            second.join(2000);
            assertTrue(longTask.watchDog.isAlive());
            // The SDK is stopped inside try so the finally block still restores the original
            // handler.
            AlibabaCloudRum.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
