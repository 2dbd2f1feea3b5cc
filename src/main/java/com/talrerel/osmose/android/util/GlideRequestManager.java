/*
 * Glide request manager that hands out GlideRequestBuilder instances and stores its request
 * options as GlideRequestOptions.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;

public final class GlideRequestManager extends RequestManager {

    public GlideRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected final void setRequestOptions(RequestOptions toApply) {
        // Options of another type are applied onto a fresh GlideRequestOptions, so options set
        // through this method end up as that subclass with its apply override.
        if (toApply instanceof GlideRequestOptions) {
            super.setRequestOptions(toApply);
        } else {
            super.setRequestOptions(new GlideRequestOptions().applyOptions(toApply));
        }
    }

    @Override
    public final RequestBuilder as(
            Class resourceClass) {
        // Passes this manager's own glide and context fields to the new builder along with the
        // resource class.
        return new GlideRequestBuilder<>(
                this.glide, this, resourceClass, this.context);
    }
}
