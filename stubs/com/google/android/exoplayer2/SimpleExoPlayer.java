/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (not to be had here): hands the work on to Android's
 * MediaPlayer and reports its states and video size to the listeners, as ExoPlayer does.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    /** ExoPlayer's C.TIME_UNSET: no duration known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private boolean prepared;
    private int state = STATE_IDLE;
    private long position;
    private int bufferedPercentage;

    SimpleExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (position > 0) {
                mp.seekTo((int) position);
            }
            if (playWhenReady) {
                mp.start();
            }
            setState(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
            return false;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (VideoListener listener : videoListeners) {
                // Rotation is always 0 and pixel ratio 1 here, whatever the media holds, unlike
                // ExoPlayer.
                listener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            ExoPlaybackException error = ExoPlaybackException.createForSource(
                    new IOException("MediaPlayer error " + what + " (" + extra + ")"));
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setState(STATE_IDLE);
            return true;
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            position = 0;
        }
        try {
            mediaPlayer.reset();
            prepared = false;
            mediaPlayer.setDataSource(context, mediaSource.uri);
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            ExoPlaybackException error = ExoPlaybackException.createForSource(
                    e instanceof IOException ? (IOException) e : new IOException(e));
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setState(STATE_IDLE);
        }
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        mediaPlayer.setDisplay(surfaceView == null ? null : surfaceView.getHolder());
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Listeners hear the call even when the value is unchanged, unlike ExoPlayer, which
        // notifies only on a change.
        if (prepared && playWhenReady && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (prepared && !playWhenReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                setState(STATE_READY);
            }
        }
        for (Player.EventListener listener : listeners) {
            // Fires at once, before MediaPlayer has finished seeking, while ExoPlayer fires it
            // after the seek is handled.
            listener.onSeekProcessed();
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : position;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    public int getPlaybackState() {
        return state;
    }

    public void release() {
        mediaPlayer.release();
        prepared = false;
        listeners.clear();
        videoListeners.clear();
    }

    private void setState(int newState) {
        state = newState;
        // Notifies even when the state does not change, unlike ExoPlayer.
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
