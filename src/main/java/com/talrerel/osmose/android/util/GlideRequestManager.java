package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.c.h_2;
import com.bumptech.glide.c.m;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request manager that hands out GlideRequestBuilder and keeps its options as GlideRequestOptions.
 */
public final class GlideRequestManager extends l {

    public GlideRequestManager(
            com.bumptech.glide.e_2 glide,
            h_2 lifecycle,
            m treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected final void a(com.bumptech.glide.e.e_2 toApply) {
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
