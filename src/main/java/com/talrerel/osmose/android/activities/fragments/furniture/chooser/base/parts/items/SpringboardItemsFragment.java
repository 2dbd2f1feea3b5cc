/*
 * Themes page: the ItemsFragment behaviour, bound to the themes chooser and laid out with the
 * themes column count.
 */
package com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items;

import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;

/**
 * The themes page: the themes as a springboard of large items.
 */
public final class SpringboardItemsFragment extends ItemsFragment {

  public static SpringboardItemsFragment newInstance(final ContentKey navigationItem) {
    // The themes chooser type here decides which controller onAttach looks up.
    return withArguments(
        new SpringboardItemsFragment(), ActivityType.ControllerType.CHOOSER_THEMES, navigationItem);
  }

  @Override
  protected int getColumnCount() {
    return getResources().getInteger(R.integer.part_chooser_themes_recyclers_columns);
  }
}
