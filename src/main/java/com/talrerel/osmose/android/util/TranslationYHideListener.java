/*
 * Sets a view's visibility once a vertical translation animator ends, then runs the optional end
 * action. The slide-away helper attaches it, passing the visibility that hides the view. Both the
 * end and the cancel handlers detach the listener from its animator.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Hides the view when a vertical slide ends, then runs the end action.
 */
final class TranslationYHideListener extends AnimatorListenerAdapter {
    final ObjectAnimator animator;
    final View           view;
    final int            visibility;
    final Runnable       endAction;

    TranslationYHideListener ( final ObjectAnimator animator,
                               final View view,
                               final int visibility,
                               final Runnable endAction ) {
        this.animator = animator;
        this.view = view;
        this.visibility = visibility;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationCancel ( final Animator ignored ) {
        // The cancel handler only detaches; it does not set visibility or run the end action
        // itself.
        animator.removeListener ( this );
    }

    @Override
    public void onAnimationEnd ( final Animator ignored ) {
        animator.removeListener ( this );
        // Visibility changes only after the slide finishes, so the view stays visible while it
        // moves.
        view.setVisibility ( visibility );
        if ( endAction != null ) {
            endAction.run ();
        }
    }
}
