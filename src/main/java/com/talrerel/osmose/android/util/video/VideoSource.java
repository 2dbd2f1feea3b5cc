/*
 * Wraps a video URL in a Serializable object so it can travel in fragment arguments.
 */
package com.talrerel.osmose.android.util.video;

import android.support.annotation.NonNull;

import java.io.Serializable;

public final class VideoSource implements Serializable {
    final String url;

    public VideoSource(final @NonNull String url) {
        this.url = url;
    }
}
