package app.login.video;

import android.media.MediaPlayer;
import android.view.View;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoPreparedListener preparedListener;

    public VideoInfoListener(VideoPreparedListener videoPreparedListener) {
        this.preparedListener = videoPreparedListener;
    }

    @Override // android.media.MediaPlayer.OnInfoListener
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering finished
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // True marks the end of buffering as handled. Every other event returns false.
            return true;
        }
        // First video frame rendered, so the cover image can be hidden
        if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            return false;
        }
        // GONE, so the hidden cover also gives up its layout space.
        this.preparedListener.coverView.setVisibility(View.GONE);
        return false;
    }
}
