/*
 * Runs an optional end action once a vertical translation animator ends. The slide-back helper
 * attaches it after making the view visible.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

/**
 * Removes itself when a vertical slide ends, then runs the end action.
 */
final class TranslationYListener extends AnimatorListenerAdapter {
    final ObjectAnimator animator;
    final Runnable       endAction;

    TranslationYListener ( final ObjectAnimator animator,
                           final Runnable endAction ) {
        this.animator = animator;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationCancel ( final Animator ignored ) {
        animator.removeListener ( this );
    }

    @Override
    public void onAnimationEnd ( final Animator ignored ) {
        // Detaching before the action runs means the listener fires once for each time it is
        // attached.
        animator.removeListener ( this );
        if ( endAction != null ) {
            endAction.run ();
        }
    }
}
