/*
 * Builds an alert with a title, a message and a single acknowledge button.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * A dialog fragment to show an error with only one acknowledgement button.
 */
public final class AlertDialogFragment extends BaseDialogFragment {

    /**
     * Stores the texts in the arguments read by BaseDialogFragment; turning the cancel button off
     * leaves only the positive button, and a null positive text shows no button at all.
     */
    public static AlertDialogFragment newInstance(final String title, final String message, final String positive) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positive);
        args.putBoolean(KEY_CANCEL_BUTTON, false);
        fragment.setArguments(args);
        return fragment;
    }
}
