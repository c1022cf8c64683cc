/*
 * Turns fragment lifecycle events into view tracking. A fragment's id is its class name plus its
 * identity hash. Pre-attach starts a timing in the tracker and view creation ends it, while resume
 * and pause start and end a view in ViewManager under the same id. Detach drops any start time
 * left in the tracker, and destroy calls the tracker's onAppCreate. The other callbacks only call
 * the superclass.
 */
package com.tordenix.rum.android.sdk.fragmentandroidx;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.app.LifeCycleTraceCallback;
import com.tordenix.rum.capture.view.ViewManager;

public class AndroidXFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    public final static String TAG = "CaptureFragmentAndroidX";
    /**
     * Per-instance tracker holding start times keyed by view id; onFragmentDetached reaches into
     * its viewStartTimes map directly.
     */
    public final LifeCycleTraceCallback tracker = new LifeCycleTraceCallback();

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull Context context) {
        super.onFragmentAttached(fm, fragment, context);

    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment, @Nullable Bundle savedInstanceState) {
        super.onFragmentCreated(fm, fragment, savedInstanceState);
    }

    @Override
    public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment, @Nullable Bundle savedInstanceState) {
        super.onFragmentPreCreated(fm, fragment, savedInstanceState);
    }

    @Override
    public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull Bundle outState) {
        super.onFragmentSaveInstanceState(fm, fragment, outState);
    }

    @Override
    public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentStarted(fm, f);
    }

    @Override
    public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentStopped(fm, f);
    }

    @Override
    public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentViewDestroyed(fm, f);
    }

    @Override
    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
        // Both this and onFragmentPreAttached build the id with getViewId on the same fragment
        // instance, so the end matches the start.
        String name = getViewId(getFragmentName(f), f);
        tracker.onViewEnd(f.getContext(), name);

    }

    @Override
    public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        super.onFragmentPreAttached(fm, f, context);
        String name = getViewId(getFragmentName(f), f);
        tracker.onViewStart(f.getContext(), name);

    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);
        String name = getViewId(getFragmentName(f), f);
        // Ends the view by id alone; resume started it under the same id, so the two pair up per
        // fragment instance.
        ViewManager.getInstance().endView(name);
    }

    @Override
    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentResumed(fm, f);
        String viewName = getFragmentName(f);
        String id = getViewId(viewName, f);
        // Each resume starts a view, so a fragment resumed, paused and resumed again produces two
        // views with the same id.
        ViewManager.getInstance().startView(viewName, "fragment", id);
    }

    @Override
    public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentDetached(fm, f);
        // A fragment without a view never reaches onFragmentViewCreated, so its start is dropped here.
        tracker.viewStartTimes.remove(getViewId(getFragmentName(f), f));
    }

    @Override
    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentDestroyed(fm, f);
        // Runs for every destroyed fragment, not once per app.
        tracker.onAppCreate(f.getContext());
    }

    public final String getFragmentName(Fragment fragment) {
        String name = fragment.getClass().getSimpleName();

        // Anonymous classes have an empty simple name, so they fall back to the binary name, e.g.
        // com.example.Home$1.
        if (name.isEmpty()) {
            name = fragment.getClass().getName();
        }

        return name;
    }

    // Unique view id: fragment name plus the instance's identity hash
    public final String getViewId(String viewName, Fragment fragment) {
        // For a HomeFragment instance with identity hash 12345 this yields
        // HomeFragment_fragment_12345; two live instances of one class get different ids unless
        // their hashes coincide.
        return viewName + "_fragment_" + System.identityHashCode(fragment);
    }
}
