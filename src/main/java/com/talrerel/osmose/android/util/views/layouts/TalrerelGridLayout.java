/*
 * A GridLayout that applies shared style attributes through ViewUtils in each constructor and
 * passes every background it is given through ViewUtils.tintDrawable with a stored background
 * tint. It reports itself as not tintable, and its drawable and top-color setters do nothing.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.GridLayout;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.Tintable;

public class TalrerelGridLayout extends GridLayout implements Tintable {
    /**
     * Null until setBackgroundTint is called, including while the superclass constructor applies
     * any background from attributes.
     */
    private ColorStateList backgroundTint;

    public TalrerelGridLayout(Context context) {
        super(context);
        ViewUtils.applyStyleAttributes(this, null);
    }

    public TalrerelGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.applyStyleAttributes(this, attrs);
    }

    public TalrerelGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewUtils.applyStyleAttributes(this, attrs);
    }


    @Override
    public final boolean isTintable() {
        return false;
    }

    /**
     * Ignored, like setTopColor; only the background takes a tint here.
     */
    @Override
    public void setDrawableTint(ColorStateList drawableTint) {

    }

    @Override
    public void setTopColor(ColorStateList topColor) {

    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        background = ViewUtils.tintDrawable(background, this.backgroundTint, false);
        super.setBackgroundDrawable(background);
    }

    @TargetApi(16)
    @Override
    public void setBackground(Drawable background) {
        background = ViewUtils.tintDrawable(background, this.backgroundTint, false);
        super.setBackground(background);
    }

    /**
     * Stores the tint and, only when it is non-null, hands the current background to
     * ViewUtils.setBackgroundKeepPadding; a null tint leaves the current background as it is.
     */
    @Override
    public void setBackgroundTint(ColorStateList tint) {
        this.backgroundTint = tint;
        if (this.backgroundTint != null) {
            ViewUtils.setBackgroundKeepPadding(this, this.getBackground());
        }

    }
}
