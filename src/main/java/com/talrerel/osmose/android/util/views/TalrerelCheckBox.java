/*
 * A check box that applies shared style attributes and a font from its layout attributes. Its
 * compound drawables and background pass through ViewUtils.tintDrawable, each with its own stored
 * tint. The Tintable setters store a tint and then re-apply the current drawables or background,
 * so the new tint takes effect at once. The tint fields are unset while the superclass constructor
 * runs, so any drawables it sets are wrapped with a null tint; only later calls see a stored tint.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

public class TalrerelCheckBox extends AppCompatCheckBox implements Tintable {
    /**
     * Tint for the background. Both background setters read it, and it stays null until
     * setBackgroundTint is called.
     */
    private ColorStateList backgroundTint;
    /**
     * Tint for the four compound drawables. setCompoundDrawables reads it, so changing this field
     * alone has no effect until setDrawableTint re-applies the drawables.
     */
    private ColorStateList drawableTint;

    public TalrerelCheckBox(Context context) {
        super(context);
        applyAttributes(null);
    }

    public TalrerelCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet);
    }

    public TalrerelCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyAttributes(attributeSet);
    }

    /**
     * All three constructors share this method. A null attribute set, from the code-only
     * constructor, still goes through the style and font steps.
     */
    private void applyAttributes(AttributeSet attributeSet) {
        ViewUtils.applyStyleAttributes(this, attributeSet);
        // Font loading is skipped in the layout editor. If no typeface comes back, the
        // superclass's typeface stays.
        if (!isInEditMode()) {
            Typeface loadTypefaceFromAttributes = ResourceUtils.loadTypefaceFromAttributes(getContext(), attributeSet, getResources().getString(R.string.font_general));
            if (loadTypefaceFromAttributes != null) {
                setTypeface(loadTypefaceFromAttributes);
            }
        }
        // Sets the current text again once styling and the font are in place.
        setText(getText());
    }

    @Override
    public void setCompoundDrawables(Drawable drawable, Drawable drawable2, Drawable drawable3, Drawable drawable4) {
        // Each compound drawable is wrapped with the drawable tint and set as an absolute drawable
        // before the relative setter runs.
        Drawable tintDrawable = ViewUtils.tintDrawable(drawable, this.drawableTint, true);
        Drawable tintDrawable2 = ViewUtils.tintDrawable(drawable2, this.drawableTint, true);
        Drawable tintDrawable3 = ViewUtils.tintDrawable(drawable3, this.drawableTint, true);
        Drawable tintDrawable4 = ViewUtils.tintDrawable(drawable4, this.drawableTint, true);
        super.setCompoundDrawables(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
        // If getLayoutDirection or the relative setter is missing, the catch retries the relative
        // setter in the given order without the direction check. If that also fails, only the
        // absolute drawables remain.
        try {
            // In a right-to-left layout the start and end drawables are
            // swapped before they are set as relative drawables.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                setCompoundDrawablesRelative(tintDrawable3, tintDrawable2, tintDrawable, tintDrawable4);
            } else {
                setCompoundDrawablesRelative(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
            }
        } catch (NoSuchMethodError e) {
            try {
                setCompoundDrawablesRelative(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
            } catch (NoSuchMethodError e2) {
                // Relative drawables are unavailable; the absolute ones are already set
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
        // Reads back the current four drawables and re-applies them through the overridden setter,
        // so each one is wrapped with the new tint.
        Drawable[] compoundDrawables = ViewUtils.getCompoundDrawables(this);
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        refreshDrawableState();
    }

    @Override
    public void setBackgroundTint(ColorStateList colorStateList) {
        this.backgroundTint = colorStateList;
        // A null tint only clears the field; the existing background is not re-applied.
        if (this.backgroundTint != null) {
            ViewUtils.setBackgroundKeepPadding(this, getBackground());
        }
    }

    @Override
    public final boolean isTintable() {
        // Tinting is reported as possible only when ViewUtils finds a text color other than the
        // default.
        return ViewUtils.hasNonDefaultTextColor(this);
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
        // A null color list is ignored and the current text color is kept.
        if (colorStateList != null) {
            setTextColor(colorStateList);
        }
    }
}
