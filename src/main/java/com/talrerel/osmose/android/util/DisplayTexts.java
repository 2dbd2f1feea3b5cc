/*
 * Turns catalog, category and collection names into short labels, trims long text from the front
 * behind an ellipsis symbol, parses HTML across Android versions, and offers a clickable span
 * drawn in a fixed color.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.FCollection;

public final class DisplayTexts {
  public static String getDisplayName(Context context, Category category) {
    return pickDisplayName(context, category.getName(), category.getShortName());
  }

  public static String getDisplayName(Context context, Catalog catalog) {
    return pickDisplayName(context, catalog.getName(), catalog.getShortName());
  }

  public static String getDisplayName(Context context, FCollection collection) {
    return pickDisplayName(context, collection.name(), null);
  }

  /**
   * A non-empty short name is returned unchanged. Otherwise a full name longer than the resource
   * limit is cut to its first word if that word fits, or else cut hard at the limit. With a limit
   * of 10, "Modern Sofa Deluxe" gives "Modern" and "Superlongname" gives "Superlongn". Null or
   * empty names on both sides give "".
   */
  public static String pickDisplayName(Context context, String fullName, String shortName) {
    String displayName = "";
    if (shortName != null && !shortName.isEmpty()) {
      displayName = shortName;
    } else if (fullName != null && !fullName.isEmpty()) {
      int maxLength = context.getResources().getInteger(R.integer.short_name_max_length);
      if (fullName.length() > maxLength) {
        // Use whole words if possible.
        int firstWordEnd = fullName.indexOf(" ");
        if (firstWordEnd > 0 && firstWordEnd <= maxLength) {
          // First word ends within the boundaries of maxLength.
          fullName = fullName.substring(0, firstWordEnd);
        } else {
          // Otherwise cut at maxLength
          fullName = fullName.substring(0, Math.min(maxLength, fullName.length()));
        }
      }
      displayName = fullName;
    }

    return displayName;
  }

  /**
   * Keeps the last maxLength characters and puts the ellipsis symbol in front of them, so the
   * result exceeds maxLength by the symbol's length; 12 characters with maxLength 5 lose their
   * first 7.
   */
  public static CharSequence ellipsize(Context context, CharSequence text, int maxLength) {
    if (text.length() > maxLength) {
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      builder.delete(0, builder.length() - maxLength);
      builder.insert(0, context.getResources().getString(R.string.ellipsize_symbol));
      return builder;
    }
    return text; // Small enough
  }

  /**
   * API 24 and up need a mode flag; legacy mode matches the older single-argument parsing.
   */
  public static Spanned toSpanned(String richText) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(richText, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(richText);
    }
  }


  abstract static class ColorClickableSpan extends ClickableSpan {

    private final int color;

    ColorClickableSpan(int color) {
      this.color = color;
    }

    /**
     * super applies the link color and underline; the color is then replaced while the underline
     * stays.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      ds.setColor(color);
    }
  }
}
