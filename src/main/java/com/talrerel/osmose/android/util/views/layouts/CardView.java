/*
 * Keeps the card's maximum elevation equal to its elevation: the attribute constructors read the
 * card elevation from XML, and every elevation set through setCardElevation raises or lowers the
 * maximum as well.
 */
package com.talrerel.osmose.android.util.views.layouts;

import com.talrerel.osmose.android.sealy.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;


public class CardView extends android.support.v7.widget.CardView {
  public CardView(Context context) {
    super(context);
    applyAttributes(null);
  }

  public CardView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(attrs);
  }

  public CardView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(attrs);
  }

  private void applyAttributes(final AttributeSet attributeSet) {
    if (attributeSet != null) {
      final float cardElevation;

      TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.CardView);
      // The card elevation falls back to the current maximum elevation when the attribute is
      // absent.
      cardElevation = a.getDimension(R.styleable.CardView_cardElevation, getMaxCardElevation());
      // With the maximum now equal to the attribute value, the second read below falls back to
      // that same value when the attribute is absent.
      setMaxCardElevation(cardElevation);
      setCardElevation(a.getDimension(R.styleable.CardView_cardElevation, getMaxCardElevation()));
      a.recycle();
    }
  }

  @Override
  public void setCardElevation(float elevation) {
    // The maximum is set to the same value first, so the two stay equal for each caller.
    setMaxCardElevation(elevation);
    super.setCardElevation(elevation);
  }
}
