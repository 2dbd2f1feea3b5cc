/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): playback speed and pitch. */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    /**
     * No positive-value check, unlike ExoPlayer.
     */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
