/*
 * Follows a Java crash from throw to upload. With java_crash enabled, an exception thrown on a
 * worker thread is stored under "localJavaCrash" in prefs and still passed to the previously
 * installed default handler. After a stop, a fresh start reads the record and uploads it as a
 * crash event. The event keeps the thread, stack, session, view and user from crash time, and the
 * stored entry is cleared afterwards. The default handler is swapped for a recorder before start
 * and restored in finally.
 */
package com.tordenix.rum.capture.javacrash;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.session.SessionTracker;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptureJavaCrashPipelineTest {
    static final String ON = "{\"rc\":10000,\"mc\":[{\"n\":\"java_crash\",\"c\":1}]}";

    @Test
    public void uncaughtExceptionIsSavedHandedOnAndSentOnTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The recorder must be installed before start, so the SDK's handler chains to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            StandInCollector collector = RumTestSupport.start(ON);
            awaitConfigRequest(collector, 1);
            // Waits until the java_crash service is available; throwing earlier could happen
            // before its handler is installed.
            RumTestSupport.waitFor(() -> SessionTracker.current.services.stream().anyMatch(
                    s -> "java_crash".equals(s.getServiceName()) && s.isAvailable()), 5000);
            // User and view values are set just before the crash, so the upload can be checked to
            // carry crash-time state.
            AlibabaCloudRum.setUserName("alice");
            ViewInfo.viewId = "v1";
            ViewInfo.viewName = "Home";
            String session = SessionManager.getSessionId();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            // The join ensures the handler has run before the recorded list and prefs are read.
            worker.join();

            assertEquals("boom", handedOn.get(0).getMessage());
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(APP_ID + "_rum", Context.MODE_PRIVATE);
            assertNotNull(prefs.getString("localJavaCrash", null));
            AlibabaCloudRum.stop();

            collector = RumTestSupport.start(ON);
            Map<String, Object> event = awaitEvent(collector, e -> "java.lang.IllegalStateException".equals(e.get("name")));
            assertEquals("exception", event.get("event_type"));
            assertEquals("crash", event.get("type"));
            assertEquals("java", event.get("subtype"));
            assertEquals("boom", event.get("message"));
            // thread_id must equal the worker's getId(), so it identifies the throwing thread, not
            // the test thread.
            assertEquals(worker.getId(), event.get("thread_id"));
            assertTrue((String) event.get("stack"), ((String) event.get("stack")).contains("IllegalStateException: boom"));
            assertEquals(session, ((Map<?, ?>) event.get("session")).get("id"));
            assertEquals("v1", ((Map<?, ?>) event.get("view")).get("id"));
            assertEquals("Home", ((Map<?, ?>) event.get("view")).get("name"));
            assertEquals("alice", ((Map<?, ?>) event.get("user")).get("name"));
            // The stored crash is removed once it has been sent, so a later start does not send it
            // again.
            assertNull(prefs.getString("localJavaCrash", null));
            AlibabaCloudRum.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
