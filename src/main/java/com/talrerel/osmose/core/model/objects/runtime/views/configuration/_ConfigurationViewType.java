/*
 * Lists the kinds of row in a configuration view, each with a sort position per usage.
 * _ConfigurationViewItem.compareTo ranks rows by these numbers before anything else.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.collect.Maps;

import java.util.Map;

public enum _ConfigurationViewType {
  FURNITURE(0, -1),
  SHADE_HEADER(1, -1),
  SHADE(2, 0),
  SHADE_CATEGORY(2, 0),
  SHADE_CATEGORY_CHOOSER(3, 0),
  ACCESSORY_HEADER(4, -1),
  ACCESSORY(5, 0);

  private final Map<_ConfigurationViewUsage, Integer> sorting = Maps.newHashMap();

  _ConfigurationViewType(int sortingClassic, int sortingBanner) {
    sorting.put(_ConfigurationViewUsage.CLASSIC, sortingClassic);
    sorting.put(_ConfigurationViewUsage.BANNER, sortingBanner);
  }

  /**
   * Each constructor fills both CLASSIC and BANNER. Equal values, such as SHADE and SHADE_CATEGORY
   * at 2, are ordered by the rows' own comparison.
   */
  public final int sortOrder(final _ConfigurationViewUsage usage) {
    return sorting.get(usage);
  }
}
