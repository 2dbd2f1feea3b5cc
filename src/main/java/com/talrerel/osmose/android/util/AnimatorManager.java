/*
 * Coordinates property animations per View so that starting an animation on a property first
 * cancels whatever is already running on that property of the same View. Each View keeps its own
 * manager in a view tag, created on first use by getManager. animateProperty and animateProperties
 * cancel conflicting entries, build an ObjectAnimator and record it under each property it drives.
 * A listener on each animator drops those entries when it ends or is cancelled, so the map holds
 * only animators still in flight. cancelAnimations stops everything on a View.
 */
package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Map;

/**
 * Keeps track of the {@linkplain android.animation.ObjectAnimator Animations} made on Views. Ensures that two Animations
 * with the same {@linkplain android.animation.ObjectAnimator#getPropertyName() propertyName} can't be playing on the
 * same View at the same time.
 */
public final class AnimatorManager implements Serializable {

  /**
   * Animated properties that are currently supported.
   */
  public enum AnimatedProperty {
    /**
     * Each constant carries the property name passed to ObjectAnimator, which resolves it to the
     * View's matching setter, for example "scaleX" to setScaleX.
     */
    ALPHA("alpha"), TRANSLATION_X("translationX"), TRANSLATION_Y("translationY"), SCALE_X("scaleX"), SCALE_Y("scaleY");
    private final String propertyName;

    AnimatedProperty(final String propertyName) {
      this.propertyName = propertyName;
    }
  }

  /**
   * Maps a property to the animator currently driving it; an animator built by animateProperties
   * is stored under two keys.
   */
  private final Map<AnimatedProperty, ObjectAnimator> animators;

  AnimatorManager() {
    animators = Maps.newHashMap();
  }

  public static ObjectAnimator animateProperty(
    final View animatedView,
    final AnimatedProperty property,
    final float... values
  ) {
    final AnimatorManager manager = getManager(animatedView);
    // Cancelling before the new animator is stored matters: the old animator's cancel listener
    // removes its property key, and if the new animator had already been put, that removal would
    // drop the new entry.
    manager.cancelProperties(property);
    final ObjectAnimator animator = ObjectAnimator.ofFloat(animatedView, property.propertyName, values);
    // The listener unregisters itself so it acts once, then frees the property slot whether the
    // animation finished or was cancelled.
    animator.addListener(
      new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationCancel(final Animator animation) {
          animator.removeListener(this);
          manager.animators.remove(property);
        }

        @Override
        public final void onAnimationEnd(final Animator animation) {
          animator.removeListener(this);
          manager.animators.remove(property);
        }
      }
    );
    manager.animators.put(property, animator);
    return animator;
  }

  /**
   * Expects at least two entries: only the first two are cancelled and combined into one animator
   * that drives both properties, and fewer than two throws ArrayIndexOutOfBoundsException.
   */
  static ObjectAnimator animateProperties(final View animatedView, final PropertyAnimation... propertyAnimations) {
    final AnimatorManager manager = getManager(animatedView);
    for (int i = 0; i < 2; i++) {
      manager.cancelProperties(propertyAnimations[i].first);
    }
    final PropertyValuesHolder[] holders = new PropertyValuesHolder[2];
    for (int i = 0; i < 2; i++) {
      holders[i] = PropertyValuesHolder.ofFloat(propertyAnimations[i].first.propertyName, propertyAnimations[i].second);
    }
    final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(animatedView, holders);
    for (int i = 0; i < 2; i++) {
      manager.animators.put(propertyAnimations[i].first, animator);
    }
    animator.addListener(
      new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationCancel(final Animator animation) {
          animator.removeListener(this);
          for (final PropertyAnimation propertyAnimation : propertyAnimations) {
            manager.animators.remove(propertyAnimation.first);
          }
        }

        @Override
        public final void onAnimationEnd(final Animator animation) {
          animator.removeListener(this);
          for (final PropertyAnimation propertyAnimation : propertyAnimations) {
            manager.animators.remove(propertyAnimation.first);
          }
        }
      }
    );
    return animator;
  }

  /**
   * Does nothing for a null View or for one that was never animated, so this path never creates a
   * manager.
   */
  public static void cancelAnimations(final View animatedView) {
    if (animatedView == null) {
      return;
    }
    final AnimatorManager manager = (AnimatorManager) animatedView.getTag("AnimatorManagerTag".hashCode());
    if (manager == null) {
      return;
    }
    manager.cancelProperties();
  }

  private void cancelProperties(final AnimatedProperty... properties) {
    AnimatedProperty[] propertiesToCancel;
    // An empty argument list means every supported property, which is how cancelAnimations stops
    // all of them.
    if (properties.length > 0) {
      propertiesToCancel = properties;
    } else {
      propertiesToCancel = AnimatedProperty.values();
    }
    for (final AnimatedProperty property : propertiesToCancel) {
      final ObjectAnimator currentAnimator = animators.get(property);
      if (currentAnimator != null) {
        currentAnimator.cancel();
        // The entry is removed here directly rather than relying on the cancel listener to do it.
        animators.remove(property);
      }
    }
  }

  private static AnimatorManager getManager(final View animatedView) {
    // The tag key is the hash of a fixed string, shared with cancelAnimations so both look up the
    // same manager.
    AnimatorManager manager = (AnimatorManager) animatedView.getTag("AnimatorManagerTag".hashCode());
    if (manager == null) {
      manager = new AnimatorManager();
      animatedView.setTag("AnimatorManagerTag".hashCode(), manager);
    }
    return manager;
  }

  /**
   * Carries a {@link android.animation.PropertyValuesHolder} definition in a lighter way.
   */
  public static final class PropertyAnimation extends Pair<AnimatedProperty, float[]> {
    public PropertyAnimation(final AnimatedProperty propertyName, final float[] values) {
      super(propertyName, values);
    }
  }
}
