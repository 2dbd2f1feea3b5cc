/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): the bandwidth estimate. */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long getBitrateEstimate();

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
