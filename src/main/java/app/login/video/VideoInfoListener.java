package app.login.video;

import android.media.MediaPlayer;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoPreparedListener preparedListener;

    public VideoInfoListener(VideoPreparedListener videoPreparedListener) {
        this.preparedListener = videoPreparedListener;
    }

    @Override // android.media.MediaPlayer.OnInfoListener
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // 702: buffering finished
        if (what == 702) {
            // True marks the end of buffering as handled. Every other event returns false.
            return true;
        }
        // 3: first video frame rendered, so the cover image can be hidden
        if (what != 3) {
            return false;
        }
        // 8 is View.GONE, so the hidden cover also gives up its layout space.
        this.preparedListener.coverView.setVisibility(8);
        return false;
    }
}
