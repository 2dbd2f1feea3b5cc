/*
 * Collects static helpers for Android resources: API-level fallbacks for drawables and colors, dp
 * conversion, raw text loading, cached typefaces, price coefficients and price formatting, and
 * copying an asset to external storage. One process-wide map caches typefaces loaded from both
 * assets and files, and memoryScale is fixed once from the maximum heap when the class loads.
 */
package com.talrerel.osmose.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Color;
import com.google.common.base.Charsets;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class ResourceUtils {

  /**
   * Shared by asset and file loading; asset entries are keyed by their relative path and file
   * entries by absolute path.
   */
  private static final Map<String, Typeface> typefaceCache = new HashMap<>();

  /**
   * Scale factor between 0.6 and 1.0, chosen from the maximum heap size.
   */
  public static float memoryScale;

  static {
    // Heap limit in megabytes, e.g. a 20 MB limit gives 0.8 and a 64 MB limit gives 1.0.
    final long maxJavaHeap = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
    if (maxJavaHeap <= 16) {
      memoryScale = 0.6F;
    } else {
      if (maxJavaHeap <= 24) {
        memoryScale = 0.8F;
      } else {
        memoryScale = 1F;
      }
    }
  }

  public static void setTextFromResource(final TextView view, final int resourceId)
    throws IOException {
    // The view is cleared at once and the file text is applied later through post; a resource id
    // of 0 leaves it empty.
    view.setText("");
    if (resourceId != 0) {
      final InputStream inputStream = view.getResources().openRawResource(resourceId);
      try {
        final String text = IOUtils.toString(inputStream, Charsets.UTF_8);
        view.post(() -> view.setText(text));
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  public static int dpToPx(final Context context, final int dp) {
    // The cast truncates toward zero, e.g. 15 dp at density 1.5 is 22.5 and becomes 22.
    return (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp,
      context.getResources().getDisplayMetrics()
    );
  }

  @SuppressLint("NewApi")
  public static Drawable getDrawableCompat(final Context context, final int resource) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return context.getDrawable(resource);
    } else {
      return context.getResources().getDrawable(resource);
    }
  }

  public static int resolveResourceId(final Context context, final int resource) {
    TypedValue out = new TypedValue();
    // Passing true resolves references, so the id returned is that of the final resource rather
    // than the alias.
    context.getResources().getValue(resource, out, true);
    return out.resourceId;
  }

  /**
   * Retrieve the default text color for the current theme.
   */
  public static ColorStateList getDefaultTextColor(final Context context) {
    final int[] attributes = { android.R.attr.textColorPrimary };
    final TypedArray values = context.getTheme().obtainStyledAttributes(attributes);
    // Falls back to 0 when the theme attribute does not hold a resource reference.
    final int color = values.getResourceId(0, 0);
    // An empty state set matches every state, so the list holds one color for all states.
    return new ColorStateList(
      new int[][] { {} },
      new int[] { getColorCompat(context, color) }
    );
  }

  @SuppressLint("NewApi")
  public static int getColorCompat(final Context context, final int resource) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColor(resource);
    } else {
      return context.getResources().getColor(resource);
    }
  }

  public static Color toGdxColor(final Context context, final int colorResource) {
    final int value = ResourceUtils.getColorCompat(context, colorResource);
    // Android packs colors as ARGB while the Gdx constructor takes RGBA, e.g. 0x80FF0000 gives red
    // 1.0, green 0, blue 0 and alpha 128/255.
    return new Color(
      ((value >> 16) & 0xFF) / 255.0F,
      ((value >> 8) & 0xFF) / 255.0F,
      (value & 0xFF) / 255.0F,
      ((value >> 24) & 0xFF) / 255.0F
    );
  }

  @SuppressLint("NewApi")
  public static ColorStateList getColorStateListCompat(
    final Context context,
    final int resource
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resource);
    } else {
      return context.getResources().getColorStateList(resource);
    }
  }

  public static float getFloatResource(final Context context, final int resource) {
    TypedValue out = new TypedValue();
    context.getResources().getValue(resource, out, true);
    return out.getFloat();
  }

  public static Typeface loadTypefaceFromAttributes(
    final Context context,
    final AttributeSet attributes,
    final String defaultFont
  ) {
    // The customFont attribute wins over defaultFont when set; a null result means no typeface is
    // loaded.
    String customFont = defaultFont;
    if (attributes != null) {
      final TypedArray a = context.obtainStyledAttributes(
        attributes,
        R.styleable.TalrerelView
      );
      final String f = a.getString(R.styleable.TalrerelView_customFont);
      if (f != null) {
        customFont = f;
      }
      a.recycle();
    }
    return loadTypefaceFromAsset(context, customFont);
  }

  public static Typeface loadTypefaceFromAsset(
    final Context context,
    final String path
  ) {
    Typeface tf = null;
    // A null or empty path returns null without touching the cache; otherwise the first load of a
    // path reads it under fonts/ and later calls reuse that typeface.
    if (path != null && !path.isEmpty()) {
      tf = typefaceCache.get(path);
      if (tf == null) {
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + path);
        typefaceCache.put(path, tf);
      }
    }
    return tf;
  }

  public static Typeface loadTypefaceFromFile(final File source) {
    Typeface tf = null;
    // A missing or null file returns null.
    if (source != null && source.exists()) {
      final String key = source.getAbsolutePath();
      tf = typefaceCache.get(key);
      if (tf == null) {
        tf = Typeface.createFromFile(source);
        typefaceCache.put(key, tf);
      }
    }
    return tf;
  }

  public static BigDecimal getPriceCoefficient(
    final Context context,
    final Catalog catalog
  ) {
    // A stored per-catalog override wins; without one the catalog's own coefficient is used, and
    // with neither the result is 1.
    Float override = Preferences.getOptionalFloat(
      context,
      Preferences.getCatalogPriceCoefficient(catalog)
    );
    if (override == null) {
      if (catalog != null) {
        return catalog.priceCoefficient();
      } else {
        override = 1.0F;
      }
    }
    return new BigDecimal(override);
  }

  public static void setPriceCoefficient(
    final Context context,
    final Catalog catalog,
    final BigDecimal value
  ) {
    // A null value is passed on as null rather than converted.
    Preferences.setOptionalFloat(
      context,
      Preferences.getCatalogPriceCoefficient(catalog),
      value != null ? value.floatValue() : null
    );
  }

  /**
   * Rounds half up to two decimals, then drops trailing zeros: 12.345 gives "12.35", 12.50 gives
   * "12.5" and 100 gives "100", followed by a space and the catalog currency.
   */
  public static String formatPrice(final Catalog catalog, final BigDecimal price) {
    return new StringBuilder(
      price.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    )
      .append(" ")
      .append(catalog.currency())
      .toString();
  }

  public static String formatPriceWithEcotax(
    final Context context,
    final Catalog catalog,
    final BigDecimal price
  ) {
    // Output reads as the including string, the formatted price and the of_ecotax string, joined
    // by single spaces.
    final StringBuilder sb = new StringBuilder(50);
    sb.append(context.getString(R.string.including));
    sb.append(" ");
    sb.append(formatPrice(catalog, price));
    sb.append(" ");
    sb.append(context.getString(R.string.of_ecotax));
    return sb.toString();
  }

  /**
   * Copy an asset to external storage.
   * It does not check if asset exists before copy.
   *
   * @param source Asset to copy to external.
   * @return Asset copied in external storage dir or null if (IO error,
   *     permissions, etc...)
   */
  public static File copyAssetToExternal(final Context context, final File source) {
    // Creating output directory
    final File assets = new File(context.getExternalFilesDir(null), "assets");

    // Proceeds only when the assets directory exists or can be created; otherwise falls through to
    // null.
    if (assets.exists() || assets.mkdirs()) {
      // The asset's relative path is kept under the external assets directory, so nested assets
      // land in matching subdirectories.
      final File destination = new File(assets, source.getPath());
      // Copying asset
      try {
        FileUtils.copyInputStreamToFile(context.getAssets().open(source.getPath()), destination);
      } catch (IOException e) {
        // Any read or write failure, including an asset that cannot be opened, yields null.
        return null;
      }

      if (destination.exists()) {
        return destination;
      }
    }

    return null;
  }
}
