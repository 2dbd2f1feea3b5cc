/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): the media's structure (not modelled). */
package com.google.android.exoplayer2;

/**
 * Empty, unlike ExoPlayer's.
 */
public abstract class Timeline {
}
