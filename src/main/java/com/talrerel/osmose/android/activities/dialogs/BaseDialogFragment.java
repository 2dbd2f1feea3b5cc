/*
 * Builds an AlertDialog from a fragment's arguments and routes its button clicks through one click
 * listener. Subclasses fill the arguments in their factory methods, and onCreate copies them into
 * fields. onCreateDialog then builds the dialog, letting subclasses add views through
 * configureBuilder and veto the positive button through canConfirm. Buttons get their real
 * handlers only once the dialog is shown, so each handler decides itself when to dismiss.
 * Subscriptions kept in asyncTasks are disposed on stop.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

/**
 * Base dialog fragment building an alert dialog from its arguments.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected static final String KEY_DIALOG_ID = "DialogKey";
    protected static final String KEY_DESTRUCTIVE_MODE = "DestructiveModeKey";
    protected static final String KEY_CANCEL_BUTTON = "CancelButtonKey";
    protected static final String KEY_TITLE = "TitleKey";
    protected static final String KEY_MESSAGE = "MessageKey";
    protected static final String KEY_POSITIVE_TEXT = "PositiveTextKey";
    protected static final String KEY_NEGATIVE_TEXT = "NegativeTextKey";
    protected static final String KEY_NEUTRAL_TEXT = "NeutralTextKey";

    private String title, message, positiveText, negativeText, neutralText;
    private boolean destructiveMode;
    /**
     * Listeners.
     */
    public DialogInterface.OnClickListener clickListener;
    /**
     * Both listeners are optional: each use below checks them for null first.
     */
    public DialogInterface.OnCancelListener cancelListener;

    /**
     * Permit the cancel button (aka. the negative one).
     */
    private boolean cancelButtonEnabled = true;

    /**
     * Keyed subscriptions held by the dialog; onStop disposes all of them, so work registered here
     * ends when the dialog stops.
     */
    protected final KeyedSubscriptions asyncTasks = new KeyedSubscriptions();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every option keeps its default: no title, message or buttons, with
        // only the negative text set to the platform cancel string.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            destructiveMode = arguments.getBoolean(KEY_DESTRUCTIVE_MODE, false);
            cancelButtonEnabled = arguments.getBoolean(KEY_CANCEL_BUTTON, true);
            title = arguments.getString(KEY_TITLE, null);
            message = arguments.getString(KEY_MESSAGE, null);

            positiveText = arguments.getString(KEY_POSITIVE_TEXT, null);
            // A missing negative text falls back to the platform's cancel label.
            negativeText = arguments.getString(KEY_NEGATIVE_TEXT, getString(android.R.string.cancel));
            neutralText = arguments.getString(KEY_NEUTRAL_TEXT, null);
        } else {
            negativeText = getString(android.R.string.cancel);
        }
    }

    /**
     * Override this method to get the builder and add custom inputs (like text fields).
     */
    protected void configureBuilder(final AlertDialog.Builder builder) {

    }

    /**
     * Subclasses return true to make the back key dismiss the dialog through the key listener set
     * in onCreateDialog.
     */
    protected boolean shouldCancelOnBack() {
        return false;
    }

    /**
     * Called on each positive click; returning false keeps the dialog open and skips the click
     * listener. Subclasses use it to validate input.
     */
    protected boolean canConfirm() {
        return true;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder;
        if (destructiveMode) {
            builder = new AlertDialog.Builder(getActivity(), R.style.TalrerelDestructiveDialog);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(title);
        builder.setMessage(message);
        // All buttons hang on the positive text: when it is null, no button is added, not even the
        // negative or neutral one.
        if (positiveText != null) {
            // Listeners are null here; the show listener below replaces each button's click
            // handler, which bypasses AlertDialog's automatic dismiss so the dialog closes only
            // when dismiss is called.
            builder.setPositiveButton(positiveText, null);
            if (cancelButtonEnabled) {
                builder.setNegativeButton(negativeText, null);
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, null);
            }
        }

        // Runs after the buttons are set, so subclasses can add a content view or override them.
        configureBuilder(builder);

        if (shouldCancelOnBack()) {
            builder.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back dismisses without going through onCancel, so cancelListener is not
                    // called for this key.
                    dismiss();
                    return true;
                }
                return false;
            });
        }

        final AlertDialog dialog = builder.create();
        // The window starts not focusable and copies the activity's system UI visibility, so
        // showing it keeps the activity's system bar state; focusability is restored in the show
        // listener.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.setOnShowListener(d -> {
            final Window w = getDialog() == null ? null : getDialog().getWindow();

            if (w != null) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                // isAttachedToWindow exists from KitKat; older versions check for a parent
                // instead. The layout is only updated once the decor view is attached, so the
                // cleared flag takes effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? w.getDecorView().isAttachedToWindow() : w.getDecorView().getParent() != null) {
                    wm.updateViewLayout(w.getDecorView(), w.getAttributes());
                }
            }

            final Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (confirm != null) {
                confirm.setOnClickListener(ignored -> {
                    // canConfirm runs first, so a rejected confirm neither notifies the listener
                    // nor dismisses.
                    if (canConfirm()) {
                        if (clickListener != null) {
                            clickListener.onClick(d, AlertDialog.BUTTON_POSITIVE);
                        }
                        dismiss();
                    }
                });
            }

            // The neutral and negative buttons exist only when added above; getButton gives null
            // otherwise, and when present they always notify and dismiss.
            final Button halfConfirm = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (halfConfirm != null) {
                halfConfirm.setOnClickListener(ignored -> {
                    if (clickListener != null) {
                        clickListener.onClick(d, AlertDialog.BUTTON_NEUTRAL);
                    }
                    dismiss();
                });
            }

            final Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) {
                cancel.setOnClickListener(ignored -> {
                    if (clickListener != null) {
                        clickListener.onClick(d, AlertDialog.BUTTON_NEGATIVE);
                    }
                    dismiss();
                });
            }
        });

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        asyncTasks.disposeAll();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwards the cancel to the optional listener after DialogFragment's own handling.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public final Object getDialogKey() {
        // Returns the value the factory stored; dialogs created without an id get null.
        return getArguments().getSerializable(KEY_DIALOG_ID);
    }

    /**
     * Clear all listeners.
     */
    public void clearListeners() {
        cancelListener = null;
        clickListener = null;
    }

    /**
     * Permits the cancel (negative) button or not; kept in the arguments when set before the
     * dialog is created.
     */
    public final void setCancelButtonEnabled(final boolean enabled) {
        // Also writes the value into the arguments, because onCreate reloads cancelButtonEnabled
        // from them and would otherwise restore the default of true.
        cancelButtonEnabled = enabled;
        if (getArguments() != null) {
            getArguments().putBoolean(KEY_CANCEL_BUTTON, enabled);
        }
    }

    /**
     * Set the listener notified of button clicks.
     */
    public final void setClickListener(final DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
