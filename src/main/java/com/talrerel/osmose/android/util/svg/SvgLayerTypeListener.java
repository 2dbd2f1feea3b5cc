/*
 * Switches the target ImageView's layer type around Glide loads of PictureDrawables: a software
 * layer once a picture arrives, and no layer after a failed load. Both callbacks return false, so
 * Glide still applies its own result or error handling.
 */
package com.talrerel.osmose.android.util.svg;

import android.graphics.drawable.PictureDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ImageViewTarget;

public final class SvgLayerTypeListener implements RequestListener<PictureDrawable> {

  @Override
  public boolean onLoadFailed(final GlideException e, final Object model,
                              @NonNull final Target<PictureDrawable> target,
                              final boolean isFirstResource) {
    // The cast requires the request to target an ImageViewTarget; any other target type throws
    // ClassCastException here.
    final ImageView targetView = (ImageView) ((ImageViewTarget) target).getView();
    // Dropping the layer leaves a failed load with the view in its default layer mode.
    targetView.setLayerType(View.LAYER_TYPE_NONE, null);
    return false;
  }

  @Override
  public boolean onResourceReady(final PictureDrawable resource,
                                 final Object model,
                                 @NonNull final Target<PictureDrawable> target,
                                 @NonNull final DataSource dataSource,
                                 final boolean isFirstResource) {
    final ImageView targetView = (ImageView) ((ImageViewTarget) target).getView();
    targetView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    // Allow glide to set the resource
    return false;
  }
}
