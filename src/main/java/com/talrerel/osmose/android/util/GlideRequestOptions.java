package com.talrerel.osmose.android.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options subclass; each override casts the parent's result back to GlideRequestOptions so
 * chained calls keep this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public final RequestOptions a(final RequestOptions options) {
        return applyOptions(options);
    }

    public final GlideRequestOptions applyOptions(final RequestOptions options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public final Object clone() {
        // Cloning goes through the parent's a() call, whose result is cast to this class.
        return (GlideRequestOptions) super.a();
    }
}
