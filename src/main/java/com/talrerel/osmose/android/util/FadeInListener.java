/*
 * Swaps a group's content for a new view when an animator ends, then fades that view in. The
 * listener detaches, clears the group, adds the view at alpha 0 and animates alpha to 1 over half
 * the fixed 200 ms, so 100 ms.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * When the animation ends, replaces the content of the group with the view and fades the view in.
 */
public final class FadeInListener extends AnimatorListenerAdapter {
    final ObjectAnimator animator;
    final ViewGroup      group;
    final View           view;
    final long           duration;

    public FadeInListener ( final ObjectAnimator animator,
                            final ViewGroup group,
                            final View view ) {
        this.animator = animator;
        this.group = group;
        this.view = view;
        duration = 200L;
    }

    @Override
    public void onAnimationEnd ( final Animator ignored ) {
        animator.removeListener ( this );
        group.removeAllViews ();
        // Alpha is zeroed before the view is added, so it never appears at full opacity and the
        // fade starts from 0.
        view.setAlpha ( 0f );
        group.addView ( view );
        AnimatorManager.animateProperty ( view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha (), 1f ).setDuration (
                duration / 2 ).start ();
    }
}
