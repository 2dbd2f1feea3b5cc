/*
 * Defines the lifecycle contract for controllers hosted by a BaseActivity, plus the enums that
 * identify them. A ControllerType names one placement of a controller and maps it to a
 * FocusRequest key and a drawer flag, so several placements can share one key. The lifecycle
 * methods follow Android's create, start, resume, pause, stop and destroy stages. attach and
 * detach bind the controller to its host, and the Bundle methods carry state across recreation.
 * Hooks with defaults do nothing unless overridden.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.BaseActivity;

public interface ActivityType {

    /**
     * Feature keys: each ControllerType returns one through key(), and several types can share the
     * same key.
     */
    enum FocusRequest {
        BARCODES,
        BOOKMARKS,
        CART,
        CATALOG,
        CHOOSER_ACCESSORIES,
        CHOOSER_SHADES,
        CHOOSER_THEMES,
        DATASHEET,
        MULTI_CATALOG,
        RECAP,
        HOME,
        PROJECTS,
        SENDER,
        SETTINGS,
        VISUALIZATION
    }

    /**
     * Example: CATALOG_SEARCH_IN_DRAWER yields key() CATALOG and isInDrawer() true, while
     * CATALOG_IN_ACTIVITY yields CATALOG and false.
     */
    enum ControllerType {
        BARCODES(FocusRequest.BARCODES, false),

        BOOKMARKS_IN_ACTIVITY(FocusRequest.BOOKMARKS, false),
        BOOKMARKS_IN_DRAWER(FocusRequest.BOOKMARKS, true),
        /**
         * Keyed to CATALOG rather than BOOKMARKS, so code grouping by key() treats it as a catalog
         * placement.
         */
        BOOKMARKS_IN_VISUALIZATION(FocusRequest.CATALOG, false),

        CART_IN_ACTIVITY(FocusRequest.CART, false),

        CATALOG_IN_ACTIVITY(FocusRequest.CATALOG, false),
        CATALOG_IN_DRAWER(FocusRequest.CATALOG, true),
        CATALOG_SEARCH_IN_DRAWER(FocusRequest.CATALOG, true),
        CATALOG_IN_HOME_PRIMARY(FocusRequest.CATALOG, false),
        CATALOG_IN_HOME_SECONDARY(FocusRequest.CATALOG, false),
        CATALOG_IN_VISUALIZATION(FocusRequest.CATALOG, false),
        CATALOG_DATASHEET_IN_VISUALIZATION(FocusRequest.CATALOG, false),
        CATALOG_REPLACEMENT_IN_VISUALIZATION(FocusRequest.CATALOG, false),

        CHOOSER_ACCESSORIES(FocusRequest.CHOOSER_ACCESSORIES, false),
        /**
         * Also keyed to CATALOG despite its name.
         */
        COLLECTION_IN_VISUALIZATION(FocusRequest.CATALOG, false),

        CHOOSER_SHADES(FocusRequest.CHOOSER_SHADES, false),

        DATASHEET_IN_ACTIVITY(FocusRequest.DATASHEET, false),
        DATASHEET_IN_DRAWER(FocusRequest.DATASHEET, true),
        DATASHEET_SEARCH_IN_DRAWER(FocusRequest.DATASHEET, true),
        DATASHEET_IN_VISUALIZATION(FocusRequest.DATASHEET, false),
        DATASHEET_REPLACEMENT_IN_VISUALIZATION(FocusRequest.DATASHEET, false),

        CHOOSER_THEMES(FocusRequest.CHOOSER_THEMES, false),
        MULTI_CATALOG_IN_VISUALIZATION(FocusRequest.MULTI_CATALOG, false),

        RECAP_CART(FocusRequest.RECAP, false),
        RECAP_ONLY(FocusRequest.RECAP, false),
        RECAP_PROJECT(FocusRequest.RECAP, false),
        RECAP_SEND(FocusRequest.RECAP, false),

        HOME(FocusRequest.HOME, false),

        PROJECTS_IN_ACTIVITY(FocusRequest.PROJECTS, false),
        PROJECTS_IN_DRAWER(FocusRequest.PROJECTS, true),

        SENDER_IN_ACTIVITY(FocusRequest.SENDER, false),
        SETTINGS_IN_ACTIVITY(FocusRequest.SETTINGS, false),
        SETTINGS_IN_VISUALIZATION(FocusRequest.SETTINGS, false),
        VISUALIZATION(FocusRequest.VISUALIZATION, false);

        private final FocusRequest controllerKey;
        /**
         * True only for the six drawer constants: BOOKMARKS, CATALOG, CATALOG_SEARCH, DATASHEET,
         * DATASHEET_SEARCH and PROJECTS in the drawer.
         */
        private final boolean isInDrawer;

        ControllerType(final FocusRequest controllerKey, final boolean isInDrawer) {
            this.controllerKey = controllerKey;
            this.isInDrawer = isInDrawer;
        }

        public final FocusRequest key() { return controllerKey; }

        public final boolean isInDrawer() { return isInDrawer; }
    }


    /**
     * Default is a no-op, so controllers with no creation work need not override it.
     */
    default void onCreate(Bundle savedInstanceState) {}

    /**
     * Attach this controller to a host {@link BaseActivity}.
     */
    void attach(BaseActivity inHost);

    void onStart();

    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle outState);

    default void init() {}

    void onResume();

    void onPause();

    /**
     * Empty default, like onCreate and init.
     */
    default void onStop() {}

    /** Binds the controller's listeners to its dialogs that survived a recreation. */
    default void bindDialogListeners() {}

    /** Unbinds the controller's listeners from its dialogs. */
    default void unbindDialogs() {}

    void onDestroy();

    /**
     * Detach this controller from its host {@link BaseActivity}.
     */
    void detach();

    boolean isReady();

    /**
     * Asks for this {@link ActivityType} to handle onBackPressed (up) gesture
     *
     * @return True if the gesture has been handled
     */
    default boolean onBackPressed() { return false; }
}
