/*
 * Lives in androidx.fragment.app to reach the manager's callbacks list and the fragment's context
 * field, and fires their lifecycle calls by hand with no real transaction.
 */
package androidx.fragment.app;

import android.view.View;

/** Drives a stand-in fragment of an activity through the callbacks its manager keeps, in AndroidX order. */
public class FragmentDriver {

    public static void attach(FragmentActivity activity, Fragment f) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Set before any callback runs, so callbacks that read the fragment's context see the
        // activity.
        f.context = activity;
        // Each callback gets its whole sequence before the next callback starts; the steps are not
        // spread across all callbacks one at a time.
        for (FragmentManager.FragmentLifecycleCallbacks cb : fm.callbacks) {
            cb.onFragmentPreAttached(fm, f, activity);
            cb.onFragmentAttached(fm, f, activity);
            // Null saved state makes this a first creation.
            cb.onFragmentPreCreated(fm, f, null);
            cb.onFragmentCreated(fm, f, null);
        }
    }

    public static void show(FragmentActivity activity, Fragment f) {
        FragmentManager fm = activity.getSupportFragmentManager();
        for (FragmentManager.FragmentLifecycleCallbacks cb : fm.callbacks) {
            cb.onFragmentViewCreated(fm, f, new View(activity), null);
            cb.onFragmentActivityCreated(fm, f, null);
            cb.onFragmentStarted(fm, f);
            cb.onFragmentResumed(fm, f);
        }
    }

    /**
     * Stops at stopped; no view destruction, detach or destroy is sent.
     */
    public static void hide(FragmentActivity activity, Fragment f) {
        FragmentManager fm = activity.getSupportFragmentManager();
        for (FragmentManager.FragmentLifecycleCallbacks cb : fm.callbacks) {
            cb.onFragmentPaused(fm, f);
            cb.onFragmentStopped(fm, f);
        }
    }
}
