/*
 * Connects the player to the TextureView's surface: when the surface appears it becomes the
 * player's output, and when it is destroyed a playing player is paused.
 */
package app.login.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final MediaPlayer[] players;

    public VideoSurfaceListener(MediaPlayer[] players) {
        this.players = players;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Needs slot 0 to hold a player whenever the surface appears; each new SurfaceTexture gets
        // a new Surface wrapper.
        this.players[0].setSurface(new Surface(surface));
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The slot is null after the player has been released, and a paused player needs nothing
        // more.
        if (this.players[0] == null || !this.players[0].isPlaying()) {
            // True lets TextureView release the SurfaceTexture itself.
            return true;
        }
        // Pausing stops the player sending frames to a surface that is being released.
        this.players[0].pause();
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
