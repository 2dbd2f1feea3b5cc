/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): where the media is read from (MediaPlayer reads it through the context). */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    public final Context context;
    public final String userAgent;

    /**
     * The bandwidth listener is ignored, unlike ExoPlayer.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
