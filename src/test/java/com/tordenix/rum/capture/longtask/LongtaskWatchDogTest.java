/*
 * Blocks the main thread past the long-task threshold and checks that the watchdog reports a
 * long-task event whose stack is the main thread's dump. The test first waits until the service's
 * watchdog thread exists, so the block is measured by a running watchdog.
 */
package com.tordenix.rum.capture.longtask;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.longtask.CaptureLongTaskService;
import com.tordenix.rum.android.sdk.session.SessionTracker;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LongtaskWatchDogTest {

    @Test
    public void mainThreadBlockedPastTheThresholdGivesALongTaskWithTheThreadDump() throws Exception {
        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"mc\":[{\"n\":\"lagstuck\",\"c\":1}]}");
        awaitConfigRequest(collector, 1);
        // The watchdog field is set only once the service has started its thread; polling it
        // avoids sleeping before monitoring begins.
        RumTestSupport.waitFor(() -> SessionTracker.current.services.stream().anyMatch(
                s -> s instanceof CaptureLongTaskService && ((CaptureLongTaskService) s).watchDog != null), 5000);
        // The test thread is the main thread: it answers nothing for 11 s (threshold 5 s).
        Thread.sleep(11_000);

        Map<String, Object> event = awaitEvent(collector, e -> "longTask".equals(e.get("event_type")));
        String stack = (String) event.get("stack");
        // The stack begins with the main thread's quoted name and contains its sleep frame. The
        // watchdog's own thread must not appear, so only the blocked thread is dumped.
        assertTrue(stack, stack.startsWith("\"" + Looper.getMainLooper().getThread().getName() + "\""));
        assertTrue(stack, stack.contains("java.lang.Thread.sleep"));
        assertFalse(stack, stack.contains("RUM-Longtask-WatchDog"));
        assertEquals("main", event.get("type"));
        assertEquals("main", event.get("message"));
        assertEquals("EVENT", event.get("source"));
        // Stopping the SDK ends the run.
        AlibabaCloudRum.stop();
    }
}
