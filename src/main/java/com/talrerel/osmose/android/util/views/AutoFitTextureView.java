package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link android.view.TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {
	public int ratioWidth, ratioHeight;

	public AutoFitTextureView(Context context) {
		this(context, null);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The ratio the view keeps from now on (width:height, e.g. the camera preview's size). */
	public void setAspectRatio(int width, int height) {
		ratioWidth = width;
		ratioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A zero in either ratio part means no ratio is set, so the view takes the full measured
		// size.
		if(0 == ratioWidth || 0 == ratioHeight) {
			setMeasuredDimension(width, height);
		} else {
			// Keeps the ratio by growing the smaller side: with 1000x600 and a 4:3 ratio, 1000 <
			// 800 is false, so the height becomes 1000*3/4 = 750.
			if(width < height * ratioWidth / ratioHeight) {
				setMeasuredDimension(height * ratioWidth / ratioHeight, height);
			} else {
				setMeasuredDimension(width, width * ratioHeight / ratioWidth);
			}
		}
	}

}
