/*
 * Maps screenshot overlay choices between list index, resource id, stored preference name and
 * ScreenshotHelper mode. Three static maps, filled lazily by initEntries before each lookup, hold
 * the same six entries. The chosen mode is persisted as the entry name under the
 * CONFIGURATOR_SCREENSHOT_OVERLAY preference, so setOverlayMode writes by index while
 * getOverlayMode and getOverlayModeIndex read that name back. getScreenshotOverlayName instead
 * derives a name from whatever the screenshot_overlay_mode resource resolves to.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.support.ScreenshotHelper;

import java.util.HashMap;
import java.util.List;

public final class ScreenshotOverlayMode {

  private final static HashMap<Integer, OverlayModeEntry> byResourceId = Maps.newHashMap();
  private final static HashMap<String, OverlayModeEntry> byName = Maps.newHashMap();
  private final static HashMap<Integer, OverlayModeEntry> byIndex = Maps.newHashMap();

  /**
   * One overlay choice; its index, resource id and name each key one of the maps.
   */
  private static final class OverlayModeEntry {

    private final int index;
    private final int resourceId;
    private final String name;
    private final ScreenshotHelper.ScreenshotOverlayMode mode;

    private OverlayModeEntry(
      final int index,
      final int resourceId,
      final String resourceName,
      final ScreenshotHelper.ScreenshotOverlayMode mode
    ) {
      this.index = index;
      this.resourceId = resourceId;
      this.name = resourceName;
      this.mode = mode;
    }
  }

  /**
   * Fills the lookup maps once; they are not altered afterwards.
   */
  private static void initEntries() {
    // Refills when either keyed map is empty; put replaces entries under the same keys, so a
    // repeat fill leaves the maps as they were.
    if (byResourceId.isEmpty() || byName.isEmpty()) {
      final List<OverlayModeEntry> entries = Lists.newArrayList();
      entries.add(
        new OverlayModeEntry(
          0,
          R.id.screenshot_overlay_mode_none,
          "screenshot_overlay_mode_none",
          ScreenshotHelper.ScreenshotOverlayMode.NONE
        )
      );
      entries.add(
        new OverlayModeEntry(
          1,
          R.id.screenshot_overlay_mode_customer_project,
          "screenshot_overlay_mode_customer_project",
          ScreenshotHelper.ScreenshotOverlayMode.CUSTOMER_PROJECT
        )
      );
      entries.add(
        new OverlayModeEntry(
          2,
          R.id.screenshot_overlay_mode_furnitures,
          "screenshot_overlay_mode_furnitures",
          ScreenshotHelper.ScreenshotOverlayMode.FURNITURES
        )
      );
      entries.add(
        new OverlayModeEntry(
          3,
          R.id.screenshot_overlay_mode_furniture_themes,
          "screenshot_overlay_mode_furniture_themes",
          ScreenshotHelper.ScreenshotOverlayMode.FURNITURE_THEMES
        )
      );
      entries.add(
        new OverlayModeEntry(
          4,
          R.id.screenshot_overlay_mode_shade_oriented,
          "screenshot_overlay_mode_shade_oriented",
          ScreenshotHelper.ScreenshotOverlayMode.SHADE_ORIENTED
        )
      );
      entries.add(
        new OverlayModeEntry(
          5,
          R.id.screenshot_overlay_mode_simple_text,
          "screenshot_overlay_mode_simple_text",
          ScreenshotHelper.ScreenshotOverlayMode.SIMPLE_TEXT
        )
      );

      // Each entry goes into all three maps, so a lookup by any of its keys returns the same
      // object.
      for (final OverlayModeEntry entry : entries) {
        byResourceId.put(entry.resourceId, entry);
        byName.put(entry.name, entry);
        byIndex.put(entry.index, entry);
      }
    }
  }

  static String getScreenshotOverlayName(final Context context) {
    initEntries();
    // An id that resolves to none of the six entries gives null, and the name access then throws.
    return byResourceId
      .get(ResourceUtils.resolveResourceId(context, R.id.screenshot_overlay_mode))
      .name;
  }

  public static ScreenshotHelper.ScreenshotOverlayMode getOverlayMode(final Context context) {
    return getStoredEntry(context).mode;
  }

  /**
   * The index must be 0 to 5; any other index finds no entry and throws before anything is stored.
   */
  public static void setOverlayMode(final Context context, final int index) {
    initEntries();
    Preferences.setString(
      context,
      "CONFIGURATOR_SCREENSHOT_OVERLAY",
      byIndex.get(index).name
    );
  }

  public static int getOverlayModeIndex(final Context context) {
    return getStoredEntry(context).index;
  }

  /**
   * Returns null when the stored string is not one of the six names, and the callers' field access
   * then throws.
   */
  private static OverlayModeEntry getStoredEntry(final Context context) {
    initEntries();
    return byName.get(Preferences.getString(context, "CONFIGURATOR_SCREENSHOT_OVERLAY"));
  }
}
