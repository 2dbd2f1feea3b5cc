/*
 * Draws shapes supplied by a pluggable Painter with one shared Paint whose color pulses between a
 * color read from XML and transparent. The view owns the Paint and the animator; a Painter gets
 * the Paint once in configure to change its style, rebuilds its paths in layout whenever the view
 * changes size, and draws them on every frame. The animator runs only while the view is attached
 * and invalidates on each update. In the layout editor a built-in corner painter and a fixed color
 * are used instead.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.core.analytics.ConfiguratorController;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawing paths whose color is animated.
 */
public class TalrerelAnimatedView extends View {
	/**
	 * Null means nothing is drawn beyond the base view.
	 */
	private Painter painter;

	private Paint paint;

	/**
	 * Created in readAttributes, so it exists before the attach and detach callbacks use it.
	 */
	private ObjectAnimator animator;

	public TalrerelAnimatedView(Context context) {
		super(context);
		readAttributes(null);
	}

	public TalrerelAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public TalrerelAnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Camera distance is ten times the height in pixels.
		setCameraDistance(h * 10);
		if(painter != null) {
			// Layout runs only from here, so a painter set after the view already has its size
			// keeps its previous paths until the size changes again.
			painter.layout(w, h);
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the pulse on every attach; the cancel on detach stops the color updates and the
		// invalidations they trigger.
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(painter != null) {
			painter.draw(canvas, paint);
		}
	}

	public void setPainter(Painter painter) {
		this.painter = painter;
		if(painter != null) {
			// Configure may change the style, stroke and path effect of the shared paint, and
			// nothing undoes that when another painter is set later.
			painter.configure(paint);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		//the default color
		int defaultColor = Color.BLACK;
		
		if(attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TalrerelView);
			// Only the default color of the list is used; it becomes the start of the fade.
			ColorStateList list = typedArray.getColorStateList(8);
			if(list != null) {
				defaultColor = list.getDefaultColor();
			}
			typedArray.recycle();
		}

		// A plain View skips onDraw by default; this makes the painter draw.
		setWillNotDraw(false);

		paint = new Paint();
		paint.setDither(true);
		// This start color is overwritten by the animator once it runs.
		paint.setColor(Color.WHITE);
		if (!isInEditMode()) {
			// Rounds path corners with a 1 dp radius; DashedPainter.configure replaces this
			// effect.
			paint.setPathEffect(new CornerPathEffect(ResourceUtils.dpToPx(getContext(), 1)));
		}
		paint.setAntiAlias(true);

		// Fades between the default color and fully transparent white, back and forth every
		// second, for as long as the view is attached.
		animator = ObjectAnimator.ofObject(paint, "color", new ArgbEvaluator(), defaultColor, Color.WHITE & 0x00ffffff);
		animator.addUpdateListener(animation -> invalidate());
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setDuration(1_000);

		// In the layout editor the animator is never started, so the paint keeps the default
		// color.
		if (isInEditMode()) {
			paint.setColor(defaultColor);
			setPainter(new Painter() {
				private final List<Path> paths = new ArrayList<>(4);

				@Override
				public final void layout(int width, int height) {
					// Arms are a quarter of the width and the thickness is a fixed 6 pixels; with
					// width 200 each arm is 50 pixels long.
					final int armLength = width / 4;
					// Top-left corner.
					{
						Path topLeft = new Path();
						topLeft.moveTo(armLength, 0);
						topLeft.lineTo(0, 0);
						topLeft.lineTo(0, armLength);
						topLeft.lineTo(6, armLength);
						topLeft.lineTo(6, 6);
						topLeft.lineTo(armLength, 6);
						topLeft.close();
						paths.add(topLeft);
					}
					// Top-right corner.
					{
						Path topRight = new Path();
						topRight.moveTo(width - armLength, 0);
						topRight.lineTo(width, 0);
						topRight.lineTo(width, armLength);
						topRight.lineTo(width - 6, armLength);
						topRight.lineTo(width - 6, 6);
						topRight.lineTo(width - armLength, 6);
						topRight.close();
						paths.add(topRight);
					}
					// Bottom-right corner.
					{
						Path bottomRight = new Path();
						bottomRight.moveTo(width, height - armLength);
						bottomRight.lineTo(width, height);
						bottomRight.lineTo(width - armLength, height);
						bottomRight.lineTo(width - armLength, height - 6);
						bottomRight.lineTo(width - 6, height - 6);
						bottomRight.lineTo(width - 6, height - armLength);
						bottomRight.close();
						paths.add(bottomRight);
					}
					// Bottom-left corner.
					{
						Path bottomLeft = new Path();
						bottomLeft.moveTo(armLength, height);
						bottomLeft.lineTo(0, height);
						bottomLeft.lineTo(0, height - armLength);
						bottomLeft.lineTo(6, height - armLength);
						bottomLeft.lineTo(6, height - 6);
						bottomLeft.lineTo(armLength, height - 6);
						bottomLeft.close();
						paths.add(bottomLeft);
					}
				}

				@Override
				public final void draw(Canvas canvas, Paint paint) {
					for(Path path : paths) {
						canvas.drawPath(path, paint);
					}
				}

				@Override
				public final void configure(Paint paint) {
				}
			});
		}
	}



