/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): makes the player. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // Track selector and load control are ignored, unlike ExoPlayer.
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
