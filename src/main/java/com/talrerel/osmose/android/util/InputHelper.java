/*
 * Helpers for numeric EditText fields. MaxValueFilter rejects edits that would exceed a maximum,
 * and RangeFocusListener clamps the value into a range when focus leaves. handleFocus ties the
 * clamp to hiding the keyboard and to a TextChangeListener. onEditorAction clears focus on Done,
 * which drives that focus-loss path.
 */
package com.talrerel.osmose.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public final class InputHelper {
  public interface TextChangeListener {
    void onTextChanged(CharSequence text);

    void onFocusChanged(boolean focused);
  }

  public static final class MaxValueFilter implements InputFilter {
    private final int maximum;

    public MaxValueFilter(final int maximum) {
      this.maximum = maximum;
    }

    @Override
    public final CharSequence filter(
        final CharSequence source,
        final int start,
        final int end,
        final Spanned destination,
        final int dstart,
        final int dend) {
      try {
        // Builds the text the field would hold after the edit: destination with dstart..dend
        // replaced by the input. Example: destination "12", "3" typed at the end, maximum 150
        // gives 123, accepted by returning null.
        final String input = source.subSequence(start, end).toString();
        final int newVal =
            Integer.parseInt(
                destination.toString().substring(0, dstart)
                    + input
                    + destination.toString().substring(dend, destination.toString().length()));

        if (newVal <= this.maximum) {
          return null;
        }
      } catch (final NumberFormatException nfe) {
        // Returning "" rejects the edit; this also happens when the result is not an int, such as
        // letters, a number beyond int range, or an empty field after a deletion.
        return "";
      }

      return "";
    }
  }

  public static final class RangeFocusListener implements View.OnFocusChangeListener {
    private final int maximum;
    private final int minimum;

    public RangeFocusListener(final int minimum, final int maximum) {
      this.minimum = minimum;
      this.maximum = maximum;
    }

    @Override
    public final void onFocusChange(final View view, final boolean focus) {
      // Only focus loss clamps. Example: range 1..10 turns "15" into 10 and "0" into 1, and
      // unparseable text becomes the minimum; setText is posted so it runs after this callback.
      if (!focus) {
        try {
          int possibleValue = Integer.valueOf(((EditText) view).getText().toString());
          if (possibleValue < this.minimum) {
            possibleValue = this.minimum;
          } else if (possibleValue > this.maximum) {
            possibleValue = this.maximum;
          }
          final int value = possibleValue;
          view.post(
              () ->
                  ((EditText) view).setText(String.format(Locale.getDefault(), "%d", value)));
        } catch (final NumberFormatException e) {
          view.post(
              () ->
                  ((EditText) view)
                      .setText(String.format(Locale.getDefault(), "%d", minimum)));
        }
      }
    }
  }

  public static final void handleFocus(RangeFocusListener focusListener, TextChangeListener textChangeListener, View v, boolean hasFocus) {
    focusListener.onFocusChange(v, hasFocus);
    if (!hasFocus) {
      ViewUtils.hideKeyboard(v);
      // The clamp is posted, so the listener calls are posted after it to see the clamped text.
      v.post(() -> {
        if(textChangeListener != null){
          textChangeListener.onTextChanged(((EditText)v).getText());
          textChangeListener.onFocusChanged(hasFocus);
        }
      });
      // Returning here makes the focus-loss path report onFocusChanged only once, from the posted
      // block.
      return;
    }
    if(textChangeListener != null){
      textChangeListener.onFocusChanged(hasFocus);
    }
  }

  public static final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Done clears focus, which triggers the focus-loss handling; returning true consumes the
    // action.
    if(actionId == EditorInfo.IME_ACTION_DONE){
      v.clearFocus();
      return true;
    }
    return false;
  }
}
