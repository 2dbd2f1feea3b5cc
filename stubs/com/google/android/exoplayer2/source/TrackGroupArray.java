/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): the media's tracks (not modelled). */
package com.google.android.exoplayer2.source;

/**
 * Holds no groups.
 */
public final class TrackGroupArray {
}
