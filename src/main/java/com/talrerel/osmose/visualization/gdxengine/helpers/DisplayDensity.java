/*
 * Maps the libGDX screen density onto one of the named dpi constants, or onto CUSTOM when none
 * matches exactly.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;

/**
 * Screen density buckets in dots per inch, as Android names them; CUSTOM for any other density.
 */
public final class DisplayDensity {
  public static final int CUSTOM = 0;
  /** Desktop screens, which Android names no bucket for. */
  public static final int DESKTOP = 1;
  public static final int LDPI = 120;
  public static final int MDPI = 160;
  public static final int TVDPI = 213;
  public static final int HDPI = 240;
  public static final int XHDPI = 320;
  public static final int DPI_400 = 400;
  public static final int XXHDPI = 480;
  public static final int XXXHDPI = 640;
  public static final int DENSITY_1 = LDPI;
  public static final int DENSITY_2 = MDPI;
  public static final int DENSITY_3 = HDPI;
  public static final int DENSITY_4 = XHDPI;
  public static final int DENSITY_5 = XXHDPI;
  public static final int DENSITY_6 = XXXHDPI;
  public static final int DENSITY_7 = DPI_400;
  public static final int DENSITY_8 = DESKTOP;

  /**
   * The values detect may return; DESKTOP and CUSTOM are not listed, so detect never returns
   * DESKTOP.
   */
  private static final int[] ALL = {LDPI, MDPI, TVDPI, HDPI, XHDPI, DPI_400, XXHDPI, XXXHDPI};

  private DisplayDensity() {}

  /** The bucket of the screen, from libGDX's density (1 = 160 dpi). */
  public static int detect() {
    // The density is rounded before the exact match: 1.5 gives 240, which is HDPI, while 2.625
    // gives 420, which matches no bucket and yields CUSTOM.
    final int dpi = Math.round(Gdx.graphics.getDensity() * 160f);
    for (final int bucket : ALL) if (bucket == dpi) return bucket;
    return CUSTOM;
  }
}
