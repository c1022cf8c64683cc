/*
 * Lays out video on a TextureView so it covers the whole view while keeping its aspect ratio,
 * trimming any overflow, each time the player reports a new video size.
 */
package app.login.video;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoSession session;
    public final MediaPlayer[] players;
    public final TextureView textureView;

    public VideoSizeListener(VideoSession videoSession, MediaPlayer[] players, TextureView textureView) {
        this.session = videoSession;
        this.players = players;
        this.textureView = textureView;
    }

    @Override // android.media.MediaPlayer.OnVideoSizeChangedListener
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.session.getClass();
        int videoHeight = this.players[0].getVideoHeight();
        int videoWidth = this.players[0].getVideoWidth();
        TextureView view = this.textureView;
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        Matrix matrix = new Matrix();
        int pivotX = view.getWidth() / 2;
        int pivotY = view.getHeight() / 2;
        float widthRatio = viewWidth / videoWidth;
        float heightRatio = viewHeight / videoHeight;
        // Scale the video so that it fills the whole view, keeping its aspect ratio
        widthRatio = Math.max(widthRatio, heightRatio);
        // Applied points go through the scale below first, then this shift, then the postScale;
        // this shift centers native-size video in the view.
        matrix.preTranslate((view.getWidth() - videoWidth) / 2, (view.getHeight() - videoHeight) / 2);
        // Undoes the TextureView's default stretch. Example: view 1080x1920, video 1920x1080 gives
        // (1.78, 0.56), so content becomes 1920x1080; the shift above is (-420, 420).
        matrix.preScale((float) videoWidth / view.getWidth(), (float) videoHeight / view.getHeight());
        // Continuing the example, ratios 0.5625 and 1.78 give 1.78 about (540, 960), so the video
        // becomes about 3413x1920: full height, width cropped.
        matrix.postScale(widthRatio, widthRatio, pivotX, pivotY);
        view.setTransform(matrix);
        view.postInvalidate();
    }
}
