/*
 * Drives activities through Robolectric's ActivityController to check the view, action, launch,
 * background and session events that the SDK derives from the activity lifecycle. Each test starts
 * through UiTestSupport, which clears the lifecycle and view statics before start. goBackground
 * makes the app look backgrounded both to the lifecycle callbacks and to ActivityManager, so the
 * restart and resume that follow count as a return from the background.
 */
package com.tordenix.rum.android.sdk.e;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static com.tordenix.rum.android.sdk.e.UiTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleIntegrationTest {

    /**
     * Sleeps 60 ms in onCreate so the measured load time has a known floor: load_event is expected
     * to be at least 60.
     */
    public static class SlowActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void openingAndLeavingAnActivityGivesItsViewAndLaterEventsCarryIt() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        // setup runs create, start and resume, which opens SlowActivity as the current view.
        ActivityController<SlowActivity> controller = Robolectric.buildActivity(SlowActivity.class).setup();
        MenuItem item = new RoboMenuItem(controller.get()).setTitle("Share");
        // The click is recorded while SlowActivity is the current view, so the action carries that
        // view's id and name.
        CaptureActionService.onMenuItemClick(item);
        // At least 30 ms pass between the click and pause, which gives time_spent its floor.
        Thread.sleep(30);
        controller.pause().stop();

        Map<String, Object> view = awaitEvent(collector, e -> "view".equals(e.get("event_type")));
        assertEquals("SlowActivity", get(view, "view", "name"));
        assertEquals(36, ((String) get(view, "view", "id")).length());
        assertEquals("activity", view.get("view_type"));
        assertEquals("pv", view.get("type"));
        // The first view has no earlier view, so its referrer is root.
        assertEquals("root", view.get("referrer"));
        assertTrue((Long) view.get("load_event") >= 60);
        assertTrue((Long) view.get("time_spent") >= 30);
        Map<String, Object> action = awaitEvent(collector, e -> "Share".equals(e.get("name")));
        assertEquals(get(view, "view", "id"), get(action, "view", "id"));
        assertEquals("SlowActivity", get(action, "view", "name"));
    }

    @Test
    public void firstActivityGivesColdLaunchAndReturnFromBackgroundHotLaunch() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        ActivityController<SlowActivity> controller = Robolectric.buildActivity(SlowActivity.class).setup();
        // The first resume gives the cold launch; backgrounding gives the background state, and
        // restart plus resume then gives the hot launch.
        goBackground(controller);
        controller.restart().resume();

        Map<String, Object> cold = awaitEvent(collector, e -> "cold_launch".equals(e.get("state")));
        assertTrue((Long) cold.get("duration") > 0);
        assertEquals(SessionManager.getSessionId(), get(cold, "session", "id"));
        Map<String, Object> hot = awaitEvent(collector, e -> "hot_launch".equals(e.get("state")));
        assertTrue((Long) hot.get("duration") > 0);
        awaitEvent(collector, e -> "background".equals(e.get("state")));
    }

    @Test
    public void onlyALongStayInBackgroundStartsANewSession() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        ActivityController<SlowActivity> controller = Robolectric.buildActivity(SlowActivity.class).setup();
        String first = SessionManager.getSessionId();
        goBackground(controller);
        controller.restart().resume();
        // A short stay in the background keeps the same session id.
        assertEquals(first, SessionManager.getSessionId());

        goBackground(controller);
        // Setting the background time 61 s back, in nanoTime units, stands in for a long stay
        // without waiting that long; the asserts below show that it starts a new session.
        ActivityLifecycleIntegration.backgroundTimestamp = System.nanoTime() - 61_000_000_000L;
        controller.restart().resume();
        String second = SessionManager.getSessionId();
        assertNotEquals(first, second);
        // The foreground event must carry the new session id, and the new session makes the SDK
        // fetch config a second time.
        awaitEvent(collector, e -> "foreground".equals(e.get("state")) && second.equals(get(e, "session", "id")));
        RumTestSupport.awaitConfigRequest(collector, 2);
    }

    /** Leaves the app with no started activity while the system no longer counts it as foreground. */
    static void goBackground(ActivityController<?> controller) {
        // A single process entry marked IMPORTANCE_CACHED makes ActivityManager report the app as
        // not in the foreground while stop runs.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        controller.pause().stop();
        // Set back after stop, so the restart and resume that follow find the app in the
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
