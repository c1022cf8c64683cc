/*
 * Checks that a fragment shown and then hidden in a FragmentActivity yields a fragment view event
 * with its name, its host activity as referrer, and measured times. FragmentDriver attaches, shows
 * and hides the fragment, and the sleeps between those calls set floors of 40 ms for load_event
 * and 30 ms for time_spent.
 */
package com.tordenix.rum.android.sdk.fragment;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static com.tordenix.rum.android.sdk.e.UiTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentDriver;

import com.tordenix.rum.android.sdk.e.UiTestSupport;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FragmentCaptureServiceTest {

    public static class HostActivity extends FragmentActivity {
    }

    public static class HomeFragment extends Fragment {
    }

    @Test
    public void fragmentShownAndHiddenGivesItsView() throws Exception {
        StandInCollector collector = UiTestSupport.start();
        // setup opens the host activity first, so it becomes the fragment view's referrer.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HomeFragment fragment = new HomeFragment();
        FragmentDriver.attach(activity, fragment);
        Thread.sleep(40);
        FragmentDriver.show(activity, fragment);
        Thread.sleep(30);
        FragmentDriver.hide(activity, fragment);

        // Matched on view_type fragment, so the host activity's own view data is not taken by
        // mistake.
        Map<String, Object> view = awaitEvent(collector, e -> "fragment".equals(e.get("view_type")));
        assertEquals("HomeFragment", get(view, "view", "name"));
        assertEquals(36, ((String) get(view, "view", "id")).length());
        assertEquals("pv", view.get("type"));
        assertEquals("HostActivity", view.get("referrer"));
        assertTrue((Long) view.get("load_event") >= 40);
        assertTrue((Long) view.get("time_spent") >= 30);
    }
}
