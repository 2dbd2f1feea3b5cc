/*
 * Tints an image button's background by a tracking search state, dark while INITIALIZING or
 * TRACKING and light otherwise. Each constructor reads the two tints from XML attributes when
 * given, then reapplies the current state so the right tint shows at once.
 */
package com.talrerel.osmose.android.util.views;

import com.talrerel.osmose.android.sealy.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;


public class MarkerImageButton extends TalrerelImageButton {
  public MarkerImageButton(final Context context) {
    super(context);
    applyAttributes(null);
  }

  public MarkerImageButton(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    applyAttributes(attributeSet);
  }

  public MarkerImageButton(
      final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    applyAttributes(attributeSet);
  }

  /**
   * Without attributes the field defaults stay; with them, an unset attribute falls back to the
   * same grey, and the TypedArray is recycled even if reading fails. Field initializers have
   * already run, so the state reapplied is SEARCHING.
   */
  private void applyAttributes(AttributeSet attributeSet) {
    if (attributeSet != null) {
      final TypedArray obtainStyledAttributes =
          getContext()
              .getTheme()
              .obtainStyledAttributes(
                  attributeSet, R.styleable.MarkerImageButton, 0, 0);
      try {
        this.activeTint = obtainStyledAttributes.getColor(R.styleable.MarkerImageButton_activeTint, Color.DKGRAY);
        this.idleTint = obtainStyledAttributes.getColor(R.styleable.MarkerImageButton_idleTint, Color.LTGRAY);
      } finally {
        obtainStyledAttributes.recycle();
      }
    }
    setState(this.state);
  }

  public void setState(final com.talrerel.osmose.tracking.Tracker.SearchState searchState) {
    this.state = searchState;
    // Every state besides INITIALIZING and TRACKING gets the idle tint.
    switch (this.state) {
      case INITIALIZING:
      case TRACKING:
        {
          setBackgroundTint(ColorStateList.valueOf(this.activeTint));
          break;
        }
      default:
        {
          setBackgroundTint(ColorStateList.valueOf(this.idleTint));
        }
    }
    invalidate();
  }

  private com.talrerel.osmose.tracking.Tracker.SearchState state =
      com.talrerel.osmose.tracking.Tracker.SearchState.SEARCHING;
  private int idleTint = Color.LTGRAY;
  private int activeTint = Color.DKGRAY;
}
