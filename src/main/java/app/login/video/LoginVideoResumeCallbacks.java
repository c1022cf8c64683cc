/*
 * Ties a playback ticker to the login authorization screen. On resume, if a ticker exists and is
 * not running, it posts a delayed task through the image view. On pause it stops a running ticker,
 * and on destroy it unregisters itself. Events from other activities are ignored.
 */
package app.login.video;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.ImageView;

import com.mobile.auth.gatewayauth.LoginAuthActivity;

public final class LoginVideoResumeCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * May be null; both resume and pause check it before use.
     */
    public final PlaybackTicker ticker;
    public final ImageView view;

    public LoginVideoResumeCallbacks(PlaybackTicker playbackTicker, ImageView imageView) {
        this.ticker = playbackTicker;
        this.view = imageView;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        if (activity instanceof LoginAuthActivity) {
            if (this.ticker != null && !this.ticker.isRunning()) {
                // The task is built from this object and 15 and runs on the view's UI thread about
                // 50 ms after the resume callback returns, not inside it.
                this.view.postDelayed(new tasks.DelayedRunnable(this, 15), 50L);
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        if (activity instanceof LoginAuthActivity) {
            if (this.ticker != null && this.ticker.isRunning()) {
                // Stopping here means a resumed screen finds isRunning() false and schedules the
                // task again.
                this.ticker.stop();
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        if (activity instanceof LoginAuthActivity) {
            // The task posted on resume may still run after this if it is pending.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
