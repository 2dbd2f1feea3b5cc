package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;

/**
 * Request manager that hands out GlideRequestBuilder and keeps its options as GlideRequestOptions.
 */
public final class GlideRequestManager extends l {

    public GlideRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            m treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected final void a(RequestOptions toApply) {
        // Plain options are first copied into a GlideRequestOptions, so the stored options are
        // always of that type.
        if (toApply instanceof GlideRequestOptions) {
            super.a(toApply);
        } else {
            super.a(new GlideRequestOptions().applyOptions(toApply));
        }
    }

    @Override
    public final k a(
            Class resourceClass) {
        // Passes this manager's own a and b fields to the new builder along with the resource
        // class.
        return new GlideRequestBuilder<>(
                this.a, this, resourceClass, this.b);
    }
}
