/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): carries the context the player plays in. */
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Builds no renderers, unlike ExoPlayer's.
 */
public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
