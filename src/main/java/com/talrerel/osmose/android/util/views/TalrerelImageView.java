/*
 * An image view that loads images through Glide only once it has a non-zero size. set and
 * setWithPlaceholder store a request builder and try to load, and onSizeChanged tries again. With
 * a placeholder, the view's background is set to a color resource until the image arrives; a
 * request listener then asks ViewUtils to clear that background. Detaching drops the stored
 * builder, so no load starts afterwards. The drawable tint multiplies the image by the color for
 * the current state, and backgrounds go through ViewUtils.tintDrawable.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;

public class TalrerelImageView extends AppCompatImageView implements Tintable {
    private ColorStateList backgroundTint;
    /**
     * Set by requestClear and not reset in the shown code, so every later load first clears the
     * previous Glide request on this view.
     */
    boolean clearRequested;
    private ColorStateList drawableTint;
    /**
     * Records whether the current request uses the placeholder background; each load request sets
     * it.
     */
    private boolean hasPlaceholder;
    /**
     * The pending request, kept so onSizeChanged can start it. It is null after detach.
     */
    private RequestBuilder requestBuilder;

    public TalrerelImageView(Context context) {
        super(context);
        ViewUtils.applyStyleAttributes(this, null);
    }

    public TalrerelImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewUtils.applyStyleAttributes(this, attributeSet);
    }

    public TalrerelImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        ViewUtils.applyStyleAttributes(this, attributeSet);
    }

    public final void requestClear() {
        this.clearRequested = true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.drawableTint != null) {
            if (this.drawableTint.isStateful()) {
                applyTintColor(this.drawableTint.getColorForState(getDrawableState(), this.drawableTint.getDefaultColor()));
            } else {
                applyTintColor(this.drawableTint.getDefaultColor());
            }
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(ViewUtils.tintDrawable(drawable, this.backgroundTint, false));
    }

    @Override
    @TargetApi(16)
    public void setBackground(Drawable drawable) {
        super.setBackground(ViewUtils.tintDrawable(drawable, this.backgroundTint, false));
    }

    @Override
    public void setDrawableTint(ColorStateList colorStateList) {
        this.drawableTint = colorStateList;
        refreshDrawableState();
    }

    @Override
    public void setBackgroundTint(ColorStateList colorStateList) {
        this.backgroundTint = colorStateList;
        if (this.backgroundTint != null) {
            ViewUtils.setBackgroundKeepPadding(this, getBackground());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After re-attaching, a new set or setWithPlaceholder call is needed to load again.
        this.requestBuilder = null;
    }

    public void set(RequestBuilder builder) {
        loadRequest(builder, Optional.absent());
    }

    public final void setWithPlaceholder(RequestBuilder builder) {
        loadRequest(builder, Optional.of(Integer.valueOf(R.color.background)));
    }

    private void loadRequest(RequestBuilder builder, Optional<Integer> placeholder) {
        this.requestBuilder = builder;
        this.hasPlaceholder = placeholder.isPresent();
        if (placeholder.isPresent()) {
            // The placeholder is shown as the background, behind whatever drawable the view
            // displays.
            setBackgroundResource(placeholder.get().intValue());
        }
        loadIfReady();
    }

    private void applyTintColor(int color) {
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    // Starts the pending load once the view has a size
    private void loadIfReady() {
        if (this.requestBuilder != null) {
            int width = getWidth();
            int height = getHeight();
            // A view that is not yet laid out has zero width or height, so the load waits until
            // onSizeChanged reports a real size. For example, a view set while sized 0 by 0 loads
            // once it grows to 120 by 80.
            if (width > 0 && height > 0) {
                if (this.clearRequested) {
                    Glide.with(this).clear(this);
                }
                if (this.hasPlaceholder) {
                    // Both callbacks return false, which lets Glide go on with its own handling.
                    // The image is still set, and a failed load leaves the placeholder background
                    // in place.
                    this.requestBuilder = this.requestBuilder.listener(new RequestListener() {
                        @Override
                        public final boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            ViewUtils.clearBackgroundDelayed(TalrerelImageView.this);
                            return false;
                        }
                    });
                }
                this.requestBuilder.into(this);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadIfReady();
    }

    @Override
    public final boolean isTintable() {
        return false;
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
    }
}
