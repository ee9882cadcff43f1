// Stand-in for Vitamio's VideoView (not served by any registry): plays a path with the
// platform's android.media.MediaPlayer on its surface, with Vitamio's long positions.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class VideoView extends SurfaceView {
    private android.media.MediaPlayer player;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;
    private MediaController controller;
    private boolean prepared;
    private boolean startWhenPrepared;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The controller is only stored and never anchored or shown, unlike Vitamio's VideoView, which
     * attaches and displays it during playback.
     */
    public void setMediaController(MediaController controller) {
        this.controller = controller;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setVideoPath(String path) {
        stopPlayback();
        player = new android.media.MediaPlayer();
        final MediaPlayer wrapped = new MediaPlayer(player);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPrepared != null) onPrepared.onPrepared(wrapped);
            if (startWhenPrepared && player != null && !player.isPlaying()) player.start();
        });
        player.setOnCompletionListener(mp -> {
            startWhenPrepared = false;
            if (onCompletion != null) onCompletion.onCompletion(wrapped);
        });
        player.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(wrapped, what, extra));
        try {
            player.setDataSource(path);
            SurfaceHolder holder = getHolder();
            // The display is set only if the surface is already valid, and no surface callback is
            // registered, so a path set before the surface exists plays without a picture;
            // Vitamio's VideoView instead opens the video once the surface is created.
            if (holder.getSurface() != null && holder.getSurface().isValid()) player.setDisplay(holder);
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            if (onError != null) onError.onError(wrapped, 1, 0);
        }
    }

    public void start() {
        startWhenPrepared = true;
        if (prepared) player.start();
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void seekTo(long ms) {
        if (prepared) player.seekTo((int) ms);
    }

    public long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    public void suspend() {
        stopPlayback();
    }
}
