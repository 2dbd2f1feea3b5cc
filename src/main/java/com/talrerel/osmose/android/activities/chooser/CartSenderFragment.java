/*
 * Runs cart recaps through a step sequence kept per send mode. setRecaps starts the CART flow and
 * send starts the DIRECT_SEND flow; each takes the first Step from that mode's CartProcessManager
 * and hands it to runProcessStep. That method shows the matching dialog or acts directly (mail
 * intent, web form, result URL, end action). The dialog callbacks setValue, submitText, submitForm
 * and onResultDismissed ask the same manager for nextStep and loop back into runProcessStep.
 * Managers and per-mode listeners exist only after open, and their fields round-trip through the
 * Bundle. After a CART mail, a confirm dialog offers to empty the cart.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.SettingsActivity;
import com.talrerel.osmose.android.activities.WebViewFormActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.AlertDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.EmailDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ProcessingDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.StoreFormDialog;
import com.talrerel.osmose.android.api.ApiRequests;
import com.talrerel.osmose.android.cart.process.CartProcessManager;
import com.talrerel.osmose.android.cart.process.CartProcessManager.Step;
import com.talrerel.osmose.android.presentation.form.FormSubmitter;
import com.talrerel.osmose.android.presentation.form.InputValidator;
import com.talrerel.osmose.android.presentation.form.TextSubmitter;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.presentation.partchooser.SettingsContract;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.DisplayTexts;
import com.talrerel.osmose.android.util.TalrerelFileProvider;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.SendLabels;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.core.analytics.AnalyticsService;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.ExportResult;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.PartGrouping;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.ProductNameMode;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.RecapOptions;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.UserInfoPosition;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.database2.DataCaches;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CartSenderFragment extends BaseFragment
    implements ProcessingDialogFragment.ProcessingListener,
        RecapSender,
        TextSubmitter,
        InputValidator,
        FormSubmitter {
  /**
   * Keyed by ConnectorStep. replaceSubscription drops any earlier work under the same key, and
   * onDestroy disposes all of it.
   */
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();
  /**
   * One manager per SendMode, filled on the first open. Before that, getPendingState returns null
   * and any flow start throws.
   */
  private final Map<SendMode, CartProcessManager> pendingStates =
      Maps.newHashMapWithExpectedSize(SendMode.values().length);
  /**
   * The last list passed to setRecaps or send. The connector export, the web form and the mail
   * recap all read it.
   */
  private List<ProjectRecapView> projects;
  private final DialogInterface.OnClickListener emptyCartClickListener =
      (dialog, which) -> {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            subscriptions.replaceSubscription(
                ConnectorStep.REMOVE,
                DataCaches.getCartStorage()
                    .clearCart()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        () ->
                            activity.openDestinations(Scene3dView.Destination.CART),
                        ErrorReport::silent));
            // Flags are cleared right away, not when clearing finishes, so a recreation meanwhile
            // does not prompt again.
            clearPendingFlags();
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            clearPendingFlags();
            break;
          default:
            Log.i("TalrerelCartFragment", "Empty dialog button not handled.");
            break;
        }
      };
  private final Map<SendMode, DialogInterface.OnClickListener>
      clickListeners = Maps.newHashMap();
  private final Map<SendMode, DialogInterface.OnCancelListener>
      cancelListeners = Maps.newHashMap();
  /**
   * Cancelling the prompt keeps the cart and only clears the flags.
   */
  private final DialogInterface.OnCancelListener cancelListener =
      dialog -> {
        clearPendingFlags();
      };

  private CartProcessManager getPendingState(final SendMode sendMode) {
    return pendingStates.get(sendMode);
  }
  public CartSenderFragment(ControllerType fragmentHost) {
    super(fragmentHost);
  }
  @Override
  public final void open(final OpeningMode openingMode) {
    this.openingMode = openingMode;
    // Only the first open builds managers and listeners. Later opens keep existing state, such as
    // steps restored from a bundle.
    if (pendingStates.isEmpty()) {
      for (final SendMode sendMode : SendMode.values()) {
        pendingStates.put(sendMode, new CartProcessManager(fragmentHost));
        clickListeners.put(
            sendMode,
            (dialog, which) -> {
              // Only the negative button resets the mode. Other buttons leave its manager
              // untouched.
              if (which != DialogInterface.BUTTON_NEGATIVE) {
                return;
              }
              resetState(sendMode);
            });
        cancelListeners.put(
            sendMode,
            dialog -> {
              resetState(sendMode);
            });
      }
    }
    markReady();
  }
  @Override
  public final void restoreState(final Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);
    if (savedInstanceState != null) {
      for (final CartProcessManager state : pendingStates.values()) {
        if (savedInstanceState != null) {
          state.resultUrl =
              savedInstanceState.getString(state.emailKey, null);
          state.formResult =
              (SenderFormResult)
                  savedInstanceState.getSerializable(state.formResultKey);
          state.quoteReference =
              savedInstanceState.getString(state.quoteIdentifiedKey, null);
          state.stepIndex = savedInstanceState.getInt(state.stepKey, 0);
          state.formSubmitted =
              savedInstanceState.getBoolean(state.cartEmptyingKey, false);
        }
      }
    }
  }

  /**
   * True when any mode's formSubmitted is set. sendMail sets it only for modes with
   * emptyCartOptionOnMailReturn, which in practice means CART.
   */
  private boolean hasPendingState() {
    for (final CartProcessManager state : pendingStates.values()) {
      if (state.formSubmitted) {
        return true;
      }
    }
    return false;
  }
  /**
   * Clears every mode, not just the one that finished.
   */
  private void clearPendingFlags() {
    for (final CartProcessManager state : pendingStates.values()) {
      state.formSubmitted = false;
    }
  }
  @Override
  public final void onStart() {
    super.onStart();
    // Dialogs recreated by the fragment manager are looked up by tag so this instance's listeners
    // can be put back on them.
    BaseDialogFragment dialog =
        (ConfirmDialogFragment)
            activity
                .getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this));
    if (dialog != null) {
      dialog.clickListener = emptyCartClickListener;
      dialog.cancelListener = cancelListener;
    } else {
      // With no prompt showing, a mail sent before the recreation still leads to the empty-cart
      // prompt.
      if (hasPendingState()) {
        dialog =
            ConfirmDialogFragment.newInstance(
                true,
                getStringResource(R.string.cart_empty_action),
                getStringResource(R.string.cart_empty_action_proactive_message),
                getStringResource(R.string.cart_empty_action_positive));
        dialog.clickListener = emptyCartClickListener;
        dialog.cancelListener = cancelListener;
        dialog.show(
            activity.getSupportFragmentManager(),
            DialogTag.EMPTY_AFTER_MAIL.tag(this));
      }
    }
    final ProcessingDialogFragment processingDialog =
        (ProcessingDialogFragment)
            activity
                .getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));
    if (processingDialog != null) {
      // The dialog key is the SendMode it was created with, so casting it back picks that mode's
      // listeners.
      bindDialog(processingDialog, (SendMode) processingDialog.getDialogKey());
      processingDialog.callback = this;
    }
    final EmailDialogFragment emailDialog =
        (EmailDialogFragment)
            activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMAIL.tag(this));
    if (emailDialog != null) {
      bindDialog(emailDialog, (SendMode) emailDialog.getDialogKey());
      emailDialog.listener = this;
    }
    final PasswordDialogFragment passwordDialog =
        (PasswordDialogFragment)
            activity
                .getSupportFragmentManager().findFragmentByTag(DialogTag.PASSWORD.tag(this));
    if (passwordDialog != null) {
      bindDialog(passwordDialog, (SendMode) passwordDialog.getDialogKey());
      passwordDialog.listener = this;
    }
    final StoreFormDialog storeDialog =
        (StoreFormDialog)
            activity
                .getSupportFragmentManager().findFragmentByTag(DialogTag.PHONE_AND_STORE.tag(this));
    if (storeDialog != null) {
      bindDialog(storeDialog, (SendMode) storeDialog.getDialogKey());
      storeDialog.listener = this;
    }
  }
  @Override
  public final void onResume() {
    super.onResume();
    // Repeats onStart's prompt check, so a return that resumes the activity without passing
    // through onStart still offers to empty the cart.
    if (activity
            .getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this))
        == null) {
      if (hasPendingState()) {
        final ConfirmDialogFragment dialog =
            ConfirmDialogFragment.newInstance(
                true,
                getStringResource(R.string.cart_empty_action),
                getStringResource(R.string.cart_empty_action_proactive_message),
                getStringResource(R.string.cart_empty_action_positive));
        dialog.clickListener = emptyCartClickListener;
        dialog.cancelListener = cancelListener;
        dialog.show(
            activity.getSupportFragmentManager(),
            DialogTag.EMPTY_AFTER_MAIL.tag(this));
      }
    }
  }
  @Override
  public final void onDestroy() {
    // Pending connector and cart-clear work is disposed first. Then every tagged dialog still held
    // by the fragment manager is asked to clearListeners.
    subscriptions.disposeAll();
    for (final DialogTag tag : DialogTag.values()) {
      final BaseDialogFragment dialog =
          (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag.tag(this));
      if (dialog != null) {
        dialog.clearListeners();
      }
    }
    super.onDestroy();
  }
  @Override
  public final void saveState(final Bundle outState) {
    super.saveState(outState);
    for (final CartProcessManager state : pendingStates.values()) {
      if (state.resultUrl != null) {
        outState.putString(state.emailKey, state.resultUrl);
      }
      if (state.formResult != null) {
        outState.putSerializable(state.formResultKey, state.formResult);
      }
      if (state.quoteReference != null) {
        outState.putString(state.quoteIdentifiedKey, state.quoteReference);
      }
      outState.putInt(state.stepKey, state.stepIndex);
      outState.putBoolean(state.cartEmptyingKey, state.formSubmitted);
    }
  }
  @Override
  public final void setRecaps(final List<ProjectRecapView> projects) {
    this.projects = projects;
    runProcessStep(
        getPendingState(SendMode.CART)
            .start(
                SendLabels.getSendType(activity), null, null, Preferences.getBoolean(activity, "STORE_MODE")),
        SendMode.CART);
  }
  @Override
  public final void send(
      final List<ProjectRecapView> projects,
      final SendType selectedSendType,
      final Action onSuccess,
      final Action onFailure) {
    this.projects = projects;
    runProcessStep(
        getPendingState(SendMode.DIRECT_SEND)
            .start(selectedSendType, onSuccess, onFailure, Preferences.getBoolean(activity, "STORE_MODE")),
        SendMode.DIRECT_SEND);
  }
  private void runProcessStep(
      final Step nextStep, final SendMode sendMode) {
    // When the activity is not resumed, the step is dropped. Nothing is shown, nothing is reset,
    // and nothing here runs it again later.
    if (!activity.resumed) {
      return;
    }
    final CartProcessManager state = getPendingState(sendMode);
    switch (nextStep) {
      // The mode travels as the dialog key, so submitText later knows which manager to advance.
      case CLIENT_EMAIL_POPUP:
        {
          final EmailDialogFragment emailDialog =
              EmailDialogFragment.newInstance(
                  sendMode,
                  getStringResource(R.string.send_selection),
                  getStringResource(R.string.customer_email),
                  getStringResource(R.string.send));
          bindDialog(emailDialog, sendMode);
          emailDialog.listener = this;
          emailDialog.show(
              activity.getSupportFragmentManager(),
              DialogTag.EMAIL.tag(this));
          break;
        }
      case CONNECTOR:
        {
          // Three checks in order: the projects are exportable, all three account preferences are
          // non-empty, and the device is connected. Each failure shows an info dialog under
          // CONNECTOR_INFO and leaves the manager at its current step.
          final String ecolixLogin =
              Preferences.getString(activity, "ECOLIX_LOGIN");
          final String ecolixPassword =
              Preferences.getString(activity, "ECOLIX_PASSWORD");
          final String ecolixStoreCode =
              Preferences.getString(activity, "ECOLIX_STORE_CODE");
          if (ConfiguratorController.getFurnitureService()
              .isExportable(projects)) {
            // isEmpty on each value requires Preferences.getString to return non-null here.
            if (!ecolixLogin.isEmpty()
                && !ecolixPassword.isEmpty()
                && !ecolixStoreCode.isEmpty()) {
              if (ConnectivityUtils.isConnected(activity)) {
                // The processing id Step.CONNECTOR.toString() is how onProcessingStarted and
                // onProcessingCancelled recognise this dialog.
                final ProcessingDialogFragment dialog =
                    ProcessingDialogFragment.newInstance(
                        sendMode,
                        Step.CONNECTOR.toString(),
                        getStringResource(R.string.quote_title),
                        getStringResource(R.string.quote_connector_confirmation_message),
                        getStringResource(R.string.generate),
                        getStringResource(android.R.string.cancel),
                        getStringResource(R.string.processing),
                        getStringResource(R.string.close),
                        getStringResource(R.string.quote_connector_open_result));
                bindDialog(dialog, sendMode);
                dialog.callback = this;
                dialog.show(
                    activity.getSupportFragmentManager(), DialogTag.CONNECTOR.tag(this));
              } else {
                final BaseDialogFragment dialog =
                    AlertDialogFragment.newInstance(
                        getStringResource(R.string.quote_title),
                        getStringResource(R.string.sender_connector_no_network_message),
                        getStringResource(android.R.string.ok));
                dialog.show(
                    activity.getSupportFragmentManager(),
                    DialogTag.CONNECTOR_INFO.tag(this));
              }
            } else {
              final ConfirmDialogFragment dialog =
                  ConfirmDialogFragment.newInstance(
                      false,
                      getStringResource(R.string.quote_account),
                      getStringResource(R.string.quote_account_please_fill),
                      getStringResource(R.string.settings));
              // Positive opens the settings at the account section; negative does nothing. Neither
              // button resets the mode.
              dialog.clickListener =
                  (dialog1, which) -> {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        SettingsActivity.start(
                            activity,
                            Optional.of(
                                SettingsContract.SettingsSection.ECOLIX_ACCOUNT));
                        break;
                    }
                  };
              dialog.show(
                  activity.getSupportFragmentManager(),
                  DialogTag.CONNECTOR_INFO.tag(this));
            }
          } else {
            final BaseDialogFragment dialog =
                AlertDialogFragment.newInstance(
                    getStringResource(R.string.quote_title),
                    getStringResource(R.string.quote_not_supported),
                    getStringResource(android.R.string.ok));
            dialog.show(
                activity.getSupportFragmentManager(), DialogTag.CONNECTOR_INFO.tag(this));
          }
          break;
        }
      case CONNECTOR_RESULT_URL:
        {
          // Set by onProcessingStarted once the export returns an id. When it is present, the
          // default result URL from resources is opened, and a failure to open is reported with
          // the reference as a note. When it is absent, a displayed error is reported with logging
          // disabled.
          final String quoteReference = state.quoteReference;
          if (quoteReference != null) {
            if (!UrlUtils.openUrl(
                activity,
                getStringResource(R.string.sender_connector_result_default_url))) {
              activity.onReport(
                  ErrorReport.displayed(
                          new IOException(
                              getStringResource(
                                  R.string.quote_connector_generation_error)))
                      .addNote(quoteReference)
                      .report);
              break;
            }
          } else {
            activity.onReport(
                ErrorReport.displayed(
                        new IOException(
                            getStringResource(R.string.quote_connector_generation_error)))
                    .disableLogging()
                    .report);
          }
          break;
        }
      case END:
        {
          // targetData runs once and is cleared. sourceData is dropped without running, so a later
          // resetState cannot run it.
          if (state.targetData != null) {
            state.targetData.run();
            state.targetData = null;
          }
          state.sourceData = null;
          break;
        }
      case PASSWORD_POPUP:
        {
          // The typed password is checked through isValid.
          final PasswordDialogFragment dialog =
              PasswordDialogFragment.newInstance(
                  getStringResource(R.string.password_check_title),
                  getStringResource(R.string.password) + getStringResource(R.string.colon),
                  getStringResource(R.string.confirm),
                  sendMode);
          bindDialog(dialog, sendMode);
          dialog.listener = this;
          dialog.show(
              activity.getSupportFragmentManager(),
              DialogTag.PASSWORD.tag(this));
          break;
        }
      case PHONE_AND_STORE_POPUP:
        {
          final StoreFormDialog storeFormDialog =
              StoreFormDialog.newInstance(
                  sendMode,
                  getStringResource(R.string.cart_phone_and_store_title),
                  getStringResource(R.string.send));
          bindDialog(storeFormDialog, sendMode);
          storeFormDialog.listener = this;
          storeFormDialog.show(
              activity.getSupportFragmentManager(),
              DialogTag.PHONE_AND_STORE.tag(this));
          break;
        }
      // Both mail steps build the same intent; the recipient is whatever resultUrl holds.
      case SEND_MAIL_TO_CLIENT:
      case SEND_MAIL_TO_STORE:
        sendMail(sendMode);
        break;
      case SEND_TO_WEBVIEW:
        // The web form opens without asking for nextStep, so this flow does not advance past here
        // in this method.
        if (ConnectivityUtils.isConnected(activity)) {
          WebViewFormActivity.start(
              activity, ConfiguratorController.getFurnitureService().buildWebFormParams(projects));
        } else {
          final BaseDialogFragment dialog =
              AlertDialogFragment.newInstance(
                  getStringResource(R.string.webview_form_title),
                  getStringResource(R.string.sender_webview_no_network_message),
                  getStringResource(android.R.string.ok));
          dialog.show(
              activity.getSupportFragmentManager(),
              DialogTag.WEBVIEW_INFO.tag(this));
        }
        break;
      default:
        // Reached only by a Step with no case above.
        throw new IllegalArgumentException("Process step noth handled");
    }
  }
  @Override
  public final void setValue(final Object sendMode) {
    runProcessStep(getPendingState((SendMode) sendMode).nextStep(), (SendMode) sendMode);
  }
  @Override
  public final boolean isValid(final CharSequence text) {
    // A missing password and null text both become "", so with no password stored only empty input
    // passes.
    final String password =
        Strings.nullToEmpty(
            com.talrerel.osmose.android.util.Preferences.getPassword().orNull());
    return password.equals(Strings.nullToEmpty(text.toString()));
  }
  @Override
  public final void submitForm(
      final Object sendMode, final SenderFormResult result) {
    final SendMode sendMode_ = (SendMode) sendMode;
    final CartProcessManager state = getPendingState(sendMode_);
    // The STORE field value becomes the mail recipient for sendMail; an absent field leaves
    // resultUrl null.
    state.formResult = result;
    state.resultUrl =
        result.valueOf(SenderFormField.STORE).orNull();
    runProcessStep(state.nextStep(), sendMode_);
  }
  @Override
  public final void submitText(final Object sendMode, final String text) {
    final SendMode sendMode_ = (SendMode) sendMode;
    final CartProcessManager state = getPendingState(sendMode_);
    // The typed text becomes the recipient that sendMail reads.
    state.resultUrl = text;
    runProcessStep(state.nextStep(), sendMode_);
  }
  @Override
  public final void onProcessingStarted(
      final Object sendMode, final String processingId) {
    final SendMode sendMode_ = (SendMode) sendMode;
    final CartProcessManager state = getPendingState(sendMode_);
    // Only the connector dialog starts work. The chain exports the quote, sends it, records the
    // returned id, tracks the event, clears the cart, then continues on the main thread.
    if (processingId != null && processingId.equals(Step.CONNECTOR.toString())) {
      // Once the quote id is generated, the cart is cleared.
      final Completable trackingSubscription =
          ApiRequests.sendCartConnector(
                  ConfiguratorController.getFurnitureService()
                      .exportQuote(
                          projects,
                          Optional.fromNullable(
                              Preferences.getString(activity, "EXTERNAL_TOKEN_ID")),
                          Preferences.getString(activity, "ECOLIX_LOGIN"),
                          Preferences.getString(activity, "ECOLIX_PASSWORD"),
                          Preferences.getString(activity, "ECOLIX_STORE_CODE"))).map(quoteId -> {
              // Stored before the null check, so even a null id is recorded on the manager.
              state.quoteReference = quoteId;
              if (quoteId == null) {
                throw new NullPointerException("The quote id was not correctly generated.");
              }
              AnalyticsTracker.trackEvent(AnalyticsService.AnalyticsEvent.SEND_QUOTE);
              return quoteId;
            })
              .ignoreElement()
              .andThen(DataCaches.getCartStorage().clearCart())
              .observeOn(AndroidSchedulers.mainThread());
      // Stored under the CONNECTOR key, so a second start replaces the first and
      // onProcessingCancelled can dispose it.
      subscriptions.replaceSubscription(
          ConnectorStep.CONNECTOR,
          trackingSubscription.subscribe(
              () -> {
                activity.openDestinations(Scene3dView.Destination.CART);
                final ProcessingDialogFragment dialog =
                    (ProcessingDialogFragment)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));
                final String finalQuoteReference = state.quoteReference;
                // Re-read on the main thread; a null reference takes the error path even though
                // the chain completed.
                if (finalQuoteReference == null) {
                  onConnectorError(
                      sendMode_,
                      new NullPointerException(
                          "The quote result was not correctly generated."));
                  return;
                }
                if (dialog != null) {
                  final String title =
                      getStringResource(R.string.quote_connector_generated);
                  // A resumed dialog switches to RESULTS and shows the reference. Otherwise it is
                  // dismissed allowing state loss, and the result is not shown.
                  if (dialog.isResumed()) {
                    dialog.resultValue = finalQuoteReference;
                    dialog.state =
                        ProcessingDialogFragment.ProcessingState.RESULTS;
                    dialog.resultMessage = title;
                    dialog.getActivity()
                        .runOnUiThread(() -> dialog.refreshState());
                  } else {
                    dialog.dismissAllowingStateLoss();
                  }
                }
              },
              e -> {
                onConnectorError(sendMode_, e);
              }));
    }
  }
  private void bindDialog(
      final BaseDialogFragment baseDialog, final SendMode sendMode) {
    baseDialog.cancelListener = cancelListeners.get(sendMode);
    baseDialog.clickListener = clickListeners.get(sendMode);
  }
  private void onConnectorError(
      final SendMode sendMode, final Throwable throwable) {
    final ProcessingDialogFragment dialog =
        (ProcessingDialogFragment)
            activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));
    if (dialog != null) {
      final String message =
          getStringResource(R.string.quote_connector_generation_error);
      if (dialog.isResumed()) {
        dialog.state = ProcessingDialogFragment.ProcessingState.ERROR;
        dialog.resultMessage = message;
        dialog.getActivity().runOnUiThread(() -> dialog.refreshState());
      } else {
        dialog.dismissAllowingStateLoss();
      }
    }
    resetState(sendMode);
    activity.onReport(ErrorReport.silent(throwable).report);
  }
  @Override
  public final void onProcessingCancelled(
      final Object sendMode, final String processingId) {
    // In-flight connector work is disposed only for the connector dialog. The mode is reset
    // whatever the id.
    if (processingId != null && processingId.equals(Step.CONNECTOR.toString())) {
      subscriptions.disposeKey(ConnectorStep.CONNECTOR);
    }
    resetState((SendMode) sendMode);
  }
  @Override
  public final void onResultDismissed(final Object sendMode) {
    // A closed result dialog moves the flow on to the next step.
    final SendMode sendMode_ = (SendMode) sendMode;
    runProcessStep(getPendingState(sendMode_).nextStep(), sendMode_);
  }
  private void sendMail(final SendMode sendMode) {
    final CartProcessManager state = getPendingState(sendMode);
    final SendType selectedSendType = state.sendType;
    // A subject mode resolving to mail_subject_mode_product_names gives PRODUCT_NAMES; any other
    // id gives CLASSIC.
    final ProductNameMode productNameMode =
        (ResourceUtils.resolveResourceId(
                    activity, R.id.mail_subject_mode_value)
                != R.id.mail_subject_mode_product_names)
            ? ProductNameMode.CLASSIC
            : ProductNameMode.PRODUCT_NAMES;
    UserInfoPosition userInfoPosition;
    // STORE_FORM puts the user info after the intro; every other send type keeps CLASSIC.
    switch (selectedSendType) {
      case STORE_FORM:
        userInfoPosition = UserInfoPosition.USER_INFO_AFTER_INTRO;
        break;
      default:
        userInfoPosition = UserInfoPosition.CLASSIC;
        break;
    }
    // The family-only part mode groups parts by family; any other id gives CLASSIC grouping.
    final PartGrouping partGrouping =
        (ResourceUtils.resolveResourceId(
                    activity, R.id.mail_part_mode_value)
                != R.id.mail_part_mode_family_only)
            ? PartGrouping.CLASSIC
            : PartGrouping.PART_FAMILY;
    final RecapOptions options =
        new RecapOptions(userInfoPosition, partGrouping, productNameMode);
    // Non-empty string resources act as switches for these two options.
    options.sendToSelf = !getStringResource(R.string.cart_email_courtesy).isEmpty();
    options.sendCopy = !getStringResource(R.string.cart_email_introduction).isEmpty();
    options.result = Optional.fromNullable(state.formResult);
    final Intent emailIntent =
        new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
    emailIntent.setType("text/html");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {state.resultUrl});
    final String ccAddress = getStringResource(R.string.fragment_cart_email_cc);
    // A CC is added only when the resource is non-empty.
    if (ccAddress != null && !ccAddress.isEmpty()) {
      emailIntent.putExtra(Intent.EXTRA_CC, new String[] {ccAddress});
    }
    final ExportResult recap =
        ConfiguratorController.getAccessoryService()
            .buildRecap(projects, options);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, recap.subject);
    final ArrayList<Uri> attachements = new ArrayList<>();
    // Each attachment file becomes a content URI through the provider. The stream extra is set
    // only when there is at least one.
    for (final File curFileUri : recap.attachments) {
      attachements.add(TalrerelFileProvider.getUri(activity, curFileUri));
    }
    if (!attachements.isEmpty()) {
      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachements);
    }
    emailIntent.putExtra(
        Intent.EXTRA_TEXT, DisplayTexts.toSpanned(recap.body));
    AnalyticsTracker.trackEvent(AnalyticsService.AnalyticsEvent.SEND_CART);
    // Set before launching, so the empty-cart prompt appears on return; DIRECT_SEND never sets it.
    if (sendMode.emptyCartOptionOnMailReturn) {
      state.formSubmitted = true;
    }
    try {
      activity.startActivity(emailIntent);
      // The flow advances only after the mail app launched. With no mail app, resetState also
      // clears the flag just set.
      runProcessStep(state.nextStep(), sendMode);
    } catch (final ActivityNotFoundException e) {
      resetState(sendMode);
      activity.onReport(
          ErrorReport.displayed(e)
              .setSubject(getStringResource(R.string.no_mail_app))
              .report);
    }
  }
  private void resetState(final SendMode sendMode) {
    // Clears the flags of every mode. It runs this mode's sourceData once and drops targetData
    // unrun, the opposite of END.
    clearPendingFlags();
    final CartProcessManager state = getPendingState(sendMode);
    if (state.sourceData != null) {
      state.sourceData.run();
      state.sourceData = null;
    }
    state.targetData = null;
  }
  /**
   * Keys for subscriptions; CONNECTOR holds the quote export and REMOVE holds the cart clearing.
   */
  private enum ConnectorStep {
    CONNECTOR,
    DATA_LOADING,
    REMOVE
  }
  private enum SendMode {
    CART(true),
    DIRECT_SEND(false);
    /**
     * When true, a sent mail marks the cart for the empty-cart prompt on return.
     */
    private final boolean emptyCartOptionOnMailReturn;
    SendMode(final boolean emptyCartOptionOnMailReturn) {
      this.emptyCartOptionOnMailReturn = emptyCartOptionOnMailReturn;
    }
  }
  private enum DialogTag {
    CONNECTOR,
    CONNECTOR_INFO,
    EMAIL,
    EMPTY_AFTER_MAIL,
    PASSWORD,
    PHONE_AND_STORE,
    WEBVIEW_INFO;
    public final String tag(final BaseFragment caller) {
      // With a host printing as "H", EMAIL gives "HSenderControllerDialog-EMAIL", so tags differ
      // between hosts.
      return caller.prefixKey("SenderControllerDialog-" + name());
    }
  }
}
