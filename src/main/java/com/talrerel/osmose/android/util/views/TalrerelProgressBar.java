/*
 * A progress bar that animates its primary and secondary progress from the current value to each
 * new value with an accelerate-decelerate curve instead of jumping. Each kind of progress has one
 * ValueAnimator, created on first use and reused after that. A new value cancels the running
 * animation and starts again from wherever it stopped. Disabling animation or detaching the view
 * cancels both animators, and detaching also drops them.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

public class TalrerelProgressBar extends ProgressBar {
    /**
     * Shared by all instances; the interpolator holds no per-bar state.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private boolean animationDisabled;
    private ValueAnimator progressAnimator;
    private ValueAnimator secondaryProgressAnimator;

    public TalrerelProgressBar(Context context) {
        super(context);
    }

    public TalrerelProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TalrerelProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public final synchronized void setAnimationEnabled(boolean enabled) {
        // While animation is disabled, progress is set straight away. Enabling it again affects
        // only later calls.
        this.animationDisabled = !enabled;
        if (this.animationDisabled) {
            cancelAnimations();
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (this.animationDisabled) {
            super.setProgress(progress);
        } else {
            // Cancelling leaves the bar at the last animated value, so getProgress returns that
            // value rather than the earlier target. For example, if a move from 20 to 80 is
            // interrupted at 50 by a new target of 30, the next animation runs from 50 to 30.
            if (this.progressAnimator != null) {
                this.progressAnimator.cancel();
            }
            if (this.progressAnimator == null) {
                this.progressAnimator = ValueAnimator.ofInt(new int[]{getProgress(), progress}).setDuration(500);
                this.progressAnimator.setInterpolator(interpolator);
                // Calls the superclass setter, not this override, so animation steps never restart
                // the animator.
                this.progressAnimator.addUpdateListener(animator -> super.setProgress(((Integer) animator.getAnimatedValue()).intValue()));
            } else {
                this.progressAnimator.setIntValues(new int[]{getProgress(), progress});
            }
            this.progressAnimator.start();
        }
    }

    @Override
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        if (this.animationDisabled) {
            super.setSecondaryProgress(secondaryProgress);
        } else {
            if (this.secondaryProgressAnimator != null) {
                this.secondaryProgressAnimator.cancel();
            }
            if (this.secondaryProgressAnimator == null) {
                this.secondaryProgressAnimator = ValueAnimator.ofInt(new int[]{getSecondaryProgress(), secondaryProgress});
                this.secondaryProgressAnimator.setInterpolator(interpolator);
                this.secondaryProgressAnimator.addUpdateListener(animator -> super.setSecondaryProgress(((Integer) animator.getAnimatedValue()).intValue()));
            } else {
                this.secondaryProgressAnimator.setIntValues(new int[]{getSecondaryProgress(), secondaryProgress});
            }
            this.secondaryProgressAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimations();
        // Dropping the animators makes the next setProgress call build fresh ones.
        this.progressAnimator = null;
        this.secondaryProgressAnimator = null;
    }

    private void cancelAnimations() {
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
        }
        if (this.secondaryProgressAnimator != null) {
            this.secondaryProgressAnimator.cancel();
        }
    }
}
