/*
 * Button whose compound drawables and background pass through ViewUtils tinting with stored tints,
 * and which loads a button typeface from attributes. Setting a tint stores it and re-applies the
 * current drawables or background so the overridden setters tint them; setTopColor sets the text
 * color and makes the button report itself as no longer tintable.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import android.support.v7.widget.AppCompatButton;

public class TalrerelButton extends AppCompatButton implements Tintable {

	private ColorStateList drawableTint;
	private ColorStateList backgroundTint;
	private boolean topColorSet;

	public TalrerelButton(Context context) {
		super(context);
		applyAttributes(null);
	}

	public TalrerelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public TalrerelButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		ViewUtils.applyStyleAttributes(this, attrs);

		if(!isInEditMode()) {
			Typeface typeface =
					ResourceUtils.loadTypefaceFromAttributes(this.getContext(), attrs, this.getResources().getString(R.string.font_buttons));
			if(typeface != null) {
				this.setTypeface(typeface);
			}
		}
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		left = ViewUtils.tintDrawable(left, drawableTint, true);
		top = ViewUtils.tintDrawable(top, drawableTint, true);
		right = ViewUtils.tintDrawable(right, drawableTint, true);
		bottom = ViewUtils.tintDrawable(bottom, drawableTint, true);

		super.setCompoundDrawables(left, top, right, bottom);
		// Also sets the relative drawables, swapping left and right under right-to-left layout so
		// each drawable keeps its physical side. Where these methods are missing,
		// NoSuchMethodError leads to an unswapped relative call, and if that fails too only the
		// plain drawables remain.
		try {
			if(getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
				setCompoundDrawablesRelative(left, top, right, bottom);
			} else {
				setCompoundDrawablesRelative(right, top, left, bottom);
			}
		} catch(NoSuchMethodError ignored) {
			try {
				setCompoundDrawablesRelative(left, top, right, bottom);
			} catch(NoSuchMethodError ignored2) {
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(ViewUtils.tintDrawable(d, backgroundTint, false));
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBackground(Drawable d) {
		super.setBackground(ViewUtils.tintDrawable(d, backgroundTint, false));
	}


	@Override
	public void setDrawableTint(ColorStateList color) {
		this.drawableTint = color;
		Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
		// Re-applies the current drawables through the overridden setter so the new tint reaches
		// them.
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		refreshDrawableState();
	}

	@Override
	public void setBackgroundTint(ColorStateList color) {
		this.backgroundTint = color;
		if(backgroundTint != null) {
			// Re-setting the background routes it through the overridden setter to tint it; a null
			// tint leaves the current background untouched.
			ViewUtils.setBackgroundKeepPadding(this, getBackground());
		}
	}

	@Override
	public final boolean isTintable() {
		// Once setTopColor has applied a color this stays false.
		return !topColorSet && ViewUtils.hasNonDefaultTextColor(this);
	}

	@Override
	public void setTopColor(ColorStateList textColor) {
		// A null color is ignored and does not mark the top color as set.
		if(textColor != null) {
			topColorSet = true;
			setTextColor(textColor);
		}
	}
}
