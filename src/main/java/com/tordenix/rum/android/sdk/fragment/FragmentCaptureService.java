/*
 * Hooks fragment tracking into the app. Install registers this service for activity lifecycle
 * events. Each created activity that is a FragmentActivity then gets a fresh fragment callbacks
 * object, registered by reflection on its support FragmentManager. AndroidXFragmentCallbacks is
 * tried first, and CaptureFragmentSupport is used if any reflective step throws. Uninstall removes
 * only the activity hook, and the other activity lifecycle methods do nothing.
 */
package com.tordenix.rum.android.sdk.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.fragment2.CaptureFragmentSupport;
import com.tordenix.rum.android.sdk.fragmentandroidx.AndroidXFragmentCallbacks;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import java.util.Objects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FragmentCaptureService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "CaptureFragmentService";
    public final Application application;
    public static FragmentCaptureService instance;

    public static FragmentCaptureService create(final Options options, final OtelManager otelManager) {
        return new FragmentCaptureService(options, otelManager);
    }

    public FragmentCaptureService(Options options, OtelManager otelManager) {
        // The context from options must itself be the Application. Any other Context type fails
        // the cast with ClassCastException. A null context passes the cast but makes
        // requireNonNull throw NullPointerException with the given message.
        super(options, otelManager);
        this.application = Objects.requireNonNull(
            (Application) options.getContext(),
            "Application is required");
    }

    @Override
    public String getServiceName(){
        return "fragment";
    }

    @Override
    public void uninstall(ReportConfig reportConfig) {
        Logger.debug(TAG, "start uninstall");
        // Activities created after this get no fragment callbacks, while FragmentManagers that
        // already have callbacks keep them, since nothing here unregisters them.
        application.unregisterActivityLifecycleCallbacks(this);
        Logger.debug(TAG, "end uninstall");
    }

    @Override
    public void install(ReportConfig reportConfig) {
        Logger.debug(TAG, "start install");
        // Activities already created when this runs never pass through onActivityCreated here, so
        // their fragments stay untracked.
        application.registerActivityLifecycleCallbacks(this);
        Logger.debug(TAG, "end install");
    }

    @Override
    public String getKey(){
        return "view";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(TAG, "ActivityLifecycleIntegration onActivityCreated fragment");

        try {
            // Make sure FragmentActivity is loaded and initialized
            Class.forName(FragmentActivity.class.getName());
            // Activities that are not a FragmentActivity are skipped with no log and no error.
            if (FragmentActivity.class.isInstance(activity)) {
                Logger.debug(TAG,"ActivityLifecycleIntegration add androidx. start");
                // Register the callbacks on the activity's support FragmentManager by reflection
                final Object fragmentActivity = FragmentActivity.class.cast(activity);
                // The method is looked up and invoked reflectively; an exception thrown inside it
                // arrives wrapped as InvocationTargetException and sends control to the fallback.
                final Object fragmentManager = FragmentActivity.class.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
                // A new callbacks instance, with its own tracker, is made for each activity, so
                // start times are not shared between activities.
                final Object callbacks = AndroidXFragmentCallbacks.class.newInstance();
                // The second argument, true, registers recursively, so fragments nested in child
                // FragmentManagers reach the same callbacks.
                final Method registerMethod = fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks",
                    FragmentManager.FragmentLifecycleCallbacks.class, boolean.class);
                registerMethod.invoke(fragmentManager, callbacks, Boolean.TRUE);
                Logger.debug(TAG, "ActivityLifecycleIntegration add androidx. end");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
            InstantiationException lifecycleException) {
            // Fall back to the support-library callbacks
            try {
                Class.forName(FragmentActivity.class.getName());
                if (FragmentActivity.class.isInstance(activity)) {
                    Logger.debug(TAG,"ActivityLifecycleIntegration add android support. start");
                    final Object fragmentActivity = FragmentActivity.class.cast(activity);
                    final Object fragmentManager = FragmentActivity.class.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
                    // Same lookup as above, differing only in registering a CaptureFragmentSupport
                    // instance.
                    final Object callbacks = CaptureFragmentSupport.class.newInstance();
                    final Method registerMethod = fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks",
                        FragmentManager.FragmentLifecycleCallbacks.class, boolean.class);
                    registerMethod.invoke(fragmentManager, callbacks, Boolean.TRUE);
                    Logger.debug(TAG,"ActivityLifecycleIntegration add android support. end");
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                     InstantiationException e) {
                // If the fallback also fails, only the message is logged and the activity
                // continues without fragment tracking.
                Logger.error(TAG, "onActivityCreated error: %s", e.getMessage());
            }
        }

    }

    /**
     * The remaining activity callbacks do nothing; only creation is used, to register fragment
     * callbacks.
     */
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
