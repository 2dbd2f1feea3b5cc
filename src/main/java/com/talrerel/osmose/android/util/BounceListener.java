/*
 * Completes a scale bounce: the bounce helper starts an animator taking both scales to 1.8 over
 * half the duration, and when that animator ends this listener detaches and starts a second
 * animator bringing both scales back to 1 over the other half. Only after the second animator ends
 * does the optional end action run. A cancel at either stage snaps both scales to 1 and does not
 * itself run the end action.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Scales a bounced view back to its normal size once the first half of the
 * bounce is done, then runs the end action.
 */
final class BounceListener extends AnimatorListenerAdapter {
    final View           view;
    final ObjectAnimator animator;
    final long           duration;
    final Runnable       endAction;

    BounceListener ( final View view,
                     final ObjectAnimator animator,
                     final long duration,
                     final Runnable endAction ) {
        this.view = view;
        this.animator = animator;
        this.duration = duration;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationCancel ( final Animator ignored ) {
        view.setScaleX ( 1f );
        view.setScaleY ( 1f );
        animator.removeListener ( this );
    }

    @Override
    public void onAnimationEnd ( final Animator ignored ) {
        // Detaching before building the scale-back means a later restart of the same animator does
        // not start a second scale-back.
        animator.removeListener ( this );
        // Integer division, so a 400 ms bounce gives 200 ms here and 301 ms gives 150 ms.
        final ObjectAnimator scaleBack = AnimatorManager.animateProperties ( view,
                new AnimatorManager.PropertyAnimation ( AnimatorManager.AnimatedProperty.SCALE_X, new float[]{ 1f } ),
                new AnimatorManager.PropertyAnimation ( AnimatorManager.AnimatedProperty.SCALE_Y, new float[]{ 1f } ) ).setDuration (
                duration / 2 );
        scaleBack.addListener ( new AnimatorListenerAdapter () {
            @Override
            public void onAnimationCancel ( final Animator ignored ) {
                view.setScaleX ( 1f );
                view.setScaleY ( 1f );
                scaleBack.removeListener ( this );
            }

            @Override
            public void onAnimationEnd ( final Animator ignored ) {
                scaleBack.removeListener ( this );
                if ( endAction != null ) {
                    endAction.run ();
                }
            }
        } );
        scaleBack.start ();
    }
}
