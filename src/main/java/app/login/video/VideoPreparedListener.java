/*
 * Starts playback once the player finishes preparing, first attaching an info listener that hides
 * the cover image when the first video frame renders.
 */
package app.login.video;

import android.media.MediaPlayer;
import android.widget.ImageView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView coverView;
    public final MediaPlayer[] players;

    public VideoPreparedListener(MediaPlayer[] players, ImageView imageView) {
        this.players = players;
        this.coverView = imageView;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mp) {
        // Set before start(), so the listener is in place when the first-frame event arrives.
        this.players[0].setOnInfoListener(new VideoInfoListener(this));
        this.players[0].start();
    }
}
