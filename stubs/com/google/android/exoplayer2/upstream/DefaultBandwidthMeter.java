/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): no samples are taken, so the estimate stays at its start value. */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    private final long bitrateEstimate;

    private DefaultBandwidthMeter(long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public static final class Builder {
        private long initialBitrateEstimate = 1_000_000;

        public Builder setEventListener(Handler eventHandler, EventListener eventListener) {
            // The listener is dropped, so no samples are ever reported, unlike ExoPlayer.
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate);
        }
    }
}
