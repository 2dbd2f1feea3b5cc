/*
 * Collects the keys of activated buttons from the visualization's controls and returns them as a
 * list from call(). Keys come from the left, bottom and right layouts in that order. Each key is
 * resolved to its MenuItemGroup through the owner's ButtonManager. Groups whose layout is not
 * found or sits at the top are skipped. For every remaining group, the keys of its items for true
 * are appended.
 */
package com.talrerel.osmose.android.activities.recap;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonContainer;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.function.ResultCallable;

import java.util.List;
import java.util.Objects;

final class ActivatedButtonsTask implements ResultCallable {
  private final VisualizationFragmentViews owner;

  static ResultCallable create(final VisualizationFragmentViews owner) {
    return new ActivatedButtonsTask(owner);
  }

  private ActivatedButtonsTask(final VisualizationFragmentViews owner) {
    this.owner = owner;
  }

  @Override
  public final Object call() {
    final ButtonManager buttonManager = this.owner.buttonsController;
    final TalrerelButtonContainer buttonContainer =
        this.owner.controlsContainer;

    // This check runs before any layout lookup, so a missing container fails here with a named
    // NullPointerException.
    Objects.requireNonNull(buttonContainer, "buttonContainer");
    final List<Object> activatedButtons = Lists.newArrayList();
    final List<ButtonManager.ButtonKey> buttonKeys = Lists.newArrayList();

    // All three calls fill one shared key list, so the loop sees the keys in left, bottom, right
    // order; the top layout is never asked.
    buttonContainer.findLayout(TalrerelButtonLayout.Position.LEFT).fillItems(buttonKeys);
    buttonContainer.findLayout(TalrerelButtonLayout.Position.BOTTOM).fillItems(buttonKeys);
    buttonContainer.findLayout(TalrerelButtonLayout.Position.RIGHT).fillItems(buttonKeys);

    for (final ButtonManager.ButtonKey key : buttonKeys) {
      final MenuItemGroup buttonGroup = buttonManager.buttonGroups.get(key);
      // A key with no registered group stops the whole collection with an exception, while a
      // missing layout below only skips that one key.
      if (buttonGroup == null) {
        throw new NullPointerException();
      }
      final ButtonManager.ButtonKey groupKey = buttonGroup.key;
      Objects.requireNonNull(groupKey, "buttonGroup.groupKey()");
      final TalrerelButtonLayout buttonLayout =
          buttonManager.findLayoutOf(buttonContainer, groupKey);
      if (buttonLayout == null) {
        continue;
      }
      if (buttonLayout.position == TalrerelButtonLayout.Position.TOP) {
        // if a button is inside the top layout, then it must not be taken
        // into account.
        continue;
      }
      // Only the items returned for true are added, one key each, and duplicates are
      // kept.
      for (final ButtonInstance button : buttonGroup.getItems(true)) {
        activatedButtons.add(button.key);
      }

    }
    Objects.requireNonNull(activatedButtons, "activatedButtons");
    return activatedButtons;
  }
}
