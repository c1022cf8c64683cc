// Stands in for the AndroidX fragment library (androidx.fragment:fragment), which cannot be had
// here: only the members the SDK calls.
package androidx.fragment.app;

import android.content.Context;

public class Fragment {
    /** Set by whoever drives the fragment (a test driver); the SDK's callers ignore it. */
    Context context;

    public Fragment() {
    }

    public Context getContext() {
        // Returns the bare field; AndroidX asks the fragment's host instead.
        return context;
    }
}
