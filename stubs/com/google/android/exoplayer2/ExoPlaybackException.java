/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): a playback failure. */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * Records no TYPE_SOURCE type, unlike ExoPlayer.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
