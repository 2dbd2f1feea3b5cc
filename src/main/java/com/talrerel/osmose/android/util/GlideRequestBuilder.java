package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request builder subclass that keeps the Glide request chain typed as GlideRequestBuilder.
 */
public final class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
    GlideRequestBuilder(
            com.bumptech.glide.e_2 glide,
            l requestManager,
            Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final Object clone() {
        // Clones through the parent's a() call and casts the result back to this class.
        return (GlideRequestBuilder) super.a();
    }
}
