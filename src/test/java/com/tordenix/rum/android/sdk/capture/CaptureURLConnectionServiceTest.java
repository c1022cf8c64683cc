/*
 * Checks that HttpURLConnection traffic passed through CaptureURLConnectionService.wrapIfActive
 * turns into resource events: a 200 with a body, a 404 read from the error stream, and a refused
 * HTTPS connect. The config answer turns on only the urlconnection capture, and connections are
 * wrapped only after the first config answer has been applied.
 */
package com.tordenix.rum.android.sdk.capture;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureURLConnectionServiceTest {
    /**
     * A fresh local target for each test, which the rule stops afterwards.
     */
    @Rule
    public final TargetServer target = new TargetServer();

    @Test
    public void requestAndFailureThroughTheHookBecomeResourceEvents() throws Exception {
        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"mc\":[{\"n\":\"urlconnection\",\"c\":1}]}");
        awaitConfigRequest(collector, 1);
        String ok = target.url("127.0.0.1", "/ok");
        HttpURLConnection connection = (HttpURLConnection) CaptureURLConnectionService.wrapIfActive(new URL(ok).openConnection());
        connection.connect();
        assertEquals(200, connection.getResponseCode());
        // The body is read to its end, so the event records a size of 5, the bytes in hello.
        try (InputStream in = connection.getInputStream()) {
            assertEquals("hello", new String(Utils.readAllBytes(in)));
        }
        // The 404 body is read through getErrorStream, the way an app reads an error answer; this
        // still gives a resource event with status 404.
        HttpURLConnection missing = (HttpURLConnection) CaptureURLConnectionService.wrapIfActive(new URL(target.url("127.0.0.1", "/missing")).openConnection());
        assertEquals(404, missing.getResponseCode());
        assertEquals("nope", new String(Utils.readAllBytes(missing.getErrorStream())));
        missing.disconnect();
        // HTTPS goes through TracedHttpsURLConnection; nothing listens, so the connect fails.
        String refused = "https://127.0.0.1:" + TargetServer.closedPort() + "/down";
        HttpURLConnection failing = (HttpURLConnection) CaptureURLConnectionService.wrapIfActive(new URL(refused).openConnection());
        assertTrue(failing instanceof TracedHttpsURLConnection);
        // connect throws a ConnectException, which is an IOException; the failure is still
        // reported, with status 0 and the exception's name in the message.
        assertThrows(IOException.class, failing::connect);

        // Matched on the full URL, because name holds only the path.
        Map<String, Object> event = awaitEvent(collector, e -> ok.equals(e.get("url")));
        assertEquals("resource", event.get("event_type"));
        assertEquals("/ok", event.get("name"));
        assertEquals("GET", event.get("method"));
        assertEquals(200L, event.get("status_code"));
        assertEquals(5L, event.get("size"));
        assertTrue((Long) event.get("duration") >= 0);
        assertTrue((Long) event.get("first_byte.duration") >= 0);
        // timing_data arrives as a JSON string, so it is parsed before its fields are checked.
        Map<String, Object> timing = JsonUtil.parse((String) event.get("timing_data"));
        assertEquals("resource", timing.get("entryType"));
        assertEquals(5L, timing.get("decodedBodySize"));

        assertEquals(404L, awaitEvent(collector, e -> "/missing".equals(e.get("name"))).get("status_code"));
        Map<String, Object> error = awaitEvent(collector, e -> refused.equals(e.get("url")));
        assertEquals(0L, error.get("status_code"));
        assertTrue((String) error.get("message"), ((String) error.get("message")).contains("ConnectException"));
    }
}
