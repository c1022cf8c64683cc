/*
 * Tests the WebView bridge. Attaching a WebView registers a JavaScript interface named
 * "ALRBridge", wraps the app's WebViewClient so its callbacks still run, and injects the bridge
 * script once per page. Messages the page posts are answered by evaluating a
 * handleMessageFromNative call with a JSON argument, which reply() unwraps and parses. Page events
 * posted through the bridge become SDK events that reach the collector, and a newly fetched config
 * is pushed to attached pages without being asked for. Evaluation is posted to the main looper, so
 * lastScript() idles it before reading.
 */
package com.tordenix.rum.android.sdk.webview;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.e0.WebViewStateRegistry;
import com.tordenix.rum.android.sdk.jsbridge.JavaScriptBridge;
import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTrackerTest {
    /**
     * TRACING whitelists one host with one "rhr" entry. A getConfig reply turns this into an
     * allowedUrls entry, as asserted in the tests below.
     */
    static final String TRACING = "{\"rc\":10000,\"mc\":[{\"n\":\"routechange\",\"c\":100}],"
            + "\"irhtc\":{\"uwl\":[{\"r\":\"api.example.com\",\"n\":\"api\",\"t\":0,\"rhr\":[{\"rht\":5,\"rhsr\":100}]}]}}";

    /**
     * Records the page callbacks in order, so the tests can confirm the SDK's wrapper forwards
     * each one to the app's own client.
     */
    static class AppClient extends WebViewClient {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            calls.add("started " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            calls.add("finished " + url);
        }
    }

    WebView webView;
    AppClient appClient = new AppClient();

    @Before
    public void setUp() {
        // Clears the registry's per-WebView state, so injection tracking from one test does not
        // carry into the next.
        WebViewStateRegistry.clearStates();
        // The WebView needs a real activity context, which Robolectric builds and sets up here.
        webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        webView.setWebViewClient(appClient);
    }

    JavaScriptBridge attach() {
        AlibabaCloudRum.setWebView(webView);
        // Returns null when no interface was registered, which the first test relies on before the
        // SDK is started.
        return (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("ALRBridge");
    }

    String lastScript() {
        // Idling first lets posted evaluations run; otherwise the script returned could be an
        // older one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> reply(String script) {
        String prefix = "javascript:window.__ALRBridge.handleMessageFromNative('";
        // Checking the shape first makes a mismatched script fail with its own text as the
        // message, instead of failing later in substring or parse.
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        // The substring drops the prefix and the two trailing characters "')", leaving only the
        // JSON argument.
        return JsonUtil.parse(script.substring(prefix.length(), script.length() - 2));
    }

    @SuppressWarnings("unchecked")
    static Object allowedUrl(Map<String, Object> reply) {
        Map<String, Object> tracing = (Map<String, Object>) ((Map<String, Object>) reply.get("data")).get("tracing");
        // Only the first allowedUrls entry is read; under TRACING there is exactly one.
        return ((List<Object>) tracing.get("allowedUrls")).get(0);
    }

    @Test
    public void attachRegistersBridgeInjectsOncePerPageAndKeepsAppClient() throws Exception {
        RumTestSupport.reset();
        // Before the SDK starts, attaching registers no bridge.
        assertNull(attach());

        // After start, attaching again must register the bridge and replace the WebView's client
        // with the SDK's wrapper.
        RumTestSupport.start(RumTestSupport.ALL_ON);
        assertTrue(attach() instanceof JavaScriptBridge);
        WebViewClient wrapper = webView.getWebViewClient();
        wrapper.onPageStarted(webView, "https://h5.example.com/a", null);
        // Injection happens on page finish through the wrapper. The app client still receives
        // started and finished for the same URL, in that order.
        wrapper.onPageFinished(webView, "https://h5.example.com/a");
        String injected = lastScript();
        assertTrue(injected, injected.startsWith("javascript:(function(){'use strict';"));
        assertTrue(injected, injected.contains("window.__ALRBridge = {"));
        assertEquals(Arrays.asList("started https://h5.example.com/a", "finished https://h5.example.com/a"), appClient.calls);

        // "marker" becomes the last evaluated script. A progress of 100 on the same page must not
        // inject again, so marker stays last.
        webView.evaluateJavascript("marker", null);
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals("marker", lastScript());
        // Once a new page starts, progress 100 injects the same script again, which shows
        // injection is tracked per page.
        wrapper.onPageStarted(webView, "https://h5.example.com/b", null);
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(injected, lastScript());
    }

    @Test
    public void getConfigIsAnsweredWithTheTracingWhitelist() throws Exception {
        StandInCollector collector = RumTestSupport.start(TRACING);
        awaitConfigRequest(collector, 1);
        JavaScriptBridge bridge = attach();
        // The callback_id sent by the page is echoed back in the reply, so the page can match the
        // answer to its request.
        bridge.postMessage("{\"type\":\"getConfig\",\"callback_id\":\"cb1\"}");
        Map<String, Object> reply = reply(lastScript());
        assertEquals("getConfig", reply.get("type"));
        assertEquals("cb1", reply.get("callback_id"));
        // The reply lists the whitelisted host as an https match with a single "tracecontext"
        // propagator type.
        assertEquals(JsonUtil.parse("{\"match\":\"https://api.example.com\",\"propagatorTypes\":[\"tracecontext\"]}"), allowedUrl(reply));
        assertEquals("auto", ((Map<?, ?>) reply.get("data")).get("spaMode"));
    }

    @Test
    public void pageEventsReachTheCollectorAndEmptyMessagesAreDropped() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        JavaScriptBridge bridge = attach();
        // This message carries an empty events list. It must produce no upload, which the last
        // assertion checks by searching for its view name.
        bridge.postMessage("{\"type\":\"event\",\"data\":{\"events\":[],\"view\":{\"id\":\"v0\",\"name\":\"/empty\"}}}");
        bridge.postMessage("{\"type\":\"event\",\"data\":{\"view\":{\"id\":\"v1\",\"name\":\"/a\"},\"events\":["
                + "{\"event_type\":\"view\",\"timestamp\":1700000000000,\"url\":\"https://h5.example.com/a\",\"first_paint\":12.5},"
                + "{\"event_type\":\"action\",\"name\":\"Buy\",\"type\":\"click\",\"target_name\":\"button\",\"method_info\":\"button#buy\"},"
                + "{\"event_type\":\"exception\",\"name\":\"TypeError\",\"type\":\"error\",\"message\":\"x is undefined\",\"line\":3},"
                + "{\"event_type\":\"resource\",\"name\":\"/api\",\"url\":\"https://api.example.com/api\",\"status_code\":200},"
                + "{\"event_type\":\"longtask\",\"name\":\"task\",\"message\":\"blocked 120 ms\"}]}}");
        // Idling lets any bridge handling posted to the main looper run before the events are
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();

        // view_type "h5" separates this page view from the SDK's own native view events.
        Map<String, Object> view = awaitEvent(collector, e -> "view".equals(e.get("event_type")) && "h5".equals(e.get("view_type")));
        assertEquals("https://h5.example.com/a", view.get("url"));
        assertEquals(12.5, view.get("first_paint"));
        // The message's view object is attached to the event whole, with both id and name.
        assertEquals(JsonUtil.parse("{\"id\":\"v1\",\"name\":\"/a\"}"), view.get("view"));
        assertEquals("button", awaitEvent(collector, e -> "action".equals(e.get("event_type")) && "Buy".equals(e.get("name"))).get("target_name"));
        // An exception's message field is uploaded as caused_by.
        assertEquals("x is undefined", awaitEvent(collector, e -> "TypeError".equals(e.get("name"))).get("caused_by"));
        // The parsed upload holds whole numbers as Long, which is why 200L is compared rather than
        // an int.
        assertEquals(200L, awaitEvent(collector, e -> "https://api.example.com/api".equals(e.get("url"))).get("status_code"));
        // The page's "longtask" event type is uploaded as "longTask".
        assertEquals("blocked 120 ms", awaitEvent(collector, e -> "longTask".equals(e.get("event_type"))).get("message"));
        assertFalse(JsonUtil.toJson(RumTestSupport.uploads(collector)).contains("/empty"));
    }

    @Test
    public void aNewConfigIsPushedToAttachedPages() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        awaitConfigRequest(collector, 1);
        attach();
        // Changing the collector's config and then calling resetAndFetch makes the next fetch
        // return TRACING.
        collector.config = TRACING;
        ConfigManager.InstanceHolder.INSTANCE.resetAndFetch();
        awaitConfigRequest(collector, 2);
        // The push is asynchronous, so the test polls until a script mentioning the newly
        // whitelisted host appears.
        RumTestSupport.waitFor(() -> lastScript() != null && lastScript().contains("api.example.com"), 5_000);
        Map<String, Object> reply = reply(lastScript());
        assertEquals("updateConfig", reply.get("type"));
        // A pushed update has no callback_id, since no page call asked for it.
        assertFalse(reply.containsKey("callback_id"));
        assertEquals("https://api.example.com", ((Map<?, ?>) allowedUrl(reply)).get("match"));
    }
}
