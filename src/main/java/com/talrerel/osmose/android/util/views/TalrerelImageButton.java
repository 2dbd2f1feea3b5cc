/*
 * An image button that tints its image by multiplying it with a color picked from a ColorStateList
 * for the current drawable state. Any background passes through ViewUtils.tintDrawable with a
 * stored tint. The button reports itself as not tintable and ignores top colors.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;

public class TalrerelImageButton extends AppCompatImageButton implements Tintable {
    private ColorStateList backgroundTint;
    private ColorStateList drawableTint;

    public TalrerelImageButton(Context context) {
        super(context);
        ViewUtils.applyStyleAttributes(this, null);
    }

    public TalrerelImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewUtils.applyStyleAttributes(this, attributeSet);
    }

    public TalrerelImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        ViewUtils.applyStyleAttributes(this, attributeSet);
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
        // Triggers drawableStateChanged, so the new tint is applied at once.
        refreshDrawableState();
    }

    @Override
    public void setBackgroundTint(ColorStateList colorStateList) {
        this.backgroundTint = colorStateList;
        // Re-applies the current background even when the tint is null, so the background passes
        // through tintDrawable again with the new value.
        ViewUtils.setBackgroundKeepPadding(this, getBackground());
    }

    private void applyTintColor(int color) {
        // MULTIPLY scales each pixel by the tint, so white areas take the tint color and black
        // stays black, keeping the image's shading.
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public final boolean isTintable() {
        return false;
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
    }
}
