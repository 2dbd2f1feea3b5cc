package com.talrerel.osmose.android.navigation;

import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Serializable tab descriptor; every field must stay serializable so the tab can be saved with the
 * navigation state.
 */
public final class NavigationTab implements Serializable {

  /** The tab type. */
  public final TabType type;
  /** Always null when built from the type-only constructor. */
  public final TabType subType;

  /** Creates a tab of the given type. */
  public NavigationTab(final TabType type) {
    // The type-only constructor fixes subType to null, so readers must handle a missing subtype.
    this.type = type;
    subType = null;
  }

  /** Tab types. */
  public enum TabType {
    BOOKMARKS,
    CATALOG,
    PROJECTS,
    SEARCH
  }

  /** Fragment factory for tabs. */
  public interface TabFragmentFactory extends Serializable {

    /**
     * Builds a fragment for tab.
     *
     * @return the tab fragment
     */
    Fragment createFragment();
  }
}
