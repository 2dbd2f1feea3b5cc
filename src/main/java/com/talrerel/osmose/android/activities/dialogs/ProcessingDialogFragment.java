/*
 * Runs a confirm, wait and result flow inside one dialog by switching between three containers of
 * its own layout, with no AlertDialog buttons. The confirm view's positive button moves the state
 * to PROCESSING and tells the ProcessingListener to start. The owner later sets state, and for
 * results resultMessage, then calls refreshState. applyState shows the container matching the
 * state, and runs on each onStart so a restored or changed state is shown again. State and result
 * texts are saved with the instance state, and pausing while processing reports a cancellation and
 * falls back to START.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

import java.io.Serializable;

/**
 * A dialog that works mainly as a state machine, going through confirmation,
 * processing and result states.
 */
public final class ProcessingDialogFragment extends BaseDialogFragment {

    /**
     * Keys for the instance state bundle; the argument keys are plain strings in newInstance.
     */
    private static final String CURRENT_STATE_SAVING_KEY = "CURRENT_STATE_SAVING_KEY";
    private static final String RESULT_MESSAGE_SAVING_KEY = "RESULT_MESSAGE_SAVING_KEY";
    private static final String RESULT_VALUE_SAVING_KEY = "RESULT_VALUE_SAVING_KEY";

    /**
     * Notified when processing starts, when it is cancelled, and when a result is accepted.
     */
    public ProcessingListener callback;

    private TextView resultMessageView;
    private View confirmationContainer, waitingContainer, resultContainer, resultConfirmButton;

    /**
     * Public so the owner can move the dialog to RESULTS or ERROR before calling refreshState.
     */
    public ProcessingState state = ProcessingState.START;
    public String resultMessage = "";
    public String resultValue = "";

    /**
     * No positive text is stored, so BaseDialogFragment adds no dialog buttons and the layout's
     * own buttons drive the flow. The identifier is passed back to the listener on start and on
     * cancel.
     */
    public static ProcessingDialogFragment newInstance(
        final Serializable id, final String identifier, final String title,
        final String confirmMessage, final String confirmPositive, final String confirmNegative,
        final String waitingMessage, final String resultDismiss, final String resultConfirm) {
        final ProcessingDialogFragment fragment = new ProcessingDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_DIALOG_ID, id);
        args.putString(KEY_TITLE, title);
        args.putString("ConfirmationMessageKey", confirmMessage);
        args.putString("ConfirmationPositiveKey", confirmPositive);
        args.putString("ConfirmationNegativeKey", confirmNegative);
        args.putString("WaitingMessageKey", waitingMessage);
        args.putString("RESULT_CLOSE_KEY", resultDismiss);
        args.putString("RESULT_CONFIRM_KEY", resultConfirm);
        args.putString("ProcessingIdentifierKey", identifier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh dialog starts at START with empty texts; a recreated one resumes the saved state
        // and texts.
        state = savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_SAVING_KEY) ?
            (ProcessingState) savedInstanceState.getSerializable(CURRENT_STATE_SAVING_KEY) : ProcessingState.START;

        resultMessage = savedInstanceState != null && savedInstanceState.containsKey(RESULT_MESSAGE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_MESSAGE_SAVING_KEY) : "";

