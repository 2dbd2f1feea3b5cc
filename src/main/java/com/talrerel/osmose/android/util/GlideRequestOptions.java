package com.talrerel.osmose.android.util;

/**
 * Glide options subclass; each override casts the parent's result back to GlideRequestOptions so
 * chained calls keep this type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.e.e_2 implements Cloneable {
    @Override
    public final com.bumptech.glide.e.e_2 a(final com.bumptech.glide.e.e_2 options) {
        return applyOptions(options);
    }

    public final GlideRequestOptions applyOptions(final com.bumptech.glide.e.e_2 options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public final Object clone() {
        // Cloning goes through the parent's a() call, whose result is cast to this class.
        return (GlideRequestOptions) super.a();
    }
}
