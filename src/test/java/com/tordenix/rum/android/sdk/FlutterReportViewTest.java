/*
 * Reports a Flutter page start and end and checks the page-view event that results.
 */
package com.tordenix.rum.android.sdk;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static com.tordenix.rum.android.sdk.e.UiTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.e.UiTestSupport;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterReportViewTest {

    @Test
    public void flutterPageStartAndEndGiveItsView() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        // A start report carrying a load time of 120, which comes back as load_event.
        AlibabaCloudRum.flutterReportView("home", 120, true, "HomePage", "HomeState");
        // The 30 ms pause between start and end is why time_spent must be at least 30.
        Thread.sleep(30);
        AlibabaCloudRum.flutterReportView("home", 0, false, "HomePage", "HomeState");

        Map<String, Object> view = awaitEvent(collector, e -> "flutter".equals(e.get("view_type")));
        assertEquals("HomePage", get(view, "view", "name"));
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, ((String) get(view, "view", "id")).length());
        assertEquals("pv", view.get("type"));
        assertEquals("root", view.get("referrer"));
        assertEquals(120L, view.get("load_event"));
        assertTrue((Long) view.get("time_spent") >= 30);
    }
}
