/*
 * Image view that reports the custom bookmarked drawable state while its flag is set, letting a
 * state-list drawable show a bookmarked look.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.util.AttributeSet;

import com.talrerel.osmose.android.sealy.R;

/**
 * A bookmark icon.
 */
public class BookmarkImageView extends TalrerelImageView {
	private static final int[] bookmarkedState = new int[] {R.attr.state_bookmarked};
	private boolean bookmarked;

	public BookmarkImageView(Context context) {
		super(context);
	}

	public BookmarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
		// Forces the drawable state to be recomputed through onCreateDrawableState with the new
		// flag.
		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot so the bookmarked state can be merged in without overflowing the
		// array.
		final int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
		if(bookmarked) {
			mergeDrawableStates(drawableStates, bookmarkedState);
		}
		return drawableStates;
	}

}
