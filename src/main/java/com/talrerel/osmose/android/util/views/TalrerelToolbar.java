/*
 * A toolbar that applies shared style attributes and passes its background through
 * ViewUtils.tintDrawable with a stored tint. It has no compound drawables or text color to tint,
 * so setDrawableTint and setTopColor do nothing and isTintable reports false.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;

public class TalrerelToolbar extends Toolbar implements Tintable {
    private ColorStateList backgroundTint;

    public TalrerelToolbar(Context context) {
        super(context);
        ViewUtils.applyStyleAttributes(this, null);
    }

    public TalrerelToolbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewUtils.applyStyleAttributes(this, attributeSet);
    }

    public TalrerelToolbar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        ViewUtils.applyStyleAttributes(this, attributeSet);
    }

    @Override
    public void setDrawableTint(ColorStateList colorStateList) {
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
    public void setBackgroundTint(ColorStateList colorStateList) {
        this.backgroundTint = colorStateList;
        // The current background is re-applied even for a null tint, so it always passes through
        // tintDrawable again with the new value.
        ViewUtils.setBackgroundKeepPadding(this, getBackground());
    }

    @Override
    public final boolean isTintable() {
        return false;
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
    }
}
