/*
 * Converts a decoded SVG resource into a PictureDrawable by recording the SVG into a Picture and
 * wrapping the drawable in a plain Glide resource.
 */
package com.talrerel.osmose.android.util.svg;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.support.annotation.NonNull;

import com.caverock.androidsvg.SVG;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Converts a decoded SVG into a PictureDrawable so Glide can hand it to an ImageView.
 */
public final class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

  @Override
  public Resource<PictureDrawable> transcode(@NonNull final Resource<SVG> toTranscode,
                                             @NonNull final Options options) {
    final SVG svg = toTranscode.get();
    // No size is passed, so the picture takes whatever size the SVG renders at by default.
    final Picture picture = svg.renderToPicture();
    final PictureDrawable drawable = new PictureDrawable(picture);

    return new SimpleResource<>(drawable);
  }
}
