/*
 * Checks that a native crash dump found at startup is uploaded as a native crash event. The event
 * carries the session, view, user and network values the previous run left in prefs, not the
 * current run's. The dump must be in place, and the prefs written, before the SDK starts, because
 * the service handles the dump on start. After sending, the dump file is removed.
 */
package com.tordenix.rum.capture.nativecrash;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureNativeCrashServiceTest {

    @Test
    @Config(shadows = ShadowBreakpadInit.class)
    public void dumpPresentAtStartIsSentWithThePreviousRunsValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dump = new File(app.getFilesDir(), APP_ID + "/crash/a.dmp");
        // mkdirs and createNewFile return true only when they create something, so the assertion
        // also fails if a dump is already present.
        assertTrue(dump.getParentFile().mkdirs() && dump.createNewFile());
        // What the previous run left in its prefs.
        app.getSharedPreferences(APP_ID + "_rum", Context.MODE_PRIVATE).edit()
                .putString("session.id", "last-session").putString("view.id", "v9").putString("view.name", "Cart")
                .putString("user.name", "bob").putString("net.ip", "10.0.0.9").commit();

        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"mc\":[{\"n\":\"native_crash\",\"c\":1}]}");
        Map<String, Object> event = awaitEvent(collector, e -> "SIGSEGV".equals(e.get("name")));
        assertEquals("exception", event.get("event_type"));
        assertEquals("crash", event.get("type"));
        assertEquals("native", event.get("subtype"));
        assertEquals("SIGSEGV", event.get("message"));
        assertEquals(1_700_000_000_000L, event.get("timestamp"));
        assertEquals(42L, event.get("thread_id"));
        assertTrue((String) event.get("stack"), ((String) event.get("stack")).contains("libfoo.so"));
        // Session, view, user and network values come from the prefs written above, not from the
        // new run.
        assertEquals("last-session", ((Map<?, ?>) event.get("session")).get("id"));
        assertEquals("v9", ((Map<?, ?>) event.get("view")).get("id"));
        assertEquals("Cart", ((Map<?, ?>) event.get("view")).get("name"));
        assertEquals("bob", ((Map<?, ?>) event.get("user")).get("name"));
        assertEquals("10.0.0.9", ((Map<?, ?>) event.get("net")).get("ip"));
        // The dump is deleted after being sent, so it is not reported again on the next start.
        assertFalse(dump.exists());
        AlibabaCloudRum.stop();
    }
}
