/*
 * Contract for settings presenters: they expose FormItems, report slider, section and item changes
 * to one SettingsListener, and run in one of two int display modes.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.forms.items.FormItem;

import java.util.List;

/** Contract for settings sub-presenters. */
public interface SettingsContract extends ActivityType {

    void setListener(SettingsListener settingsListener);

    /** Types of settings 'sections'. */
    enum SettingsSection {
        ECOLIX_ACCOUNT
    }

    /** Possible modes for current settings screen. */
    final class SettingsModeType {
        public final static int IN_ACTIVITY = 1;
        public final static int EMBEDDED = 2;
        /**
         * getValues returns a clone, so callers cannot alter this shared array.
         */
        private static final int[] VALUES = new int[]{IN_ACTIVITY, EMBEDDED};

        public static int[] getValues() {
            return VALUES.clone();
        }

        protected SettingsModeType() {
        }

    }

    /** Listener for events from settings presenter. */
    interface SettingsListener {
        void onSliderChanged(FormItem formItem);

        /**
         * Receives both the previously selected and the newly selected item.
         */
        void onSectionSelected(FormItem oldPosition, FormItem newPosition);

        void onItemsChanged();
    }

    List<FormItem> getItems();

    void onPairSelected(SettingsSection section);

    void loadContent();
    void resetState();

    /**
     * Compare the result with SettingsModeType's int constants.
     */
    int getDisplayMode();
}
