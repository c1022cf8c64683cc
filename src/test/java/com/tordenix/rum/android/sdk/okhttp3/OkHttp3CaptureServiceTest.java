/*
 * Checks calls made through a client built by OkHttp3CaptureService.install. A successful call
 * becomes a resource event with phase timings, a refused call becomes an error event with status
 * 0, and the app's own EventListener still gets its callbacks. The config answer turns on only the
 * okhttp3 capture, and install runs after the first config answer has been applied.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.capture.TargetServer;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OkHttp3CaptureServiceTest {
    @Rule
    public final TargetServer target = new TargetServer();

    @Test
    public void callsThroughTheInstalledClientBecomeResourceEventsWithPhaseTimings() throws Exception {
        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"mc\":[{\"n\":\"okhttp3\",\"c\":1}]}");
        awaitConfigRequest(collector, 1);
        AtomicBoolean appListenerEnded = new AtomicBoolean();
        // The builder passed in already carries the app's own EventListener; appListenerEnded
        // shows that its callEnd still runs once install has added the capture.
        OkHttpClient client = OkHttp3CaptureService.install(new OkHttpClient.Builder().eventListener(new EventListener() {
            @Override
            public void callEnd(Call call) {
                appListenerEnded.set(true);
            }
        }));
        String ok = target.url("localhost", "/ok");
        try (Response response = client.newCall(new Request.Builder().url(ok).build()).execute()) {
            assertEquals("hello", response.body().string());
        }
        assertTrue(appListenerEnded.get());
        String refused = "http://127.0.0.1:" + TargetServer.closedPort() + "/down";
        // Nothing listens on the closed port, so execute throws a ConnectException.
        assertThrows(IOException.class, () -> client.newCall(new Request.Builder().url(refused).build()).execute());

        Map<String, Object> event = awaitEvent(collector, e -> ok.equals(e.get("url")));
        assertEquals("resource", event.get("event_type"));
        assertEquals("GET", event.get("method"));
        assertEquals(200L, event.get("status_code"));
        assertEquals(5L, event.get("size"));
        // Each phase must be present and at least 0; a missing field fails with a
        // NullPointerException when it is unboxed.
        for (String phase : new String[]{"dns_duration", "connect_duration", "first_byte.duration", "download_duration", "duration"}) {
            assertTrue(phase + " " + event.get(phase), (Long) event.get(phase) >= 0);
        }
        // ssl_duration is -1 for plain HTTP, where no TLS handshake takes place.
        assertEquals(-1L, event.get("ssl_duration"));

        Map<String, Object> error = awaitEvent(collector, e -> refused.equals(e.get("url")));
        // The refused call has no HTTP answer, so its status is 0 and the message names the
        // exception.
        assertEquals(0L, error.get("status_code"));
        assertTrue((String) error.get("message"), ((String) error.get("message")).contains("ConnectException"));
    }
}
