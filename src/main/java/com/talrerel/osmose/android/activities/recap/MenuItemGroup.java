/*
 * Holds one row of buttons: a primary button, an optional secondary button whose presence makes
 * the group a collapsible menu, and the child buttons. Each button passed in, added, replaced or
 * rebuilt is linked back to this group with setGroup. toggle and replaceButton both end in
 * remapButtons, which hides every button and rebuilds each one from its key through the given
 * factory, so callers end up holding fresh instances. toLayout turns the current state into a
 * TalrerelButtonLayout.ButtonRow, choosing the buttons to show from the active children, the
 * opened flag and the primary's visibility.
 */
package com.talrerel.osmose.android.activities.recap;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.function.Function;

import java.util.Iterator;
import java.util.List;

/**
 * A row of buttons: a primary button, an optional secondary button that makes the group a menu,
 * and the children of the group.
 */
public final class MenuItemGroup {
    /**
     * Fixed at construction: true exactly when a secondary button was given.
     */
    final boolean hasMenu;
    /** Key of this group. */
    final ButtonManager.ButtonKey key;
    /** The button to inflate for the first part of the menu button group. */
    private ButtonInstance primaryButton;
    /** The button to inflate for the second part of the menu. Can be null. */
    private ButtonInstance secondaryButton;
    /** The button (configurations) of the opened menu. */
    private final List<ButtonInstance> children = Lists.newArrayList();
    /**
     * Whether the menu is opened on its children.
     */
    boolean opened;

    MenuItemGroup(final ButtonManager.ButtonKey key, final ButtonInstance primaryButton, final ButtonInstance secondaryButton) {
        this.key = key;
        this.primaryButton = primaryButton;
        // The primary button must not be null, since it is dereferenced here.
        this.primaryButton.setGroup(this);
        this.secondaryButton = secondaryButton;
        if (this.secondaryButton != null) {
            this.secondaryButton.setGroup(this);
        }
        hasMenu = secondaryButton != null;
    }

    MenuItemGroup(final ButtonManager.ButtonKey key, final ButtonInstance singleItem) {
        this(key, singleItem, null);
    }

    /**
     * A menu group counts only its children; a plain group also counts the primary. For example, 3
     * children give 3 and 4 respectively. Button visibility is not checked here.
     */
    final int getVisibleCount() {
        return hasMenu ? children.size() : children.size() + 1;
    }