        resultValue = savedInstanceState != null && savedInstanceState.containsKey(RESULT_VALUE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_VALUE_SAVING_KEY) : "";
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        final View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_processing, null, false);
        final Bundle args = getArguments();

        confirmationContainer = content.findViewById(R.id.dialog_processing_confirmation_container);
        final TextView confirmMessage = content.findViewById(R.id.dialog_processing_confirm_message);
        confirmMessage.setText(args.getString("ConfirmationMessageKey", null));
        final TextView confirmNegative = content.findViewById(R.id.dialog_processing_confirm_negative);
        confirmNegative.setText(args.getString("ConfirmationNegativeKey", null));
        // The confirm negative button closes the dialog without telling the listener.
        confirmNegative.setOnClickListener(v -> dismiss());
        final TextView confirmPositive = content.findViewById(R.id.dialog_processing_confirm_positive);
        confirmPositive.setText(args.getString("ConfirmationPositiveKey", null));
        // With no callback the confirm just closes; otherwise the state is set to PROCESSING
        // before the listener is called, and the views are switched afterwards.
        confirmPositive.setOnClickListener(v -> {
            if (callback != null) {
                state = ProcessingState.PROCESSING;
                callback.onProcessingStarted(getDialogKey(), getArguments().getString("ProcessingIdentifierKey"));
                applyState();
            } else {
                dismiss();
            }
        });

        waitingContainer = content.findViewById(R.id.dialog_processing_waiting_container);
        final TextView waitingMessage = content.findViewById(R.id.dialog_processing_waiting_message);
        waitingMessage.setText(args.getString("WaitingMessageKey", null));

        resultContainer = content.findViewById(R.id.dialog_processing_result_container);
        resultConfirmButton = content.findViewById(R.id.dialog_processing_result_button_confirm);
        resultMessageView = content.findViewById(R.id.dialog_processing_result_message);
        final TextView resultConfirm = ((TextView) resultConfirmButton);
        resultConfirm.setText(args.getString("RESULT_CONFIRM_KEY", null));
        // Accepting a result tells the listener unless the state is ERROR, where it only closes;
        // applyState also hides this button in the error state.
        resultConfirm.setOnClickListener(v -> {
            if (state != ProcessingState.ERROR) {
                callback.onResultDismissed(getDialogKey());
            }
            dismiss();
        });
        final TextView resultDismiss = content.findViewById(R.id.dialog_processing_result_button_dismiss);
        resultDismiss.setText(args.getString("RESULT_CLOSE_KEY", null));
        // The result dismiss button closes without notifying the listener.
        resultDismiss.setOnClickListener(v -> dismiss());

        builder.setView(content);
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        callback = null;
    }

    private void applyState() {
        switch (state) {
            // Any unlisted state is shown like START.
            default:
            case START: {
                // Cancelable at the start, so back or outside taps can close it.
                setCancelable(true);

                final ViewUtils.AnimationBuilder confirmationIn = ViewUtils.AnimationBuilder
                    .create(confirmationContainer, ViewUtils.AnimationType.ALPHA_IN);
                // Zero durations make the reset immediate, with no fade from the previous state.
                confirmationIn.duration = 0L;
                confirmationIn.start();
                final ViewUtils.AnimationBuilder waitingOut = ViewUtils.AnimationBuilder
                    .create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
                waitingOut.goneWhenDone = true;
                waitingOut.duration = 0L;
                waitingOut.start();
                final ViewUtils.AnimationBuilder resultOut = ViewUtils.AnimationBuilder
                    .create(resultContainer, ViewUtils.AnimationType.ALPHA_OUT);
                resultOut.goneWhenDone = true;
                resultOut.duration = 0L;
                resultOut.start();
                break;
            }

            case PROCESSING: {
                // Not cancelable while processing, so back and outside taps cannot close it while
                // work runs.
                setCancelable(false);

                final ViewUtils.AnimationBuilder confirmationOut = ViewUtils.AnimationBuilder
                    .create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
                confirmationOut.goneWhenDone = true;
                confirmationOut.start();
                // Fades in the waiting container with the builder's default settings, while the
                // other two fade out and end up gone.
                ViewUtils.AnimationBuilder
                    .create(waitingContainer, ViewUtils.AnimationType.ALPHA_IN).start();
                final ViewUtils.AnimationBuilder resultOut = ViewUtils.AnimationBuilder
                    .create(resultContainer, ViewUtils.AnimationType.ALPHA_OUT);
                resultOut.goneWhenDone = true;
                resultOut.start();
                break;
            }

            case RESULTS: {
                setCancelable(true);

                resultMessageView.setText(resultMessage);
                // Results use the primary text color and show the confirm button; ERROR below uses
                // red_400 and hides it, leaving only the dismiss button.
                resultMessageView.setTextColor(ResourceUtils.getColorCompat(getContext(), R.color.primaryTextColor));
                final ViewUtils.AnimationBuilder confirmationOut = ViewUtils.AnimationBuilder
                    .create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
                confirmationOut.goneWhenDone = true;
                confirmationOut.start();
                final ViewUtils.AnimationBuilder waitingOut = ViewUtils.AnimationBuilder
                    .create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
                waitingOut.goneWhenDone = true;
                waitingOut.start();
                resultConfirmButton.setVisibility(View.VISIBLE);
                ViewUtils.AnimationBuilder
                    .create(resultContainer, ViewUtils.AnimationType.ALPHA_IN).start();
                break;
            }

            case ERROR: {
                setCancelable(true);

                resultMessageView.setText(resultMessage);
                resultMessageView.setTextColor(ResourceUtils.getColorCompat(getContext(), R.color.red_400));
                final ViewUtils.AnimationBuilder confirmationOut = ViewUtils.AnimationBuilder
                    .create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
                confirmationOut.goneWhenDone = true;
                confirmationOut.start();
                final ViewUtils.AnimationBuilder waitingOut = ViewUtils.AnimationBuilder
                    .create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
                waitingOut.goneWhenDone = true;
                waitingOut.start();
                resultConfirmButton.setVisibility(View.GONE);
                ViewUtils.AnimationBuilder
                    .create(resultContainer, ViewUtils.AnimationType.ALPHA_IN).start();
                break;
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Reapplies the current state each time the dialog starts, which covers a state restored
        // in onCreate and a state changed while stopped.
        applyState();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing while PROCESSING cancels the work through the listener and resets to START, so
        // returning shows the confirmation again instead of a wait.
        if (state == ProcessingState.PROCESSING) {
            callback.onProcessingCancelled(getDialogKey(), getArguments().getString("ProcessingIdentifierKey"));
            state = ProcessingState.START;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same step and texts after recreation.
        outState.putSerializable(CURRENT_STATE_SAVING_KEY, state);
        outState.putString(RESULT_MESSAGE_SAVING_KEY, resultMessage);
        outState.putString(RESULT_VALUE_SAVING_KEY, resultValue);
    }

    /**
     * Called by the owner after it changes state or resultMessage, to switch the views to match.
     */
    public final void refreshState() {
        applyState();
    }

    /**
     * START shows the confirmation and PROCESSING the waiting view; RESULTS and ERROR both show
     * the result container, with and without the confirm button.
     */
    public enum ProcessingState {
        ERROR,
        PROCESSING,
        RESULTS,
        START
    }

    /**
     * Implemented by the owner; id is the dialog key and identifier is the string given to
     * newInstance.
     */
    public interface ProcessingListener {

        void onProcessingStarted(final Object id, final String identifier);

        void onResultDismissed(final Object id);

        void onProcessingCancelled(final Object id, final String identifier);
    }
}
