/*
 * Shows a message while work runs, optionally with a cancel control. The factory methods store the
 * title, message and cancelable flag in the arguments. onCreate copies the message and flag into
 * fields, and configureBuilder picks the layout from the flag and wires the cancel control to stop
 * processing.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.listener.ActionListener;

/** Generic waiting dialog. */
public final class WaitingDialog extends BaseDialogFragment {

  private String waitingMessage;
  private boolean cancelable;

  /** Instantiates a new dialog with the specified title and loading message. */
  public static WaitingDialog newInstance(final String title, final String message) {
    return createInstance(title, message, false);
  }

  /** Instantiates a cancelable dialog with the specified title and loading message. */
  public static WaitingDialog newCancelableInstance(final String title, final String message) {
    return createInstance(title, message, true);
  }

  private static WaitingDialog createInstance(
      final String title, final String message, final boolean cancelable) {
    final WaitingDialog dialog = new WaitingDialog();
    final Bundle args = new Bundle();
    args.putString("TitleKey", title);
    args.putString("WaitingMessageKey", message);
    args.putBoolean("WaitingCancelableKey", cancelable);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // With no arguments, both fields keep their defaults: a null message and not cancelable.
    if (args != null) {
      waitingMessage = args.getString("WaitingMessageKey", null);
      cancelable = args.getBoolean("WaitingCancelableKey", false);
    }
    // The base dialog's cancel button follows the same flag as the in-layout control.
    setCancelButtonEnabled(cancelable);
  }

  @Override
  protected void configureBuilder(final AlertDialog.Builder builder) {
    // Inflate the view
    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View root =
        inflater.inflate(
            cancelable ? R.layout.dialog_waiting_cancelable : R.layout.dialog_waiting, null, false);
    final TextView message = root.findViewById(R.id.dialog_waiting_message);
    message.setText(waitingMessage);
    if (cancelable) {
      final View cancel = root.findViewById(R.id.dialog_waiting_cancel_button);
      // The control only dispatches PROCESSING_STOPPED to the price service; this class does not
      // dismiss the dialog itself.
      cancel.setOnClickListener(
          view ->
              ConfiguratorController.getPriceService()
                  .dispatch(ActionListener.Action.PROCESSING_STOPPED));
    }
    builder.setView(root);
  }
}
