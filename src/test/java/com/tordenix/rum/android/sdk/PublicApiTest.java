package com.tordenix.rum.android.sdk;

import static com.tordenix.rum.android.sdk.RumTestSupport.APP_ID;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tordenix.rum.android.sdk.device.DeviceIdentityProvider;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin;
import com.tordenix.rum.logger.LoggerLevelEnum;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

    /**
     * Builds a mutable one-entry map, so a test can add more keys, as the both-headers case does.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void appAndDeviceSettersReachTheUpload() throws Exception {
        // reset first, so no device id is set yet and the setters below act before launch.
        RumTestSupport.reset();
        assertNull(AlibabaCloudRum.getDeviceId());
        AlibabaCloudRum.setAppVersion("2.1.0");
        AlibabaCloudRum.setAppChannel("store");
        AlibabaCloudRum.setAppFramework("flutter");
        AlibabaCloudRum.setEnvironment("prod");
        AlibabaCloudRum.setWorkspace("ws1");
        AlibabaCloudRum.setDeviceId("dev-42");
        // Launch comes only after the setters, so the first upload already carries them.
        StandInCollector collector = RumTestSupport.launch(RumTestSupport.ALL_ON);
        assertEquals("dev-42", AlibabaCloudRum.getDeviceId());
        AlibabaCloudRum.setCustomEvent("app-probe", "1", null, null, null);

        Map<String, Object> upload = (Map<String, Object>) awaitEvent(collector, e -> "app-probe".equals(e.get("name"))).get("_upload");
        Map<?, ?> app = (Map<?, ?>) upload.get("app");
        assertEquals("2.1.0", app.get("version"));
        assertEquals("store", app.get("channel"));
        assertEquals("flutter", app.get("type"));
        assertEquals("prod", app.get("env"));
        assertEquals("ws1", upload.get("workspace"));
        assertEquals("dev-42", ((Map<?, ?>) upload.get("device")).get("id"));
        assertEquals("dev-42", ((Map<?, ?>) upload.get("user")).get("id"));
        // The first recorded upload's first element is its query string; the check wants version
        // inside it and workspace as the last parameter.
        String query = collector.uploads.get(0)[0];
        assertTrue(query, query.contains("&version=2.1.0") && query.endsWith("&workspace=ws1"));
    }

    @Test
    public void userInfoReachesEventsAndIsKept() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        Context app = RuntimeEnvironment.getApplication();
        // With no setDeviceId call, the device id is the one DeviceIdentityProvider produces.
        assertEquals(DeviceIdentityProvider.getInstance(app).getDeviceInfo().getDeviceId(), AlibabaCloudRum.getDeviceId());
        AlibabaCloudRum.setUserName("bob");
        AlibabaCloudRum.setUserExtraInfo(map("a", "1"));
        // add merges into what set stored, so both a and b survive, which gives tags a=1#b=2.
        AlibabaCloudRum.addUserExtraInfo(map("b", "2"));
        AlibabaCloudRum.setExtraInfo(map("p", "x"));
        AlibabaCloudRum.addExtraInfo(map("q", "y"));
        AlibabaCloudRum.setCustomEvent("user-probe", "1", null, null, null);

        Map<String, Object> event = awaitEvent(collector, e -> "user-probe".equals(e.get("name")));
        Map<?, ?> user = (Map<?, ?>) event.get("user");
        assertEquals("bob", user.get("name"));
        assertEquals("a=1#b=2", user.get("tags"));
        Map<?, ?> properties = (Map<?, ?>) ((Map<?, ?>) event.get("_upload")).get("properties");
        assertEquals("x", properties.get("p"));
        assertEquals("y", properties.get("q"));
        // User data is kept in the preferences file named by the app id plus _rum; tags are stored
        // there as JSON, not in the #-joined event form.
        SharedPreferences prefs = app.getSharedPreferences(APP_ID + "_rum", Context.MODE_PRIVATE);
        assertEquals("bob", prefs.getString("user.name", null));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", prefs.getString("user.tags", null));
        assertTrue(prefs.getString("properties", "").contains("\"q\":\"y\""));
    }

    @Test
    public void debuggableSetsTheLogLevel() {
        // Each setDebuggable call moves Logger.level at once, with no start needed.
        AlibabaCloudRum.setDebuggable(true);
        assertEquals(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, Logger.level);
        AlibabaCloudRum.setDebuggable(false);
        assertEquals(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, Logger.level);
    }

    @Test
    public void customAndFlutterReportsArriveAsTheirEvents() throws Exception {
        StandInCollector collector = RumTestSupport.start(RumTestSupport.ALL_ON);
        AlibabaCloudRum.setCustomLog("log text", "tagA", "warn", null, null);
        // The event name is the exception's toString, class name then message.
        AlibabaCloudRum.setCustomException(new IllegalStateException("boom"));
        AlibabaCloudRum.setCustomException("MyError", "bad thing", "stack1");
        AlibabaCloudRum.flutterReportCustomException("FlutterErr", "line1", "stack2");
        AlibabaCloudRum.flutterReportException("DartError", "line2", "stack3");
        // An empty URL: the last assertion checks that no event with an empty name is uploaded for
        // it.
        AlibabaCloudRum.flutterReportResource("", "GET", 1, 1, "api", 1, "200", "", null, null);
        // The trace id is the second dash-separated field of traceparent, abc123 here, and the
        // event name is the URL path without host or query.
        AlibabaCloudRum.flutterReportResource("https://api.example.com/v1/items?x=1", "POST", 10, 20, "api", 100, "200", "", map("traceparent", "00-abc123-def-01"), null);
        // Builds an sw8 header whose second dash field is the Base64 of tid9, the trace id
        // expected back.
        String sw8 = "1-" + Base64.encodeToString("tid9".getBytes(), Base64.NO_WRAP) + "-c3Bhbg==";
        // A null method is reported as GET, and a non-numeric status with an error text gives
        // success 0.
        AlibabaCloudRum.flutterReportResource("https://api.example.com/v2/sw", null, 5, 5, "api", 1, "x", "failed", map("sw8", sw8), null);
        Map<String, Object> both = map("sw8", sw8);
        both.put("traceparent", "00-abc456-def-01");
        // With both headers present, the traceparent id wins: abc456 rather than tid9.
        AlibabaCloudRum.flutterReportResource("https://api.example.com/v3/both", "GET", 1, 1, "api", 1, "200", "", both, null);

        Map<String, Object> log = awaitEvent(collector, e -> "tagA".equals(e.get("name")));
        assertEquals("log text", log.get("log_content"));
        assertEquals("warn", log.get("log_level"));
        Map<String, Object> thrown = awaitEvent(collector, e -> "java.lang.IllegalStateException: boom".equals(e.get("name")));
        assertEquals("custom", thrown.get("type"));
        assertTrue(thrown.get("stack").toString().contains("IllegalStateException"));
        assertEquals("stack1", awaitEvent(collector, e -> "MyError".equals(e.get("name"))).get("stack"));
        assertEquals("line1", awaitEvent(collector, e -> "FlutterErr".equals(e.get("name"))).get("message"));
        Map<String, Object> flutter = awaitEvent(collector, e -> "DartError".equals(e.get("name")));
        // The flutterReportException path gives a crash with subtype flutter, unlike the custom
        // exception calls.
        assertEquals("flutter", flutter.get("subtype"));
        assertEquals("crash", flutter.get("type"));
        Map<String, Object> resource = awaitEvent(collector, e -> "/v1/items".equals(e.get("name")));
        assertEquals("POST", resource.get("method"));
        assertEquals("abc123", resource.get("trace_id"));
        assertEquals(1L, resource.get("success"));
        Map<String, Object> failed = awaitEvent(collector, e -> "/v2/sw".equals(e.get("name")));
        assertEquals("tid9", failed.get("trace_id"));
        assertEquals("GET", failed.get("method"));
        assertEquals(0L, failed.get("success"));
        assertEquals("abc456", awaitEvent(collector, e -> "/v3/both".equals(e.get("name"))).get("trace_id"));
        assertFalse(String.valueOf(RumTestSupport.uploads(collector)).contains("\"name\":\"\""));
    }

    @Test
    public void networkTraceConfigComesFromTheConfig() throws Exception {
        RumTestSupport.reset();
        assertTrue(AlibabaCloudRum.getNetworkTraceConfig().isEmpty());
        // rc 10000 is the plain success code; the irhtc part becomes networkTraceConfig, with its
        // numbers coming back as integers.
        StandInCollector collector = RumTestSupport.launch("{\"rc\":10000,\"irhtc\":{\"uwl\":[{\"r\":\"api.example.com\",\"n\":\"api\",\"t\":0,\"rhr\":[{\"rht\":4,\"rhsr\":50}]}]},\"mc\":[]}");
        // Waits for the first config request so that the answer has been applied before it is
        // read.
        awaitConfigRequest(collector, 1);

        Map<String, Object> config = AlibabaCloudRum.getNetworkTraceConfig();
        assertEquals(true, config.get("enableNetworkTrace"));
        Map<?, ?> record = (Map<?, ?>) ((List<?>) ((Map<?, ?>) config.get("networkTraceConfig")).get("uwl")).get(0);
        assertEquals("api.example.com", record.get("r"));
        assertEquals(50, ((Map<?, ?>) ((List<?>) record.get("rhr")).get(0)).get("rhsr"));
        // The Flutter plugin's static copy must equal what the API returns.
        assertEquals(config, AlibabaCloudRUMFlutterPlugin.networkTraceConfig);
    }

    @Test
    public void reportsBeforeStartAreRefused() throws Exception {
        RumTestSupport.reset();
        // Reports of every kind sent before launch; none may appear in any later upload.
        AlibabaCloudRum.setCustomEvent("early", "1", null, null, null);
        AlibabaCloudRum.setCustomLog("early", "early", null, null, null);
        AlibabaCloudRum.setCustomException("early", "early", "s");
        AlibabaCloudRum.flutterReportResource("http://h/early", "GET", 1, 1, "api", 1, "200", "", null, null);
        StandInCollector collector = RumTestSupport.launch(RumTestSupport.ALL_ON);
        // The marker shows uploads are flowing, so a missing "early" means the reports were
        // refused and not just delayed.
        AlibabaCloudRum.setCustomEvent("marker", "1", null, null, Collections.emptyMap());
        awaitEvent(collector, e -> "marker".equals(e.get("name")));
        assertFalse(String.valueOf(RumTestSupport.uploads(collector)).contains("early"));
    }
}
