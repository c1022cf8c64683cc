/*
 * Tracks the app's activities through Application lifecycle callbacks from install until
 * uninstall. Each activity instance gets a view id built from its class name and identity hash, so
 * its created, resumed and paused callbacks all refer to one view in the tracker and ViewManager.
 * Started and stopped callbacks keep a list and a count of visible activities. The count going
 * from 0 to 1 marks a return to foreground, and from 1 to 0 a move to background. A long enough
 * background stay rotates the session and refetches configuration. The count, list and background
 * time are static, so every instance shares them.
 */
package com.tordenix.rum.android.sdk.e;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.common.RumConstants;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.app.LifeCycleTraceCallback;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/** Activity生命周期监听服务类 */
public class ActivityLifecycleIntegration extends BaseCaptureService
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of started activities not yet stopped; it is changed only together with the
     * activities list, so it stays equal to the list's size.
     */
    public static AtomicInteger foregroundCount = new AtomicInteger(0);
    /**
     * Activities seen in onActivityStarted and not yet stopped; onActivityStopped checks
     * membership before decrementing, so a stop for an activity started before registration leaves
     * the count untouched.
     */
    public static List<Activity> activities =
            new LinkedList<>();
    /**
     * Nanosecond time of the last move to background. It stays 0 until the first one, and
     * onActivityStarted reads 0 as "never in background", so a cold start does not rotate the
     * session.
     */
    public static long backgroundTimestamp = 0L;

    public static ActivityLifecycleIntegration instance;
    public final String name = "ActivityLifecycleIntegration";
    public boolean pending;

    public final Application application;
    public final LifeCycleTraceCallback tracker = new LifeCycleTraceCallback();

    /**
     * Throws IllegalArgumentException unless options.getContext() is the Application, because
     * registering lifecycle callbacks needs it.
     */
    public ActivityLifecycleIntegration(Options options, OtelManager otelManager) {
        super(options, otelManager, new ActivityInstrumentation(options, otelManager));
        final Context context = options.getContext();
        if(!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be an instance of Application");
        }
        Objects.requireNonNull((Application)context, "Application context cannot be null");
        application = (Application) context;
    }

    public static ActivityLifecycleIntegration create(Options options, OtelManager otelManager) {
        return new ActivityLifecycleIntegration(options, otelManager);
    }

    @Override
    public String getServiceName() {
        return "activity";
    }

    @Override
    public void uninstall(ReportConfig config) {
        Logger.verbose("ActivityLifecycleIntegration", "[CaptureActivityLifecycleService] start uninstall");
        application.unregisterActivityLifecycleCallbacks(this);
        Logger.verbose("ActivityLifecycleIntegration", "[CaptureActivityLifecycleService] end uninstall");
    }

    @Override
    public void install(ReportConfig config) {
        Logger.verbose("ActivityLifecycleIntegration", "[CaptureActivityLifecycleService] start install");
        // Callbacks arrive only after this registration, so activities started earlier are not in
        // the list; onActivityStopped allows for that.
        application.registerActivityLifecycleCallbacks(this);
        Logger.verbose("ActivityLifecycleIntegration", "[CaptureActivityLifecycleService] end install");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        String activityName = getActivityName(activity);
        // This id equals the one rebuilt in onActivityResumed and onActivityPaused for the same
        // instance, which lets the tracker pair this start with its end.
        final String viewId = buildViewId(activityName, activity);
        tracker.onViewStart(activity, viewId);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.markForegroundTime();
        activities.add(activity);
        foregroundCount.incrementAndGet();
        Logger.debug("ActivityLifecycleIntegration", "[onActivityStarted] foregroundCount = " + foregroundCount);
        // Only the first visible activity counts as a return to foreground. For example, starting
        // B while A is visible moves the count from 1 to 2 and skips this block.
        if(foregroundCount.get() == 1) {
            // Zero means the app has not been in the background since it loaded, so no elapsed
            // time is measured.
            if(backgroundTimestamp > 0) {
                long now = TimeSource.monotonicNanos();
                long delta = now - backgroundTimestamp;
                // Only a stay strictly longer than the timeout rotates anything; coming back
                // within it keeps the current session and configuration.
                if(delta > RumConstants.timeoutNanos) {
                    Logger.info("ActivityLifecycleIntegration", "[CaptureActivityLifecycleService] config reset");
                    // 超过60秒，app从后台切回前台, 更新session id, 获取最新配置
                    SessionManager.updateSession();
                    ConfigManager configManager;
                    // The singleton is read under the ConfigManager class lock, and resetAndFetch
                    // then runs outside that lock.
                    synchronized (ConfigManager.class) {
                        configManager = ConfigManager.InstanceHolder.INSTANCE;
                    }
                    configManager.resetAndFetch();
                }
            }
            // Reported on every return to foreground, including the first start, whether or not
            // the session was rotated.
            ViewManager.getInstance().trackAppStart("foreground");
        }
        // Runs for every started activity, not only the one that brings the app to foreground.
        tracker.reportAppStart(activity);
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle bundle) {
        tracker.onAppCreate(activity);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = getActivityName(activity);
        String id = buildViewId(activityName, activity);
        // onViewEnd closes what onViewStart opened for this id at creation; ViewManager's view for
        // the same id then opens and stays open until onActivityPaused calls endView.
        tracker.onViewEnd(activity, id);
        ViewManager.getInstance().startView(activityName, "activity", id);

        tracker.onAppResumed(activity);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Rebuilding the id from the same instance gives the same string as at resume, so endView
        // closes the view that startView opened.
        final String id = buildViewId(getActivityName(activity), activity);
        Logger.debug("ActivityLifecycleIntegration", "close view: %s ", new Object[]{id});
        ViewManager.getInstance().endView(id);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stops for activities never recorded as started are not counted, which keeps the count
        // from dropping below zero.
        if(activities.contains(activity)) {
            activities.remove(activity);
            foregroundCount.decrementAndGet();
            tracker.scheduleBackgroundCheck();
        }
        Logger.debug("ActivityLifecycleIntegration",
                "[onActivityStopped] foregroundCount = " + foregroundCount);
        if(foregroundCount.get() == 0) { // app进入后台
            // onActivityStarted later subtracts this time from the current time to decide whether
            // the background stay exceeded the timeout.
            backgroundTimestamp = TimeSource.monotonicNanos();
            // track app stop
            ViewManager.getInstance().trackAppStart("background");
        }

    }



    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPreStarted(Activity activity) {

    }

    @Override
    public void onActivityPostStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }


    public final String getActivityName(Activity activity) {
        // Uses the simple class name, so same-named classes in different packages share it; the
        // identity hash in buildViewId still tells instances apart.
        return activity.getClass().getSimpleName();
    }

    /**
     * Example: a MainActivity instance with identity hash 123456 gives
     * "MainActivity_activity_123456".
     */
    public static String buildViewId(final String activityName, final Activity activity) {
        return new StringBuilder(activityName).append("_activity_")
                .append(System.identityHashCode(activity)).toString();
    }

    @Override
    public String getKey() {
        return "view";
    }
}
