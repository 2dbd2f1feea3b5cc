/*
 * Builds two ways of revealing a sliding view from the bottom edge: frame animations that shift
 * another view by changing its bottom margin, and property animators that translate the sliding
 * view itself. The sliding view's height is read once in the constructor, so an instance built
 * before layout gets a height of 0 and every animation then moves nothing. All four run for 200
 * ms, and each show and hide pair differs only in the sign or direction of that same height.
 */
package com.talrerel.osmose.android.util;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public final class BottomSlideAnimator {

  private final View slidingView;
  public final View topView;
  public Animation showAnimation;
  public Animation hideAnimation;
  public ObjectAnimator showTranslation;
  public ObjectAnimator hideTranslation;

  public BottomSlideAnimator(View view, View slidingView) {
    this.topView = view;
    this.slidingView = slidingView;
    // A positive offset raises the top view's bottom margin by the sliding view's height to make
    // room for it; the hide animation uses the negated height to give that room back.
    showAnimation = new PushFromBottomAnimation(this.topView, slidingView.getHeight());
    showAnimation.setDuration(200);
    hideAnimation = new PushFromBottomAnimation(this.topView, -slidingView.getHeight());
    hideAnimation.setDuration(200);

    // Starts one full height below the resting position and ends at 0, so the view rises into
    // place.
    showTranslation = ObjectAnimator.ofFloat(
      slidingView,
      "translationY",
      slidingView.getHeight(),
      0
    );
    showTranslation.setDuration(200);
    hideTranslation = ObjectAnimator.ofFloat(
      slidingView,
      "translationY",
      0,
      slidingView.getHeight()
    );
    hideTranslation.setDuration(200);
  }

  private static final class PushFromBottomAnimation extends Animation {

    private final View view;
    private RelativeLayout.LayoutParams layoutParams;
    private final int offset;
    private int initialMargin;

    private PushFromBottomAnimation(View view, int offset) {
      this.view = view;
      this.offset = offset;
      try {
        // On a failed cast the error is only logged; applyTransformation casts again on every
        // frame, so the failure surfaces when the animation runs.
        this.layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
      } catch (ClassCastException e) {
        Log.e(
          "PushFromBottomAnimation",
          "The top view must have a RelativeLayout as a parent. This will trigger an excetpion if the animation is run.",
          e
        );
      }
    }

    @Override
    protected final void applyTransformation(
      float interpolatedTime,
      Transformation transformation
    ) {
      layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
      // The margin grows linearly from the value captured in initialize, e.g. initialMargin 10,
      // offset 120 and interpolatedTime 0.5 give 10 + 60 = 70.
      layoutParams.bottomMargin = initialMargin + (int) (offset * interpolatedTime);
      view.setLayoutParams(layoutParams);
    }

    @Override
    public final boolean willChangeBounds() {
      return true;
    }

    @Override
    public final void initialize(
      int width,
      int height,
      int parentWidth,
      int parentHeight
    ) {
      super.initialize(width, height, parentWidth, parentHeight);
      // Captured when the animation is initialized, so a hide run starts from the margin a
      // previous show run left rather than from a fixed value.
      initialMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams())
        .bottomMargin;
    }
  }
}
