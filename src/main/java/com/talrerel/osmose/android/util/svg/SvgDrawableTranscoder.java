package com.talrerel.osmose.android.util.svg;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.support.annotation.NonNull;

import com.b.a.c_2;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Converts a decoded c_2 into a PictureDrawable so Glide can hand it to an ImageView.
 */
public final class SvgDrawableTranscoder implements ResourceTranscoder<c_2, PictureDrawable> {

  @Override
  public Resource<PictureDrawable> transcode(@NonNull final Resource<c_2> toTranscode,
                                             @NonNull final Options options) {
    final c_2 svg = toTranscode.b();
    // The picture is built once here; the drawable replays it on each draw.
    final Picture picture = svg.a();
    final PictureDrawable drawable = new PictureDrawable(picture);

    return new SimpleResource<>(drawable);
  }
}
