package com.talrerel.osmose.android.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options subclass; each override casts the parent's result back to GlideRequestOptions so
 * chained calls keep this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public final RequestOptions apply(final RequestOptions options) {
        return applyOptions(options);
    }

    public final GlideRequestOptions applyOptions(final RequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public final GlideRequestOptions clone() {
        // Cloning goes through the parent's clone() call, whose result is cast to this class.
        return (GlideRequestOptions) super.clone();
    }
}