    final List<ButtonInstance> getItems(final boolean onlyDisplayed) {
        // A menu group returns the children list itself, not a copy, unless onlyDisplayed copies
        // it below. A plain group always gets a new list with the primary first.
        List<ButtonInstance> items = hasMenu ? children : Lists.newArrayList(primaryButton);
        if (!hasMenu) {
            items.addAll(children);
        }

        if (onlyDisplayed) {
            // Copies the list before filtering, so removing unselected buttons never alters the
            // children.
            items = Lists.newArrayList(items);
            final Iterator<ButtonInstance> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().selected) {
                    iterator.remove();
                }
            }
        }
        return items;
    }

    /**
     * Toggle the state of that menu : all configuration are shown or occulted.
     *
     * @param buttonFactory Creates the buttons again from their keys.
     */
    final void toggle(final Function<ButtonManager.ButtonKey, ButtonInstance> buttonFactory) {
        // Only menu groups can toggle; a plain group throws before any state changes.
        if (!hasMenu) {
            throw new IllegalStateException("Cannot toggle the menu for " + key + " which is not a menu !");
        } else {
            opened = !opened;
        }
        // After the flip, every button is hidden and rebuilt so the next toLayout starts from
        // fresh instances.
        remapButtons(buttonFactory);
    }

    /**
     * Whether this menu group is opened on it's children or let the parent button displayed.
     */
    final boolean isOpened() {
        return hasMenu && opened;
    }

    final ButtonManager.ButtonKey getKey() {
        return key;
    }

    final void addChild(final ButtonInstance child) {
        child.setGroup(this);
        children.add(child);
    }

    final void refresh() {
        primaryButton.refresh();
        if (secondaryButton != null) {
            secondaryButton.refresh();
        }
        for (final ButtonInstance child : children) {
            child.refresh();
        }
    }

    public ButtonInstance replaceButton(final ButtonManager.ButtonKey previousKey, final ButtonManager.ButtonKey newKey, final Function<ButtonManager.ButtonKey, ButtonInstance> buttonFactory) {
        // Looks for the key in the primary, then the secondary, then the children, and replaces
        // only the first match. The returned button is the one left after remapButtons, not the
        // first instance the factory made. It returns null when no button has the key.
        if (primaryButton.key.equals(previousKey)) {
            primaryButton.hide();
            primaryButton = buttonFactory.apply(newKey);
            primaryButton.setGroup(this);
            remapButtons(buttonFactory);
            return primaryButton;
        } else if (secondaryButton != null && secondaryButton.key.equals(previousKey)) {
            secondaryButton.hide();
            secondaryButton = buttonFactory.apply(newKey);
            secondaryButton.setGroup(this);
            remapButtons(buttonFactory);
            return secondaryButton;
        } else {
            for (int i = 0; i < children.size(); i++) {
                final ButtonInstance child = children.get(i);
                if (child.key.equals(previousKey)) {
                    child.hide();
                    final ButtonInstance newButton = buttonFactory.apply(newKey);
                    // Removing and inserting at the same index keeps the replaced child in its
                    // position.
                    children.remove(i);
                    children.add(i, newButton);
                    newButton.setGroup(this);
                    remapButtons(buttonFactory);
                    return children.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Forces a button visible and unselected, for rows that would otherwise have nothing to show.
     */
    private static ButtonInstance open(final ButtonInstance buttonInstance) {
        buttonInstance.visible = true;
        buttonInstance.setSelected(false);
        return buttonInstance;
    }

    /**
     * Hides every button of the group and recreates them from their keys.
     */
    final void remapButtons(final Function<ButtonManager.ButtonKey, ButtonInstance> buttonFactory) {
        // Hides every button, children included, before the instances are replaced.
        updateState(false);
        if (primaryButton != null) {
            primaryButton = buttonFactory.apply(primaryButton.key);
            primaryButton.setGroup(this);
        }
        if (secondaryButton != null) {
            secondaryButton = buttonFactory.apply(secondaryButton.key);
            secondaryButton.setGroup(this);
        }

        // Builds the new children separately, then swaps the contents, keeping the same list
        // object that getItems may have returned earlier.
        final List<ButtonInstance> newChildren = Lists.newArrayListWithCapacity(children.size());
        for (final ButtonInstance oldChild : children) {
            final ButtonInstance buttonInstance = buttonFactory.apply(oldChild.key);
            buttonInstance.setGroup(this);
            newChildren.add(buttonInstance);
        }

        children.clear();
        children.addAll(newChildren);
    }

    /**
     * Hides the menu buttons, leaving the children as they are.
     */
    final void collapse() {
        updateState(true);
    }

    /**
     * With onlyMenu false, all buttons are hidden. With onlyMenu true, only a menu group hides its
     * primary and secondary, and no child is ever hidden, so collapse on a plain group hides
     * nothing.
     */
    private void updateState(final boolean onlyMenu) {
        if (!onlyMenu || hasMenu) {
            primaryButton.hide();
            if (secondaryButton != null) {
                secondaryButton.hide();
            }
        }
        if (onlyMenu) {
            return;
        }

        for (final ButtonInstance buttonInstance : children) {
            buttonInstance.hide();
        }
    }

    final TalrerelButtonLayout.ButtonRow toLayout() {
        final List<TalrerelButtonLayout.ButtonHolder> buttonsPerRow = Lists.newArrayList();
        final List<ButtonInstance> displayed = Lists.newArrayList();

        final List<ButtonInstance> rowButtons = Lists.newArrayList();
        for (final ButtonInstance buttonInstance : children) {
            if (buttonInstance.isActive()) {
                displayed.add(buttonInstance);
            }
        }

        // In a menu group with no active child, the primary is forced open. With more than one
        // active child, an opened menu shows the selected secondary followed by those children,
        // and a closed menu shows only the selected primary. Exactly one active child is shown
        // alone.
        if (hasMenu) {
            if (displayed.isEmpty()) {
                rowButtons.add(open(primaryButton));
            } else if (displayed.size() > 1) {
                if (opened) {
                    secondaryButton.setSelected(true);
                    rowButtons.add(secondaryButton);
                    rowButtons.addAll(displayed);
                } else {
                    primaryButton.setSelected(true);
                    rowButtons.add(primaryButton);
                }
            } else {
                rowButtons.addAll(displayed);
            }
        } else {
            // A plain group shows the primary if it is visible, followed by the active children.
            // If that leaves nothing, the primary is forced open.
            if (primaryButton.visible) {
                rowButtons.add(primaryButton);
            }
            rowButtons.addAll(displayed);

            if (rowButtons.isEmpty()) {
                rowButtons.add(open(primaryButton));
            }
        }

        // First button first, the others in reverse order
        if (!rowButtons.isEmpty()) {
            // The first button keeps its place and the rest follow in reverse: for example A, B,
            // C, D becomes A, D, C, B.
            buttonsPerRow.add(toLayoutButton(rowButtons.get(0)));
        }
        for (int i = rowButtons.size() - 1; i > 0; i--) {
            buttonsPerRow.add(toLayoutButton(rowButtons.get(i)));
        }

        return new TalrerelButtonLayout.ButtonRow(key, buttonsPerRow);
    }

    private static TalrerelButtonLayout.ButtonHolder toLayoutButton(final ButtonInstance buttonInstance) {
        final TalrerelButtonLayout.ButtonHolder layoutButton = new TalrerelButtonLayout.ButtonHolder(buttonInstance.secondaryView, buttonInstance.key);
        // Buttons that are not active go into the layout marked as fixed.
        if (!buttonInstance.isActive()) {
            layoutButton.fixed = true;
        }
        return layoutButton;
    }

    @Override
    public String toString() {
        return (hasMenu ? opened ? "Opened menu : " : "Closed menu : " : "") + primaryButton;
    }
}
