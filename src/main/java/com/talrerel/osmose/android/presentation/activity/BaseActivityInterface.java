package com.talrerel.osmose.android.presentation.activity;

import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.analytics.Scene3dView;

/** Defines the state-modification contract for {@link BaseActivity}'s. */
public interface BaseActivityInterface extends ReportListener {

    /**
     * Navigate to the controller of the given type.
     *
     * @param for_ The target {@link ActivityType.ControllerType} to navigate to.
     * @return The controller navigated to.
     */
    ActivityType navigateTo(ActivityType.ControllerType for_);

    /**
     * Open the given destinations.
     *
     * @param destinations The destinations to open.
     */
    void openDestinations(Scene3dView.Destination... destinations);

    /**
     * Add a navigation item.
     *
     * @param item The item to add.
     */
    void addNavigationItem(BaseActivity.NavigationMode item);

    /**
     * Removes a navigation item.
     *
     * @param item The item to remove.
     */
    void removeNavigationItem(BaseActivity.NavigationMode item);

    /**
     * Set the subtitle text for the action bar.
     *
     * @param subtitle The subtitle to set.
     */
    void setSubtitle(CharSequence subtitle);

    /**
     * Display a crouton message.
     *
     * @param config The crouton to display.
     */
    void showCrouton(CroutonBuilder.Config config);

    /**
     * Sets whether it is visible or not.
     *
     * @param visibility Whether it is visible.
     */
    void setVisible(boolean visibility);

    /**
     * Sets whether it is enabled or not.
     *
     * @param enabled Whether it is enabled.
     */
    void setEnabled(boolean enabled);

    /**
     * Sets whether it is selected or not.
     *
     * @param selected Whether it is selected.
     */
    void setSelected(boolean selected);

    /**
     * Check for the given value.
     *
     * @param type The value to look for.
     * @return Whether the value exists.
     */
    boolean hasValue(Object type);

    /**
     * Set a value in the host activity.
     *
     * @param value A value to be set.
     */
    void setValue(Object value);

    /**
     * Remove a value from the host activity.
     *
     * @param value A value to be removed.
     */
    void removeValue(Object value);

    /**
     * Sets the title.
     *
     * @param title The localized title.
     */
    void setTitle(CharSequence title);

    /**
     * Adds a menu entry.
     *
     * @param menuId The menu entry to add, inside R.menu.*.
     */
    void addMenuItem(int menuId);

    /**
     * Gets the layout identifier of the concerned {@link BaseActivityInterface}.
     *
     * @return The layout's id inside R.layout.*.
     */
    int getLayoutId();

    /**
     * Gets the root view of the layout.
     *
     * @return The parent-view of the layout.
     */
    View getRootView();

    /**
     * Gets the menu identifier of the concerned {@link BaseActivityInterface}.
     *
     * @return The menu's id inside R.menu.*.
     */
    int getMenuId();

    /**
     * Gets the container of the content.
     *
     * @return The container view group.
     */
    ViewGroup getContainer();

    /**
     * Gets the controller of the given type hosted by the activity.
     *
     * @param type The controller type.
     * @return The controller, or null when the activity does not host it.
     */
    ActivityType getController(ActivityType.ControllerType type);

    /** Gives the priority of the next registered listener. */
    int getListenerPriority();

    void addListener(PrioritizedListener listener);

    void removeListener(PrioritizedListener listener);

    void setNavigationMode(BaseActivity.NavigationMode item);

    void setDrawerNavigationMode(BaseActivity.NavigationMode item);

    void setDrawerTitle(CharSequence title);

    /** Asks the listeners to show the showcase of the given id; true when one showed it. */
    boolean requestShowcase(Object id);

    /** Container laid over the content (videos, croutons). */
    ViewGroup getOverlayContainer();

    /** The view that opens the drawer, which the drawer's showcase points at. */
    View drawerView();

    /** Height of the header (toolbar) above the content. */
    int getHeaderHeight();

    /** Tells whether the screen's content is empty. */
    void setEmptyState(boolean empty);
}
