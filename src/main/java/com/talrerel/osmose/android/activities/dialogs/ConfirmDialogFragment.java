/*
 * Creates confirmation dialogs on top of BaseDialogFragment. These are a plain or destructive
 * confirm and cancel pair, optionally with a custom negative text, or a destructive dialog with an
 * extra neutral choice.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * A dialog fragment that serve a simple confirm or cancel purpose.
 */
public final class ConfirmDialogFragment extends BaseDialogFragment {

    public static ConfirmDialogFragment newInstance(
        final boolean destructive, final String title,
        final String message, final String positive
    ) {
        // A null negative text is not stored, so the base falls back to the platform cancel label.
        return newInstanceWithNegative(destructive, title, message, positive, null);
    }

    public static ConfirmDialogFragment newInstanceWithNegative(
        final boolean destructive, final String title,
        final String message, final String positive,
        final String negative
    ) {
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_DESTRUCTIVE_MODE, destructive);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positive);
        if (negative != null) {
            args.putString(KEY_NEGATIVE_TEXT, negative);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always destructive, and the cancel button stays enabled by default, so a non-null positive
     * text gives three buttons: positive, neutral with halfPositive, and cancel.
     */
    public static ConfirmDialogFragment newDestructiveInstance(
        final String title,
        final String message, final String positive,
        final String halfPositive
    ) {
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_DESTRUCTIVE_MODE, true);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positive);
        args.putString(KEY_NEUTRAL_TEXT, halfPositive);
        fragment.setArguments(args);
        return fragment;
    }
}
