/*
 * A RelativeLayout that applies style attributes through ViewUtils when it is built, and passes
 * any background given to setBackground or setBackgroundDrawable through ViewUtils.tintDrawable
 * with the stored tint list. Setting a non-null background tint re-applies the current background,
 * so the new tint takes effect without changing padding.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.Tintable;

public class TalrerelRelativeLayout extends RelativeLayout implements Tintable {

	/**
	 * Tint applied to later backgrounds; it stays null until setBackgroundTint is called.
	 */
	private ColorStateList tintList;

	public TalrerelRelativeLayout(Context context) {
		super(context);
		ViewUtils.applyStyleAttributes(this, null);
	}

	public TalrerelRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewUtils.applyStyleAttributes(this, attrs);
	}

	public TalrerelRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ViewUtils.applyStyleAttributes(this, attrs);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(ViewUtils.tintDrawable(background, tintList, isTintable()));
	}

	@TargetApi(16)
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(ViewUtils.tintDrawable(background, tintList, isTintable()));
	}

	@Override
	public void setBackgroundTint(ColorStateList tintList) {
		this.tintList = tintList;
		// A null tint only clears the field and leaves the current background as it is.
		if (this.tintList != null) {
			ViewUtils.setBackgroundKeepPadding(this, getBackground());
		}
	}

	@Override
	public final boolean isTintable() {
		// Final and always false, so tintDrawable is given false for every background of this
		// layout.
		return false;
	}

	/**
	 * Drawable tint and top colour are ignored by this layout.
	 */
	@Override
	public void setDrawableTint(ColorStateList tintList) {
	}

	@Override
	public void setTopColor(ColorStateList tintList) {

	}
}
