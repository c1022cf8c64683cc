/*
 * Checks that outgoing HTTP requests get trace headers only when their host matches the remote
 * config's whitelist, and that the captured network event carries the same trace id as the header.
 * The collector serves the config, and the test waits for the first config request before sending
 * anything so that the whitelist is in force. Two request paths are exercised against one target
 * server: the URLConnection wrapper and the OkHttp client built by the capture service. The server
 * records each request's headers by path.
 */
package com.tordenix.rum.android.sdk.sampling;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.capture.CaptureURLConnectionService;
import com.tordenix.rum.android.sdk.capture.TargetServer;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3CaptureService;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class TraceHeaderTest {
    @Rule
    public final TargetServer target = new TargetServer();

    @Test
    public void whitelistedHostGetsTraceHeadersAndTraceIdOtherHostsNone() throws Exception {
        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"irhtc\":{\"uwl\":[{\"r\":\"127.0.0.1\",\"n\":\"local\",\"t\":0,"
                + "\"rhr\":[{\"rht\":4,\"rhsr\":100}]}]},\"mc\":[{\"n\":\"network\",\"c\":1}]}");
        awaitConfigRequest(collector, 1);
        String traced = target.url("127.0.0.1", "/traced");
        String plain = target.url("localhost", "/plain");
        // The two URLs use different host strings. Only the first matches the whitelist entry's
        // "r" pattern, so only that request should carry trace headers.
        for (String url : new String[]{traced, plain}) {
            HttpURLConnection connection = (HttpURLConnection) CaptureURLConnectionService.wrapIfActive(new URL(url).openConnection());
            connection.connect();
            // Opening the input stream sends the request, so the target server has recorded its
            // headers before the assertions below read them.
            connection.getInputStream().close();
        }
        // The client comes from the capture service's builder hook, so OkHttp calls get headers
        // the same way the wrapped URLConnection does.
        OkHttpClient client = OkHttp3CaptureService.install(new OkHttpClient.Builder());
        client.newCall(new Request.Builder().url(target.url("127.0.0.1", "/okhttp")).build()).execute().close();

        Headers sent = target.requests.get("/traced");
        String sw8 = sent.getFirst("sw8");
        assertNotNull(sent.getFirst("tracestate"));
        assertNotNull(target.requests.get("/okhttp").getFirst("sw8"));
        assertNotNull(target.requests.get("/okhttp").getFirst("tracestate"));
        assertFalse(target.requests.get("/plain").containsKey("sw8"));
        assertFalse(target.requests.get("/plain").containsKey("tracestate"));

        Map<String, Object> event = awaitEvent(collector, e -> traced.equals(e.get("url")));
        // The second dash-separated field of the sw8 header, once Base64-decoded, must equal the
        // uploaded event's trace_id. This ties the header to the event.
        assertEquals(new String(Base64.getDecoder().decode(sw8.split("-")[1])), event.get("trace_id"));
        assertNotNull(event.get("trace_data"));
        // The non-whitelisted request still yields a network event, but one with no trace_id.
        assertNull(awaitEvent(collector, e -> plain.equals(e.get("url"))).get("trace_id"));
    }
}
