/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): container formats (MediaPlayer reads its own). */
package com.google.android.exoplayer2.extractor;

/**
 * Makes no extractors.
 */
public final class DefaultExtractorsFactory {
}
