/*
 * Asks for an email address, marking the field while the text is not a valid address and handing a
 * valid one to a TextSubmitter on confirm. configureBuilder inflates the field when the dialog is
 * built, which happens before canConfirm can read it. The positive click closes the dialog only
 * after canConfirm has submitted the text.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.presentation.form.TextSubmitter;
import com.talrerel.osmose.android.sealy.R;

import java.io.Serializable;

/**
 * An email input dialog.
 */
public final class EmailDialogFragment extends BaseDialogFragment {

    /**
     * Receives the dialog key and the entered text when a valid address is confirmed.
     */
    public TextSubmitter listener;

    private EditText emailInput;

    public static EmailDialogFragment newInstance(final Serializable id, final String title, final String message, final String positive) {
        final EmailDialogFragment fragment = new EmailDialogFragment();
        final Bundle args = new Bundle();
        // The id comes back through getDialogKey so the submitter can tell which dialog answered.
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
        final View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_email, null, false);
        emailInput = content.findViewById(R.id.fragment_email_dialog_input);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Revalidates after every edit, so the error appears and clears as the user types.
                if (isValidEmail(s)) {
                    emailInput.setError(null);
                } else {
                    emailInput.setError(getString(R.string.bad_email));
                }
            }
        });
        builder.setView(content);
    }

    @Override
    protected final boolean canConfirm() {
        // A valid address is submitted here, before the base class notifies clickListener and
        // dismisses; an invalid one shows the error and keeps the dialog open.
        if (isValidEmail(emailInput.getText())) {
            emailInput.setError(null);
            listener.submitText(getDialogKey(), emailInput.getText().toString());
            return true;
        } else {
            emailInput.setError(getString(R.string.bad_email));
            return false;
        }
    }

    private static boolean isValidEmail(final CharSequence value) {
        // Null or empty text fails before the pattern runs; otherwise the whole text must match
        // the platform email pattern, not just part of it.
        return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        // Clears the submitter too, in addition to the base listeners.
        listener = null;
    }
}
