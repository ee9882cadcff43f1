// Stand-in for Vitamio's MediaPlayer (not served by any registry): wraps the platform
// android.media.MediaPlayer that io.vov.vitamio.widget.VideoView plays with.
package io.vov.vitamio;

public class MediaPlayer {
    final android.media.MediaPlayer player;

    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }
}
