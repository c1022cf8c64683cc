/*
 * Fragment lifecycle callbacks that feed two trackers. LifeCycleTraceCallback receives a start at
 * pre-attach and an end when the fragment's view is created. ViewManager sees a fragment view from
 * resume until pause. Each fragment instance is keyed by its class name plus "_fragment_" plus its
 * identity hash, so two instances of one class are tracked apart. Detach discards a start left by
 * a fragment that never created a view. Most of the other overrides only call super.
 */
package com.tordenix.rum.android.sdk.fragment2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.app.LifeCycleTraceCallback;
import com.tordenix.rum.capture.view.ViewManager;

public class CaptureFragmentSupport extends FragmentManager.FragmentLifecycleCallbacks {
    public static final String TAG = "CaptureFragmentSupport";
    public final LifeCycleTraceCallback tracer = new LifeCycleTraceCallback();

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        super.onFragmentAttached(fm, f, context);
    }

    @Override
    public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
        super.onFragmentPreAttached(fm, f, context);
        String name = fragmentName(f);
        name = uniqueKey(name, f);
        // This start is closed in onFragmentViewCreated under the same key, or discarded in
        // onFragmentDetached.
        tracer.onViewStart(f.getContext(), name);
    }

    @Override
    public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentPreCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);
        String name = fragmentName(f);
        String key = uniqueKey(name, f);
        // startView gets the plain class name for display and the unique key for matching.
        // onFragmentPaused must end the view using this same key.
        ViewManager.getInstance().startView(name, "fragment", key);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentViewDestroyed(fm, f);
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);
        String name = fragmentName(f);
        name = uniqueKey(name, f);
        // Here the variable holds the unique key, not the class name, so it matches the key given
        // to startView on resume.
        ViewManager.getInstance().endView(name);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
        String name = fragmentName(f);
        name = uniqueKey(name, f);
        tracer.onViewEnd(f.getContext(), name);
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
        super.onFragmentSaveInstanceState(fm, f, outState);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        super.onFragmentDetached(fm, f);
        // A fragment without a view never reaches onFragmentViewCreated, so its start is dropped here.
        tracer.viewStartTimes.remove(uniqueKey(fragmentName(f), f));
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);
        // Every fragment destroy passes the fragment's context to the tracer's onAppCreate.
        tracer.onAppCreate(f.getContext());
    }

    public final String fragmentName(Fragment fragment) {
        String name = fragment.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the binary name, such as
        // "com.example.Host$1", is used instead.
        if (name.isEmpty()) {
            name = fragment.getClass().getName();
        }
        return name;
    }

    /**
     * For a HomeFragment with identity hash 12345 the key is "HomeFragment_fragment_12345".
     */
    public final String uniqueKey(String fragmentName, Fragment fragment) {
        StringBuilder result = new StringBuilder(fragmentName);
        result.append("_fragment_");
        result.append(System.identityHashCode(fragment));
        return result.toString();
    }
}
