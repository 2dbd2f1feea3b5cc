/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): buffer memory (MediaPlayer allocates its own). */
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    /**
     * Allocates nothing, unlike ExoPlayer.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
