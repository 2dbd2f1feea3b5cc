package com.talrerel.osmose.android.activities.recap;

import android.view.View;

import java.io.Serializable;

/**
 * State of one menu button; enabled and visible start true, and the view references are cleared
 * when views are released.
 */
public final class ButtonInstance implements Serializable {
  final ButtonManager.ButtonKey key;

  boolean enabled = true;
  boolean visible = true;
  boolean selected;

  View view;
  View secondaryView;

  ButtonManager.ButtonKey groupKey;

  ButtonInstance(ButtonManager.ButtonKey key) {
    this.key = key;
  }

  final void setGroup(MenuItemGroup group) {
    groupKey = group.key;
  }

  final ButtonManager.ButtonKey getGroupKey() {
    return groupKey;
  }

  final void clearViews() {
    view = null;
    secondaryView = null;
  }

  final void show() {
    enabled = true;
    setVisible(true);
  }

  /** Hides the button's view, its state left as it is (a group hides its old views before inflating them anew). */
  final void hide() {
    if (null != secondaryView) {
      secondaryView.setVisibility(View.INVISIBLE);
    }
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  final boolean isEnabled() {
    return enabled;
  }

  final boolean isVisible() {
    return visible;
  }

  /**
   * Invisible rather than gone, so the layout keeps its space, and clicks are disabled with it;
   * the main view is left untouched.
   */
  final void setVisible(boolean visible) {
    this.visible = visible;
    if (null != secondaryView) {
      secondaryView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      secondaryView.setClickable(visible);
    }
  }

  /** Marks the button as the selected one of its row. */
  final void setSelected(boolean selected) {
    this.selected = selected;
    if (null != view) {
      view.setSelected(selected);
    }
  }

  /** Applies the state to the views again, after they were inflated anew. */
  final void refresh() {
    if (null != view) {
      view.setEnabled(enabled);
      view.setSelected(selected);
    }
    setVisible(visible);
  }

  /**
   * A button counts as active only when both enabled and visible.
   */
  final boolean isActive() {
    return enabled && visible;
  }

  @Override
  public final String toString() {
    return key.toString();
  }
}
