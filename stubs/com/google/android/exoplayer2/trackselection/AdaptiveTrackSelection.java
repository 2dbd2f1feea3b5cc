/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): track choice (MediaPlayer plays the media's default tracks). */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        /**
         * Bandwidth meter is ignored, unlike ExoPlayer.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
