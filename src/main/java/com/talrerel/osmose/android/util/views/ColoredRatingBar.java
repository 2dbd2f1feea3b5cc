/*
 * Rating bar that can tint its filled stars with one color and can stand vertically, filling from
 * bottom to top. Both settings come only from XML attributes, and the vertical flag drives swapped
 * measuring, swapped sizing and a rotated canvas.
 */
package com.talrerel.osmose.android.util.views;

import com.talrerel.osmose.android.sealy.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;


/**
 * A {@link AppCompatRatingBar} that can be colored with a single color.
 */
public class ColoredRatingBar extends AppCompatRatingBar {
	private boolean vertical;

	public ColoredRatingBar(Context context) {
		super(context);
		readAttributes(null);
	}

	public ColoredRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public ColoredRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		if(attrs != null) {
			final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredRatingBar);
			if(!isInEditMode()) {
				final int mainColor = typedArray.getColor(R.styleable.ColoredRatingBar_mainColor, 0);
				if(mainColor != 0) {
					// Assumes the progress drawable is a LayerDrawable and tints only its third
					// layer; SRC_ATOP keeps that layer's alpha shape while replacing its color. A
					// color of 0 means no tint.
					Drawable progressDrawable = ((LayerDrawable) getProgressDrawable()).getDrawable(2);
					progressDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
				}
			}
			vertical = typedArray.getBoolean(R.styleable.ColoredRatingBar_vertical, false);
			typedArray.recycle();
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(vertical) {
			// Measures as a horizontal bar with the specs swapped, then swaps the result back so
			// the view itself is tall and narrow.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(vertical) {
			super.onSizeChanged(h, w, oldh, oldw);
		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if(vertical) {
			// With the view H pixels tall, rotating by 270 and then shifting by -H maps a point
			// (x, y) to (y, H - x), so progress drawn left to right appears from bottom to top.
			canvas.rotate(270);
			canvas.translate(-getHeight(), 0);
		}
		super.onDraw(canvas);
	}
}
