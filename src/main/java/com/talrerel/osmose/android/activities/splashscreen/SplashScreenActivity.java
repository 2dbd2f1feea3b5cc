/*
 * Drives the launch sequence. onStart starts and binds the cache service. The connector's callback
 * reports the bind through onServiceBound, which shows a running download, waits out a logout,
 * asks the service to cancel for a logout, or calls begin. begin leads, through the terms-of-use
 * dialog and onClick, to signIn. signIn fetches a token off the main thread, then download asks
 * the bound service to evict in the chosen mode. Progress, errors and completion come back through
 * serviceCallback into showProgress, showError and openHome. onStop releases the subscriptions,
 * the opening manager and the binding, so each onStart resumes from the bind.
 */
package com.talrerel.osmose.android.activities.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.services.RemoteServiceConnector;
import com.talrerel.osmose.android.util.AppOpeningManager;
import com.talrerel.osmose.android.util.ErrorMessageResolver;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.TermsOfUse;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher: signs in, has the cache service download the catalogue while showing its progress,
 * asks for the terms of use on the first start, then opens the home screen (AppOpeningManager).
 */
public class SplashScreenActivity extends AppCompatActivity
    implements ReportListener, DialogInterface.OnClickListener {

  /**
   * Intent extra keys. MODE_KEY carries a SplashscreenDownloadMode by its name, which downloadMode
   * turns back into the mode with valueOf. LOGOUT_KEY is a boolean flag that onServiceBound reads
   * once and then removes.
   */
  private static final String MODE_KEY = "SplashscreenDownloadModeKey";
  private static final String LOGOUT_KEY = "SplashscreenLogoutKey";

  /** What a start downloads; the service receives the mode by its name. */
  public enum SplashscreenDownloadMode {
    /**
     * NORMAL and FORCE_UPDATE map to the same DataRequirement, so only the name that download
     * passes to evict tells them apart. OFFLINE_MODE maps to DataRequirement.ALL.
     */
    NORMAL(DataRequirement.REQUIRED),
    FORCE_UPDATE(DataRequirement.REQUIRED),
    OFFLINE_MODE(DataRequirement.ALL);

    public final DataRequirement downloadMode;

    SplashscreenDownloadMode(final DataRequirement downloadMode) {
      this.downloadMode = downloadMode;
    }
  }

  /**
   * connector holds the binding, the callback and the remote service that download uses. signIn
   * keeps its Rx job in subscriptions under the key SignIn, and onStop disposes every job there.
   */
  private final RemoteServiceConnector connector = new RemoteServiceConnector();
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();
  private final AppOpeningManager openingManager = new AppOpeningManager();
  private SplashTutorial tutorial;
  private ProgressBar progressBar;
  private TextView statusView;
  private TextView sizeView;
  /**
   * Routes the service's events into this activity. The bind goes to onServiceBound, progress to
   * showProgress, errors to showError, completion to openHome, and the end of a logout back to
   * begin.
   */
  private final RemoteServiceConnector.ServiceCallback serviceCallback = new RemoteServiceConnector.ServiceCallback() {
    /** The service is bound. */
    @Override
    public void onStart() {
      onServiceBound();
    }

    /** Progress through the API steps. */
    @Override
    public void onItemDownloaded(final String id, final int progress) {
      showProgress(id, null, progress);
    }

    /** Progress through the files, with the sizes. */
    @Override
    public void onItemDownloadedWithType(final String id, final String message, final int progress) {
      showProgress(id, message, progress);
    }

    @Override
    public void onError(final Throwable error) {
      showError(error);
    }

    /** An automatic retry has started: its progress follows. */
    @Override
    public void onCancel() {
    }

    // Completion hands over to the opening manager; this activity does not call finish here.
    @Override
    public void onComplete() {
      openHome();
    }

    /** The logout is over: the app starts again from the first start. */
    @Override
    public void onDisconnected() {
      begin();
    }
  };

  /** From a link (LinkActivity): the link opens once the catalogue is downloaded. */
  public static void start(final Activity activity) {
    // Copies the calling activity's intent data, so the link is still on this intent when openHome
    // runs. No task flags are added, so the existing task is kept, unlike the restart variants.
    activity.startActivity(new Intent(activity, SplashScreenActivity.class).setData(activity.getIntent().getData()));
  }

  public static void start(final Activity activity, final SplashscreenDownloadMode mode) {
    // The mode travels by its name, so downloadMode can read it back with valueOf.
    restart(activity, new Intent(activity, SplashScreenActivity.class).putExtra(MODE_KEY, mode.name()));
  }

  /** The service wipes the credentials, the token and the cache, then the app starts over. */
  public static void logout(final Activity activity) {
    restart(activity, new Intent(activity, SplashScreenActivity.class).putExtra(LOGOUT_KEY, true));
  }

  public static void restart(final Activity activity) {
    restart(activity, new Intent(activity, SplashScreenActivity.class));
  }

  private static void restart(final Activity activity, final Intent intent) {
    // The screens opened on the old catalogue are closed.
    activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }

  /**
   * Always 100 whatever the context. onCreate sets the bar's maximum to it, and showProgress puts
   * the service's values on the bar unchanged, so those values are read on this 0 to 100 scale.
   */
  public static int getMaxProgress(final Context context) {
    return 100;
  }

  /** The maximum of the download notification's progress bar. */
  public static int getNotificationIcon(final Context context) {
    return getMaxProgress(context);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splashscreen);
    progressBar = findViewById(R.id.splashscreen_progress);
    statusView = findViewById(R.id.splashscreen_status);
    sizeView = findViewById(R.id.splashscreen_size);
    progressBar.setMax(getMaxProgress(this));
    // Made ready at creation; signIn shows its animation only when no login is stored.
    tutorial = new SplashTutorial(this);
    tutorial.setReady(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Started as well as bound, so that a download goes on (with its notification) once the
    // screen is left.
    final Intent service = new Intent(this, CacheService.class);
    startService(service);
    // The callback is set before bindService, so it is already in place when the connector reports
    // the bind.
    connector.callback = serviceCallback;
    // bound records whether bindService succeeded. The binding uses the application context, and
    // connector.unbind in onStop is its counterpart.
    connector.bound = getApplicationContext().bindService(service, connector.serviceConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onResume() {
    // Registered before super.onResume and unregistered in onStop, not in onPause.
    ActivityRegistry.registerActivity(this);
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.SPLASHSCREEN);
  }

  @Override
  protected void onStop() {
    // Disposing the sign-in job means a token fetch that ends after the screen stops never reaches
    // download or showError. The next onStart binds again and resumes from onServiceBound.
    subscriptions.disposeAll();
    openingManager.detach();
    connector.unbind(this);
    ActivityRegistry.unregisterActivity(this);
    super.onStop();
  }

  /**
   * The checks run in order. A running download is checked first, so a recreated screen keeps
   * showing it instead of starting a second one. The logout flag, then a fresh start, are looked
   * at only when the service is neither downloading nor logging out.
   */
  private void onServiceBound() {
    if (connector.isServiceReady(this)) {
      // A download is already running (the screen was recreated): it goes on.
      showProgress(connector.getStatus(this), null, connector.getProgress(this));
    } else if (connector.isPaused(this)) {
      // A logout is running: onDisconnected follows.
    } else if (getIntent().getBooleanExtra(LOGOUT_KEY, false)) {
      // The flag is removed before cancelling, so a later rebind of this same intent, for example
      // after onStop and onStart, does not log out again. The end of the logout comes back as
      // onDisconnected, which calls begin.
      getIntent().removeExtra(LOGOUT_KEY);
      connector.cancelDownload(this);
    } else {
      begin();
    }
  }

  /** The first start (no stored login) asks for the terms of use first. */
  private void begin() {
    // With a stored login the dialog is never shown. Otherwise signIn runs at once only when
    // showTermsOfUse returns false; when it returns true, signIn waits for onClick.
    if (Preferences.getLogin().isPresent()
        || !TermsOfUse.showTermsOfUse(this, getSupportFragmentManager(), this, true)) {
      signIn();
    }
  }

  /** The terms of use dialog: accepted, or refused (the app closes). */
  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    // Only the positive button signs in. Any other button finishes the activity.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      signIn();
    } else {
      finish();
    }
  }

  /** Gets a token for the stored login, or for the built-in one, then starts the download. */
  private void signIn() {
    // Removes the retry listener that showError installed, so a tap during this attempt cannot
    // start a second sign-in.
    statusView.setOnClickListener(null);
    if (!Preferences.getLogin().isPresent()) {
      tutorial.showTutorialGif();
    }
    // These are the same fallbacks that TokenManager.request reads, so the token is fetched for
    // exactly this login and password pair.
    final String login = Preferences.getLogin().or(getString(R.string.default_login));
    final String password = Preferences.getPassword().or(getString(R.string.default_password));
    statusView.setText(R.string.loading);
    // The token fetch runs on the io scheduler. The credentials are stored only after it succeeds,
    // so a failed first sign-in leaves no login, and the next start shows the terms again.
    // download and showError run on the main thread.
    subscriptions.replaceSubscription("SignIn", Completable.fromAction(() -> {
      // The token manager asks TokenService for a token with the same login.
      ApiClient.getTokenManager().accessToken();
      Preferences.setCredentials(login, password);
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::download, this::showError));
  }

  private void download() {
    final SplashscreenDownloadMode mode = downloadMode();
    // Kept until the download ends, so that an interrupted one resumes in the same mode.
    Preferences.setDownloadMode(Optional.of(mode));
    try {
      // evict receives the mode's name, for example OFFLINE_MODE. A RemoteException goes to
      // onReport instead of showError, so the status view gets no message and no retry tap.
      connector.service.evict(mode.name());
    } catch (final RemoteException e) {
      onReport(ErrorReport.silent(e).report);
    }
  }

  private SplashscreenDownloadMode downloadMode() {
    // The mode is chosen in this order: the intent's mode, then the mode kept from an interrupted
    // download, then the DOWNLOAD_ALL_SWITCH preference. Example: with no extra, no kept mode and
    // the switch on, the result is OFFLINE_MODE.
    final String mode = getIntent().getStringExtra(MODE_KEY);
    if (mode != null) {
      return SplashscreenDownloadMode.valueOf(mode);
    }
    return Preferences.getDownloadMode().or(Preferences.getBoolean(this, "DOWNLOAD_ALL_SWITCH")
        ? SplashscreenDownloadMode.OFFLINE_MODE : SplashscreenDownloadMode.NORMAL);
  }

  /**
   * size is null for API steps, and a TextView shows null text as empty.
   */
  private void showProgress(final String status, final String size, final int progress) {
    statusView.setText(status);
    sizeView.setText(size);
    progressBar.setProgress(progress);
  }

  /** Shown with its message; a tap on it tries again (and skips an automatic retry's countdown). */
  private void showError(final Throwable error) {
    // The report is handled before its subject is shown. The retry listener set below stays until
    // signIn clears it.
    final ErrorReport.Report report = ErrorMessageResolver.getErrorMessage(error, this);
    report.handle();
    statusView.setText(report.subject);
    statusView.setOnClickListener(v -> signIn());
  }

  /** The ARCore check, then the link the splash screen was started with, else the first screen. */
  private void openHome() {
    // attach must come before continueOpening; onStop calls detach.
    openingManager.attach(this, AppOpeningManager.Origin.SPLASHSCREEN);
    openingManager.continueOpening();
  }

  @Override
  public void onReport(final ErrorReport.Report report) {
    // Reports are only handled here and never written to the status view.
    report.handle();
  }
}
