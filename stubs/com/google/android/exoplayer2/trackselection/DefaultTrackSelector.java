/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): track choice (MediaPlayer plays the media's default tracks). */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    /**
     * Ignores the factory; selects nothing.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
