/* Stand-in for ExoPlayer (not to be had here; playback goes to Android's MediaPlayer): the video's size and first frame. */
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onRenderedFirstFrame() {
    }
}
