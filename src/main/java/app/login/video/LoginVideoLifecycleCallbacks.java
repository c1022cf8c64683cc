/*
 * Keeps a video player in step with the login authorization screen's lifecycle: it starts playback
 * when that screen resumes, pauses it when the screen pauses, and frees it when the screen is
 * destroyed. Events from any other activity are ignored. The player sits in slot 0 of an array
 * rather than a field, so setting that slot to null here is seen by every other holder of the same
 * array. After handling a destroy, the object unregisters itself.
 */
package app.login.video;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.mobile.auth.gatewayauth.LoginAuthActivity;

public final class LoginVideoLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final MediaPlayer[] players;

    public LoginVideoLifecycleCallbacks(MediaPlayer[] players) {
        this.players = players;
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
            // The slot is null once onActivityDestroyed has released the player, so the check
            // keeps this from calling into a freed player.
            if (this.players[0] != null && !this.players[0].isPlaying()) {
                this.players[0].start();
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        if (activity instanceof LoginAuthActivity) {
            // Only a playing player is paused; a null or already paused one is left alone.
            if (this.players[0] != null && this.players[0].isPlaying()) {
                this.players[0].pause();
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
            if (this.players[0] != null) {
                // reset, unlike stop, is allowed while the player is still preparing.
                this.players[0].reset();
                this.players[0].release();
                // Clearing the slot makes later null checks skip the released player instead of
                // using it.
                this.players[0] = null;
            }
            // Unregisters from the activity's Application, so this object stops getting events
            // after the first login screen it sees is destroyed; a later screen needs a new
            // registration.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
