package com.talrerel.osmose.android.util;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

/**
 * Adapts a TimeInterpolator to the Interpolator interface.
 */
final class TimeInterpolatorAdapter implements Interpolator {
  /**
   * Every call is forwarded unchanged to the wrapped interpolator, so both interpolators give the
   * same curve.
   */
  private final TimeInterpolator delegate;

  private TimeInterpolatorAdapter(TimeInterpolator delegate) {
    this.delegate = delegate;
  }

  /**
   * Wraps a TimeInterpolator instance as an Interpolator instance.
   */
  static Interpolator wrap(TimeInterpolator delegate) {
    return new TimeInterpolatorAdapter(delegate);
  }

  @Override
  public float getInterpolation(float input) {
    return delegate.getInterpolation(input);
  }
}
