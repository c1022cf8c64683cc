/*
 * Checks the SDK's start and stop paths against the shared collector: bad start arguments and a
 * second start are refused, a custom event is uploaded and the config answer switches its capture,
 * reports and starts after stop are dropped, and an event is kept on disk while the collector is
 * down. Every test starts through RumTestSupport, which resets the SDK's statics first, so the
 * tests don't depend on their order.
 */
package com.tordenix.rum.android.sdk;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static com.tordenix.rum.android.sdk.RumTestSupport.eventArrives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.exporter2.HttpUtils;
import com.tordenix.rum.android.sdk.json.JsonObject;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRefusesBadInputAndASecondStart() throws Exception {
        // Reset without a start, so that the bad-input calls below run against an unstarted SDK.
        RumTestSupport.reset();
        // An app key with a colon, and then an empty endpoint, are both refused, so sdkStarted
        // stays false.
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), RumTestSupport.endpoint(), "my:app");
        assertFalse(AlibabaCloudRum.sdkStarted.get());
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), "", APP_ID);
        assertFalse(AlibabaCloudRum.sdkStarted.get());

        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        assertTrue(AlibabaCloudRum.sdkStarted.get());
        // The second start, with another endpoint and key, is ignored: the session state still
        // reports APP_ID.
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", "other");
        assertEquals(APP_ID, AlibabaCloudRum.sessionState.getAppKey());
        // The first config request carries a=app1 in its query and ai set to app1 in its body.
        String[] request = awaitConfigRequest(collector, 1);
        assertTrue(request[0], request[0].startsWith("v=20250730&a=app1&d="));
        assertTrue(request[1], request[1].contains("\"ai\":\"app1\""));
    }

    @Test
    public void customEventIsUploadedAndConfigSwitchesItsCapture() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        awaitConfigRequest(collector, 1);
        // Sent only after the first config answer has been applied, so the customevent capture is
        // on when the event is recorded.
        AlibabaCloudRum.setCustomEvent("buy", "42", "shop", "snap", Collections.singletonMap("k", "v"));
        Map<String, Object> event = awaitEvent(collector, e -> "buy".equals(e.get("name")));
        assertEquals("custom", event.get("event_type"));
        assertEquals("42", event.get("value"));
        assertEquals("shop", event.get("group"));
        assertEquals("event", event.get("type"));
        // Properties go up as a JSON string, not as a nested object.
        assertEquals("{\"k\":\"v\"}", event.get("properties"));
        assertNotNull(event.get("timestamp"));
        assertNotNull(event.get("event_id"));
        assertEquals(com.tordenix.rum.android.sdk.e1.SessionManager.getSessionId(), ((Map<?, ?>) event.get("session")).get("id"));
        // upload[0] is the upload's query part, which starts with the app key and then the device
        // id.
        assertTrue(collector.uploads.get(0)[0].startsWith("pid=app1&deviceId="));

        // An answer with c set to 0 for customevent; resetAndFetch makes the SDK ask again, and
        // the wait for request 2 idles the looper so the answer is applied before the assert.
        collector.config = "{\"rc\":10000,\"mc\":[{\"n\":\"customevent\",\"c\":0}]}";
        ConfigManager.InstanceHolder.INSTANCE.resetAndFetch();
        awaitConfigRequest(collector, 2);
        assertFalse(CustomEventCapture.getEnabled());
        // A third fetch with ALL_ON turns the capture back on, which shows that answers switch it
        // both ways.
        collector.config = RumTestSupport.ALL_ON;
        ConfigManager.InstanceHolder.INSTANCE.resetAndFetch();
        awaitConfigRequest(collector, 3);
        assertTrue(CustomEventCapture.getEnabled());
    }

    @Test
    public void stopRefusesLaterReportsAndStarts() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        awaitConfigRequest(collector, 1);
        // Every report call below, the flutter ones included, must be dropped after stop.
        AlibabaCloudRum.stop();
        AlibabaCloudRum.setCustomEvent("after-stop", "1", null, null, null);
        AlibabaCloudRum.setCustomLog("after-stop", "after-stop", null, null, null);
        AlibabaCloudRum.setCustomException(new IllegalStateException("after-stop"));
        AlibabaCloudRum.flutterReportException("after-stop", "after-stop", "s");
        AlibabaCloudRum.flutterReportResource("http://h/after-stop", "GET", 1, 1, "api", 1, "200", "", null, null);
        // A start after stop is refused as well.
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), RumTestSupport.endpoint(), APP_ID);
        assertFalse(AlibabaCloudRum.sdkStarted.get());
        // Matches on the whole event text, so any field that mentions after-stop counts, over a 14
        // s wait.
        assertFalse(eventArrives(collector, e -> String.valueOf(e).contains("after-stop"), 14_000));
    }

    @Test
    public void eventIsKeptOnDiskUntilTheCollectorAnswers() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        awaitConfigRequest(collector, 1);
        // The port is kept so a new collector can bind it later; the SDK still points at the old
        // endpoint.
        int port = collector.getPort();
        collector.stop();
        AlibabaCloudRum.setCustomEvent("offline", "1", null, null, null);
        File spans = new File(RuntimeEnvironment.getApplication().getCacheDir(), APP_ID + "/spans");
        // While nothing answers, the event is kept as files under APP_ID/spans in the app's cache
        // dir.
        RumTestSupport.waitFor(() -> spans.list() != null && spans.list().length > 0, 15_000);
        // An upload thread that is interrupted while the collector is down stops retrying.
        boolean[] posted = {true};
        Thread poster = new Thread(() -> posted[0] = HttpUtils.postWithRetry("http://127.0.0.1:" + port + "/rum/web/v2", null, new JsonObject()));
        poster.start();
        // After 3 s of failed attempts the thread is interrupted; it has to end within the 5 s
        // join.
        Thread.sleep(3000);
        poster.interrupt();
        poster.join(5000);
        assertFalse(poster.isAlive() || posted[0]);

        // A collector on the same port lets the kept event go out without the test sending it
        // again.
        RumTestSupport.collector = new StandInCollector(port, RumTestSupport.ALL_ON);
        Map<String, Object> event = awaitEvent(RumTestSupport.collector, e -> "offline".equals(e.get("name")));
        assertEquals("custom", event.get("event_type"));
    }
}
