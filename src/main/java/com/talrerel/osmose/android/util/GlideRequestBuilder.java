/*
 * Glide request builder created by GlideRequestManager.as; its clone override keeps the subclass
 * type, so cloned builders stay GlideRequestBuilder.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.Glide;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so instances come from this package, as GlideRequestManager.as does.
     */
    GlideRequestBuilder(
            Glide glide,
            RequestManager requestManager,
            Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final GlideRequestBuilder<TranscodeType> clone() {
        // Clones through the parent's clone() call and casts the result back to this class.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }
}
