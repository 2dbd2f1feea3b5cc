/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): the selected tracks (not modelled). */
package com.google.android.exoplayer2.trackselection;

/**
 * Holds no selections.
 */
public final class TrackSelectionArray {
}
