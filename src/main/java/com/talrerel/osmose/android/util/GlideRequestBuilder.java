package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.Glide;

/**
 * Request builder subclass that keeps the Glide request chain typed as GlideRequestBuilder.
 */
public final class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
    GlideRequestBuilder(
            Glide glide,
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
