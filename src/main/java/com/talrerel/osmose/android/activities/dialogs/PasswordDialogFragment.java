/*
 * Asks for a password and lets an InputValidator decide whether it is accepted. The field is
 * inflated in configureBuilder. On confirm, canConfirm asks the validator, and only an accepted
 * value reports the dialog key back and lets the dialog close.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.presentation.form.InputValidator;
import com.talrerel.osmose.android.sealy.R;

import java.io.Serializable;

/**
 * A dialog that asks for a password.
 */
public final class PasswordDialogFragment extends BaseDialogFragment {

    public InputValidator listener;

    private EditText passwordInput;

    public static PasswordDialogFragment newInstance(final String title, final String message, final String positive, final Serializable id) {
        final PasswordDialogFragment fragment = new PasswordDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_DIALOG_ID, id);
        args.putBoolean(KEY_DESTRUCTIVE_MODE, false);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        final View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password, null, false);
        passwordInput = content.findViewById(R.id.fragment_password_dialog_input);
        builder.setView(content);
    }

    @Override
    protected final boolean canConfirm() {
        // With no validator set, the password is always rejected and the error shown.
        if (listener != null && listener.isValid(passwordInput.getText())) {
            passwordInput.setError(null);
            // Only the dialog key is passed on; the validator already saw the text in isValid.
            listener.setValue(getDialogKey());
            return true;
        } else {
            passwordInput.setError(getString(R.string.bad_password));
            return false;
        }
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        // The validator is cleared as well, so later confirms are rejected until a new one is set.
        listener = null;
    }
}
