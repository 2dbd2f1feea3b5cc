/*
 * Builds the navigation drawer menu as NavigationItem values. Resource flags, version settings,
 * catalog search and configurator options decide which entries appear. buildMenu clears and
 * refills a static map keyed by type, so forType only sees the latest build, shared by every
 * caller. Each item gets a running order number, an icon, a title and an interactive flag.
 * compareTo sorts by that number, while equals and hashCode use all five fields.
 */
package com.talrerel.osmose.android.view;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.BookmarksHelper;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.db.DataLayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NavigationItem implements Serializable, Comparable {
  /**
   * Being static, the map holds one menu at a time. forType returns null before the first build,
   * or for a type the last build left out.
   */
  private final static Map<NavigationType, NavigationItem> itemsByType = new HashMap<>();

  public static List<NavigationItem> buildMenu(BaseActivity activity) {
    itemsByType.clear();
    // The resource flag is negated, so floors mode is on unless no_app_navigation is true. HOME,
    // search, bookmarks and interactive entries all depend on it.
    boolean floorsMode = !activity.getResources().getBoolean(R.bool.no_app_navigation);
    // Orientation is read once and cached on the activity
    if (activity.isLandscape == null) {
      activity.isLandscape = activity.getResources().getBoolean(R.bool.is_landscape);
    }
    boolean isLandscape = activity.isLandscape;
    // Interactive entries need landscape, floors mode and the version's enableInteractiveMenu flag
    // together, so portrait always yields false.
    boolean interactiveMenu =
        isLandscape
            && floorsMode
            && DataLayer.version().getVersion().enableInteractiveMenu;
    boolean enableProjects =
        DataLayer.version().isProjectsDisplayed()
            || DataLayer.version().getVersion().enableUserCaptures;
    boolean enableBookmarks = BookmarksHelper.bookmarksEnabled(activity) && floorsMode;
    boolean enableSearch = DataLayer.catalogs().isSearchEnabled(Optional.absent()) && floorsMode;

    // Pre-increment numbers items from 1 in the order they are added. With floors mode and search
    // on, HOME gets 1, SEARCH 2 and CATALOG 3. With floors mode off, CATALOG gets 1.
    int order = 0;
    if (floorsMode) itemsByType.put(NavigationType.HOME, createItem(NavigationType.HOME, ++order, interactiveMenu));
    if (enableSearch) itemsByType.put(NavigationType.SEARCH, createItem(NavigationType.SEARCH, ++order, interactiveMenu));
    // CATALOG and SETTINGS are added without conditions, so every built menu holds at least these
    // two.
    itemsByType.put(NavigationType.CATALOG, createItem(NavigationType.CATALOG, ++order, interactiveMenu));
    if (enableBookmarks) itemsByType.put(NavigationType.BOOKMARKS, createItem(NavigationType.BOOKMARKS, ++order, interactiveMenu));
    if (DataLayer.version().isCartEnabled()) itemsByType.put(NavigationType.CART, createItem(NavigationType.CART, ++order, interactiveMenu));
    if (enableProjects) itemsByType.put(NavigationType.PROJECTS, createItem(NavigationType.PROJECTS, ++order, interactiveMenu));
    if (ConfiguratorController.getOptions().isProjectImportEnabled())
      itemsByType.put(NavigationType.PROJECT_IMPORT, createItem(NavigationType.PROJECT_IMPORT, ++order, interactiveMenu));
    if (activity.getResources().getBoolean(R.bool.drawer_store_share_menu)) itemsByType.put(NavigationType.STORE_SHARE, createItem(NavigationType.STORE_SHARE, ++order, interactiveMenu));
    String url = activity.getString(R.string.drawer_website_menu_link);
    // An empty link resource leaves the web entry out.
    if (url != null && !url.isEmpty()) itemsByType.put(NavigationType.WEB_LINK, createItem(NavigationType.WEB_LINK, ++order, interactiveMenu));
    itemsByType.put(NavigationType.SETTINGS, createItem(NavigationType.SETTINGS, ++order, interactiveMenu));
    // Values come back in HashMap iteration order, not menu order. Sorting with compareTo restores
    // the sequence set by order.
    return Lists.newArrayList(itemsByType.values());
  }

  public static NavigationItem forType(final NavigationType type) {
    return itemsByType.get(type);
  }

  /**
   * The order of these constants plays no part in menu position, which comes from buildMenu.
   */
  public enum NavigationType {
    BOOKMARKS,
    CART,
    CATALOG,
    HOME,
    PROJECTS,
    PROJECT_IMPORT,
    SEARCH,
    SETTINGS,
    STORE_SHARE,
    WEB_LINK,
  }

  /**
   * HOME, CART, SETTINGS, STORE_SHARE and WEB_LINK ignore interactive and are always built
   * non-interactive. PROJECT_IMPORT reuses the projects icon.
   */
  private static NavigationItem createItem(
      NavigationType type, int order, boolean interactive) {
    switch (type) {
      case HOME:
        return new NavigationItem(type, order, R.drawable.ic_action_home, R.string.title_activity_home, false);
      case CATALOG:
        return new NavigationItem(type, order, R.drawable.ic_action_catalog, R.string.title_activity_catalog, interactive);
      case SEARCH:
        return new NavigationItem(type, order, R.drawable.ic_action_search, R.string.title_activity_search, interactive);
      case BOOKMARKS:
        return new NavigationItem(type, order, R.drawable.ic_action_bookmarks, R.string.title_activity_bookmarks, interactive);
      case PROJECTS:
        return new NavigationItem(type, order, R.drawable.ic_action_projects, R.string.title_activity_project, interactive);
      case CART:
        return new NavigationItem(type, order, R.drawable.ic_action_cart, R.string.title_activity_cart, false);
      case PROJECT_IMPORT:
        return new NavigationItem(type, order, R.drawable.ic_action_projects, R.string.title_activity_project_import, interactive);
      case SETTINGS:
        return new NavigationItem(type, order, R.drawable.ic_action_settings, R.string.title_activity_settings, false);
      case STORE_SHARE:
        return new NavigationItem(type, order, R.drawable.ic_action_store_share, R.string.title_activity_store_share, false);
      case WEB_LINK:
        return new NavigationItem(type, order, R.drawable.ic_action_web, R.string.website, false);
      default:
        throw new IllegalArgumentException("Unknown navigation item type !");
    }
  }

  public final NavigationType type;
  public final boolean interactive;
  /**
   * This field is seen only through compareTo. It is unique within one buildMenu, since each added
   * item takes the next number.
   */
  private final int order;
  public final int iconRes;
  public final int titleRes;

  private NavigationItem(
      NavigationType type, int order, int iconRes, int titleRes, boolean interactive) {
    this.type = type;
    this.order = order;
    this.iconRes = iconRes;
    this.titleRes = titleRes;
    this.interactive = interactive;
  }

  @Override
  public final int compareTo(Object o) {
    NavigationItem other = (NavigationItem) o;
    // Only order is compared, so items from different builds can compare as 0 while being unequal
    // under equals.
    return Integer.compare(order, other.order);
  }

  @Override
  public final boolean equals(Object o) {
    // The class is final, so instanceof admits only NavigationItem itself.
    if (o == null || !(o instanceof NavigationItem)) return false;
    NavigationItem other = (NavigationItem) o;
    if (!this.type.equals(other.type)) return false;
    if (this.iconRes != other.iconRes) return false;
    if (this.titleRes != other.titleRes) return false;
    if (this.interactive != other.interactive) return false;
    if (this.order != other.order) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Combines the same five fields that equals checks, so equal items always get equal hashes.
    int hashCode = order;
    hashCode = 31 * hashCode + type.hashCode();
    hashCode = 31 * hashCode + iconRes;
    hashCode = 31 * hashCode + titleRes;
    hashCode = 31 * hashCode + (interactive ? 1 : 0);
    return hashCode;
  }
}
