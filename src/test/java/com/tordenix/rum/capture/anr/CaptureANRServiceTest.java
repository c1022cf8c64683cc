/*
 * Drives the ANR service end to end, with only the empty-named monitor enabled. The test stops
 * running the main looper and advances the clock 6 s, so the heartbeat goes stale and the service
 * flags an ANR. Calling the SIGQUIT callback then makes the service save the report under
 * "localAnr" in the app's prefs. A second SDK start uploads that saved report as an exception
 * event tied to the session that was active when it was detected.
 */
package com.tordenix.rum.capture.anr;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureANRServiceTest {
    /** The ANR service's key and name are blank: only an entry named "" matches it. */
    static final String ON = "{\"rc\":10000,\"mc\":[{\"n\":\"\",\"c\":1}]}";

    /** Instrumenting the package makes loadLibrary a no-op and the native SIGQUIT hook return false. */
    @Test
    @Config(instrumentedPackages = {"com.tordenix.rum.capture.anr"})
    public void stalledMainThreadIsDetectedSavedAndSentOnTheNextStart() throws Exception {
        StandInCollector collector = RumTestSupport.start(ON);
        awaitConfigRequest(collector, 1);
        // instance is read only after it reports available, because the service installs
        // asynchronously after the config arrives.
        RumTestSupport.waitFor(() -> CaptureANRService.instance.isAvailable(), 5000);
        CaptureANRService service = CaptureANRService.instance;
        // Idling once runs the heartbeat already posted, so it holds a fresh value before the
        // clock jumps.
        shadowOf(Looper.getMainLooper()).idle();
        String session = SessionManager.getSessionId();

        // The main thread runs nothing more (no idling) while 6 s pass: the heartbeat stops.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // Polls up to 50 times at 100 ms, about 5 s of real time, because detection runs off the
        // main thread.
        for (int i = 0; i < 50 && !service.anrReported.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.anrReported.get());
        // The SIGQUIT the system sends to a process that does not answer.
        Thread signal = new Thread(CaptureANRService::onSigQuitReceived);
        signal.start();
        // Joining ensures the callback has finished saving before the prefs are read.
        signal.join();
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences(APP_ID + "_rum", Context.MODE_PRIVATE).getString("localAnr", null));
        AlibabaCloudRum.stop();

        // The restart is what sends the saved report; the event is only expected from this second
        // run.
        collector = RumTestSupport.start(ON);
        Map<String, Object> event = awaitEvent(collector, e -> "ApplicationNotResponding".equals(e.get("name")));
        String main = "\"" + Looper.getMainLooper().getThread().getName() + "\"";
        assertEquals("exception", event.get("event_type"));
        assertEquals("", event.get("type"));
        // The test thread is the main thread and sits in Thread.sleep during detection. The
        // message starts with "sleeping on" followed by its quoted name.
        assertTrue((String) event.get("message"), ((String) event.get("message")).startsWith("sleeping on " + main));
        assertTrue(((String) event.get("stack")).startsWith(main));
        // The session id must be the one captured before the stop, not one from the new run.
        assertEquals(session, ((Map<?, ?>) event.get("session")).get("id"));
        AlibabaCloudRum.stop();
    }
}
