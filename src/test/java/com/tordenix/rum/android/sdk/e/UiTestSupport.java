/*
 * Prepares UI capture tests. start clears the static counters and maps kept by
 * ActivityLifecycleIntegration and ViewManager, registers the Robolectric application, starts the
 * SDK with only the view and action captures on, and waits for the first config answer. get reads
 * one nested field from a parsed upload event.
 */
package com.tordenix.rum.android.sdk.e;

import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.common.ApplicationHolder;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.stubs.StandInCollector;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Starts the SDK with the view and action captures on, after resetting the statics they keep. */
public class UiTestSupport {
    public static final String VIEWS_AND_ACTIONS = "{\"rc\":10000,\"mc\":[{\"n\":\"view\",\"c\":1},{\"n\":\"action\",\"c\":1}]}";

    /** Returns once the server config has installed the captures. */
    public static StandInCollector start() throws Exception {
        // These statics outlive a test within the same JVM, so leftover activity counts,
        // timestamps or view times would leak into later events.
        ActivityLifecycleIntegration.foregroundCount.set(0);
        ActivityLifecycleIntegration.activities.clear();
        ActivityLifecycleIntegration.backgroundTimestamp = 0L;
        ViewManager views = ViewManager.getInstance();
        views.viewSpans.clear();
        views.loadTimes.clear();
        views.viewStartTimes.clear();
        views.lastViewName = "";
        // Registered before start, so the SDK finds the application while it starts.
        ApplicationHolder.setApplication(RuntimeEnvironment.getApplication());
        StandInCollector collector = RumTestSupport.start(VIEWS_AND_ACTIONS);
        RumTestSupport.awaitConfigRequest(collector, 1);
        return collector;
    }

    /** The value under a nested key of an uploaded event, e.g. ("view", "id"). */
    public static Object get(Map<String, Object> event, String object, String key) {
        // Throws NullPointerException when the outer key is missing, which fails the test right
        // there.
        return ((Map<?, ?>) event.get(object)).get(key);
    }
}
