/*
 * Tracks whether the app is in the foreground and how long views take to load, and reports app
 * start times through AppStartCounter. onViewStart saves a start time per view type, and onViewEnd
 * turns it into milliseconds for ViewManager. When the app is found to be in the background,
 * scheduleBackgroundCheck clears foreground and posts a check on the main looper. Ten seconds
 * later, onBackgroundTimeout re-arms firstStart if the app is still not in the foreground. The
 * flags firstStart and foreground and the timestamp foregroundStart are shared by these calls and
 * decide whether the next report is a cold start or a hot start.
 */
package com.tordenix.rum.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifeCycleTraceCallback {
    public static final String TAG = "LifeCircleTraceCallback";

    /**
     * True until the first onAppResumed handles it, and set back to true only by
     * onBackgroundTimeout.
     */
    public AtomicBoolean firstStart = new AtomicBoolean(true);
    public AtomicBoolean foreground = new AtomicBoolean(false);

    public long foregroundStart = 0;
    public static final int BACKGROUND_DELAY_MS = 10000;
    public static final int MSG_CHECK_BACKGROUND = 1;
    public final ConcurrentHashMap<String, Long> viewStartTimes = new ConcurrentHashMap<>();

    /**
     * Bound to the main looper, so the delayed background check runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_BACKGROUND:
                    onBackgroundTimeout();
                    break;
            }
        }
    };

    public void onAppCreate(Context context) {

    }

    /**
     * Reports only while foreground is false. Example: a code start time of 1,000,000 ns read at
     * now = 5,000,000 ns gives a cold start of 4,000,000 ns.
     */
    public void reportAppStart(Context context) {
        AppStartCounter instance = AppStartCounter.getInstance();
        if (!foreground.get()) {
            long now = TimeSource.monotonicNanos();
            long l = instance.getCodeStartTime();
            if (l > 0) {
                instance.setColdStartTime(now - l);
                instance.uploadColdStart();
                instance.resetCodeStartTimeline();
            } else {
                // With no code start time, a hot start is reported, measured from foregroundStart,
                // which onViewStart or markForegroundTime set.
                instance.uploadHotStart(now - foregroundStart, foregroundStart);
            }
        }
    }

    public void onAppResumed(Context context) {

        // A hot start is uploaded here only on the first resume after start or timeout, and only
        // if foreground is already true with a start time recorded.
        if (firstStart.get()) {
            if (foreground.get() && foregroundStart > 0) {
                long now = TimeSource.monotonicNanos();
                AppStartCounter.getInstance().uploadHotStart(now - foregroundStart, foregroundStart);
            }
            firstStart.getAndSet(false);
        }
        if (!foreground.get()) {
            foreground.getAndSet(true);
        }

    }

    public final void onBackgroundTimeout() {
        //不在前台运行需要复位firstStart这样才能重新计算
        if (!Utils.isAppForeground()) {
            firstStart.getAndSet(true);
        }
    }
    public static void triggerBackgroundTimeout(LifeCycleTraceCallback callback) {
        callback.onBackgroundTimeout();
    }

    public void onViewEnd(Context context, String type) {
        Long start = viewStartTimes.get(type);
        if (start != null) {
            Logger.warning(TAG, "viewStart get key:" + type);
            // Converts nanoseconds to milliseconds. Example: 250,000,000 ns elapsed gives 250.
            long endTime = (TimeSource.monotonicNanos() - start) / 1000 / 1000;
            ViewManager.getInstance().setLoadTime(type, endTime);
            // The entry is removed, so a second onViewEnd without a new onViewStart takes the
            // branch below and reports 0.
            viewStartTimes.remove(type);
        } else {
            Logger.warning(TAG, "viewStart get key not exist:" + type);
            // An end with no matching start still reports, with a load time of 0.
            ViewManager.getInstance().setLoadTime(type, 0);
        }
    }

    public void onViewStart(Context context, String type) {
        viewStartTimes.put(type, TimeSource.monotonicNanos());
        Logger.warning(TAG, "viewStart put key:" + type);

        // While in the background, each view start moves foregroundStart, so a later hot start is
        // measured from the latest view start.
        if (!foreground.get()) {
            foregroundStart = System.nanoTime();
        }
    }

    public void scheduleBackgroundCheck() {
        //说明已经不在前台了
        if (!Utils.isAppForeground()) {
            // Any pending check is removed first, so repeated calls keep one check and restart the
            // 10-second window.
            handler.removeMessages(MSG_CHECK_BACKGROUND);
            handler.sendEmptyMessageDelayed(MSG_CHECK_BACKGROUND, BACKGROUND_DELAY_MS);
            foreground.getAndSet(false);
            Logger.warning(TAG, "Application not foreground all close");
        }
    }

    public void markForegroundTime() {
        // 在前台运行需要赋值foregroundStart这样才能正确计算
        if (firstStart.get() && foreground.get()) {
            foregroundStart = TimeSource.monotonicNanos();
        }
    }
}