	/**
	 * Helpers.
	 */

	public static interface Painter {
		void layout(int width, int height);

		void draw(Canvas canvas, Paint paint);
		
		void configure(Paint paint);
	}

	/**
	 * Draws the four corners of a border.
	 */
	public static final class CornerPainter implements Painter {
		/**
		 * One reusable path per corner in the order top-left, top-right, bottom-right,
		 * bottom-left; layout resets and refills them so it can run repeatedly.
		 */
		private final List<Path> paths = new ArrayList<>(4);
		private final float armLength, thickness;

		public CornerPainter(int armLength, int thickness) {
			this.armLength = armLength;
			this.thickness = thickness;
			paths.add(new Path());
			paths.add(new Path());
			paths.add(new Path());
			paths.add(new Path());
		}

		@Override
		public final void layout(int width, int height) {
			// Top-left corner.
			{
				Path topLeft = paths.get(0);
				topLeft.reset();
				// Each corner is an L-shaped six-point polygon, filled unless an earlier painter
				// left the paint in stroke style; for armLength 40 and thickness 4 the top-left
				// one runs (40,0), (0,0), (0,40), (4,40), (4,4), (40,4).
				topLeft.moveTo(armLength, 0);
				topLeft.lineTo(0, 0);
				topLeft.lineTo(0, armLength);
				topLeft.lineTo(thickness, armLength);
				topLeft.lineTo(thickness, thickness);
				topLeft.lineTo(armLength, thickness);
				topLeft.close();
			}
			// Top-right corner.
			{
				Path topRight = paths.get(1);
				topRight.reset();
				topRight.moveTo(width - armLength, 0);
				topRight.lineTo(width, 0);
				topRight.lineTo(width, armLength);
				topRight.lineTo(width - thickness, armLength);
				topRight.lineTo(width - thickness, thickness);
				topRight.lineTo(width - armLength, thickness);
				topRight.close();
			}
			// Bottom-right corner.
			{
				Path bottomRight = paths.get(2);
				bottomRight.reset();
				bottomRight.moveTo(width, height - armLength);
				bottomRight.lineTo(width, height);
				bottomRight.lineTo(width - armLength, height);
				bottomRight.lineTo(width - armLength, height - thickness);
				bottomRight.lineTo(width - thickness, height - thickness);
				bottomRight.lineTo(width - thickness, height - armLength);
				bottomRight.close();
			}
			// Bottom-left corner.
			{
				Path bottomLeft = paths.get(3);
				bottomLeft.reset();
				bottomLeft.moveTo(armLength, height);
				bottomLeft.lineTo(0, height);
				bottomLeft.lineTo(0, height - armLength);
				bottomLeft.lineTo(thickness, height - armLength);
				bottomLeft.lineTo(thickness, height - thickness);
				bottomLeft.lineTo(armLength, height - thickness);
				bottomLeft.close();
			}
		}

