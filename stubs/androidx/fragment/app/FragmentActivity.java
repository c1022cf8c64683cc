// Stands in for the AndroidX fragment library (androidx.fragment:fragment), which cannot be had
// here: only the members the SDK calls.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    /**
     * This activity never drives the manager through lifecycle events, unlike AndroidX's.
     */
    final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