		@Override
		public final void draw(Canvas canvas, Paint paint) {
			for(Path path : paths) {
				canvas.drawPath(path, paint);
			}
		}

		@Override
		public final void configure(Paint paint) {
		}
	}

	public static final class DashedPainter implements Painter {
		private final float strokeWidth;
		private final Path path = new Path();

		public DashedPainter(int strokeWidth) {
			this.strokeWidth = strokeWidth;
		}

		@Override
		public final void configure(Paint paint) {
			// Switches the shared paint to a stroked outline with dashes of 20 pixels on and 20
			// off.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setPathEffect(new DashPathEffect(new float[] {20f, 20f}, 0));
		}

		@Override
		public final void layout(int width, int height) {
			final Vector2 canvasDimensions = ConfiguratorController.getOptions().getScreenPosition();
			int newWidth = width;
			// Fits a rectangle with the x:y ratio of this vector into the view, first at full
			// width and, if that is too tall, at full height instead. For a 300x100 view and a
			// 16x9 vector the height 168 exceeds 100, so the rectangle becomes 177 wide and 100
			// high.
			int newHeight= (int)(canvasDimensions.y * newWidth / canvasDimensions.x);
			if(newHeight > height) {
				newHeight = height;
				newWidth = (int)(canvasDimensions.x * newHeight / canvasDimensions.y);
			}

			// add bottom space and center horizontally
			final int bottom = height - newHeight;
			// The rectangle sits on the bottom edge and is centered horizontally; in the example
			// padding is (300 - 177) / 2 = 61, giving x from 61 to 239.
			final int padding = (width - newWidth) / 2;
			path.reset();
			path.moveTo(padding, height);
			path.lineTo(width - padding, height);
			path.lineTo(width - padding, bottom);
			path.lineTo(padding, bottom);
			path.close();
		}

		@Override
		public final void draw(Canvas canvas, Paint paint) {
			canvas.drawPath(path, paint);
		}
	}

	public static final class ArrowPainter implements Painter {
		private final int rotationDegrees;
		private final float width;
		private final Path path = new Path();

		public ArrowPainter(int width) {
			this.rotationDegrees = 0;
			this.width = width;
		}

		@Override
		public final void layout(int width, int height) {
			float halfHeight = height / 2f;
			float halfWidth = width / 2f;
			float halfArrow = this.width / 2f;
			// Builds a downward arrow: a shaft this.width wide from the top to mid-height, then a
			// head from mid-height to the bottom center whose half-span is twice the arrow width
			// but at most half the view. For a 100x200 view and width 10 the shaft covers x 45 to
			// 55 and the head runs from x 30 to 70 at y 100 down to (50, 200).
			float arrowPos = Math.min(halfWidth, this.width * 2f);

			path.reset();
			path.moveTo(halfWidth - halfArrow, 0f);
			path.lineTo(halfWidth - halfArrow, halfHeight);
			path.lineTo(halfWidth - arrowPos, halfHeight);
			path.lineTo(halfWidth, height);
			path.lineTo(halfWidth + arrowPos, halfHeight);
			path.lineTo(halfWidth + halfArrow, halfHeight);
			path.lineTo(halfWidth + halfArrow, 0);
			path.close();

			Matrix matrix = new Matrix();
			// Rotates around the view center; width and height here are the int parameters, not
			// the field, so the center uses integer division.
			matrix.postRotate(rotationDegrees, width / 2, height / 2);
			path.transform(matrix);
		}

		@Override
		public final void draw(Canvas canvas, Paint paint) {
			canvas.drawPath(path, paint);
		}

		@Override
		public final void configure(Paint paint) {
		}
	}
}
