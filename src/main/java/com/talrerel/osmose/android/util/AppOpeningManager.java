/*
 * Drives an opening sequence tied to one activity between attach and detach: open, then
 * continueOpening, then onArCoreChecked, which reads the activity's intent data and starts the
 * target screen. Link loads run as a keyed subscription, and detach disposes it and clears the
 * handler; later steps check that an activity is still attached. Errors are reported silently,
 * shown as a toast, and end on the first screen. The static helpers restart the whole task.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.exceptions.NoticeException;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

/**
 * Opens the app on a deep link once the cache is ready: the camera permission where the
 * configurator needs it, the ARCore check, then the link's target. A link names its target as the
 * home page shortcuts do: {@code osmose://category/<id>}, {@code osmose://external_category/<name>},
 * {@code osmose://furniture/<configuration id>}; any other link opens the first screen. The splash
 * screen, once it has downloaded the cache, opens through it the link it was started with, else the first screen.
 */
public final class AppOpeningManager {

    public enum Origin {
        /** The link is the attached activity's intent data. */
        LINK,
        /** The splash screen, once it has downloaded the catalogue: its link, else the first screen. */
        SPLASHSCREEN
    }

    /**
     * Bound to the main looper; detach clears every callback posted to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Activity activity;
    private Origin origin;
    private ArCoreInstallChecker arCoreChecker;
    /**
     * Holds the link load under one key, so a second load replaces the first; detach disposes it.
     */
    private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();

    public void attach(final Activity activity, final Origin origin) {
        this.activity = activity;
        this.origin = origin;
    }

    /**
     * After detach, the async callbacks find a null activity and stop.
     */
    public void detach() {
        handler.removeCallbacksAndMessages(null);
        subscriptions.disposeAll();
        activity = null;
    }

    /**
     * When the permission is asked for, the activity hands its result on: continueOpening once
     * granted.
     */
    public void open() {
        // Continues at once only when requestCamera returns true; no rationale text is passed.
        if (PermissionRequests.requestCamera(activity, null)) {
            continueOpening();
        }
    }

    /** ARCore is checked once per manager; the target opens when the check ends. */
    public void continueOpening() {
        if (activity == null) {
            return;
        }
        // The first call creates the checker, giving it this manager, and starts the check. Later
        // calls go on only once it reports checked, and do nothing while the check runs.
        if (arCoreChecker == null) {
            arCoreChecker = new ArCoreInstallChecker(this);
            arCoreChecker.checkAvailability();
        } else if (arCoreChecker.checked) {
            onArCoreChecked();
        }
    }

    void onArCoreChecked() {
        if (activity == null) {
            return;
        }
        final Uri link = activity.getIntent().getData();
        // A missing link or host gives the empty type, which falls through to the first screen.
        // Example: a link with host category and last path segment 12 loads category 12.
        final String type = link == null || link.getHost() == null ? "" : link.getHost();
        final String target = link == null ? null : link.getLastPathSegment();
        // Without ARCore, Vuforia tracks the printed marker: its file came with the cache.
        if (ModelConfiguration.needsVuforiaData) {
            try {
                ConfiguratorController.getPriceService().getSceneController().exportFile = DataLayer.documents().findMarkerFile();
            } catch (final NoticeException e) {
                // A missing marker file is reported and shown, but opening goes on.
                ErrorReport.silent(e).report.handle();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        try {
            switch (type) {
                case "category":
                    // A missing or non-numeric id throws NumberFormatException, which is caught
                    // below and handled by onError.
                    subscriptions.replaceSubscription("Link", NavigationRequest.loadCategoryById(activity, Long.parseLong(target))
                            .subscribe(this::openCategory, this::onError));
                    break;
                case "external_category":
                    subscriptions.replaceSubscription("Link", NavigationRequest.loadCategoryByName(activity, target)
                            .subscribe(this::openCategory, this::onError));
                    break;
                case "furniture":
                    // A 3D screen left in the background keeps the configurator ready: the furniture loads in
                    // it, and that screen comes to the front.
                    if (ConfiguratorController.getPriceService().isReady()) {
                        activity.startActivity(new Intent(activity, VisualizationActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                    // The configuration loads as a clean load. The splash screen is left only on
                    // success, and failures go to onError.
                    ConfiguratorOpener.openConfigurationById(subscriptions, Long.parseLong(target), Optional.absent(),
                            ProjectState.ChangeType.CLEAN_LOAD_CONFIG, Optional.of(this::leaveSplashScreen), this::onError);
                    break;
                default:
                    openFirstScreen();
            }
        } catch (final RuntimeException e) {
            // Catches errors thrown while starting a load; errors from the loads themselves arrive
            // through the subscribe handlers.
            onError(e);
        }
    }

    private void openCategory(final NavigationRequest request) {
        // Checked because the result arrives asynchronously.
        if (activity != null) {
            CatalogActivity.start(activity, request);
            leaveSplashScreen();
        }
    }

    /** The message is shown and the first screen opens instead. */
    private void onError(final Throwable error) {
        ErrorReport.silent(error).report.handle();
        if (activity != null) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            openFirstScreen();
        }
    }

    /** The splash screen is left behind once the first screen opens. */
    private void openFirstScreen() {
        // Expects an attached activity; both callers check it first.
        activity.startActivity(firstScreen(activity));
        leaveSplashScreen();
    }

    /** Once the link's screen opens, the splash screen that downloaded the data is left behind. */
    private void leaveSplashScreen() {
        // A LINK origin keeps its activity open beneath the new screen.
        if (origin == Origin.SPLASHSCREEN) {
            activity.finish();
        }
    }

    /** Without app navigation the catalogue is the first screen. */
    private static Intent firstScreen(final Activity activity) {
        // The choice comes from a boolean resource, not from code.
        return activity.getResources().getBoolean(R.bool.no_app_navigation)
                ? CatalogActivity.createIntent(activity, NavigationRequest.forSpringboard(activity))
                : HomeActivity.Companion.createIntent(activity);
    }

    /**
     * Starts the app again in a new task, closing every screen: through the splash screen (which
     * checks the catalogue for updates) when fromSplash, else straight on the first screen.
     */
    public static void restartApp(final Activity activity, final boolean fromSplash) {
        if (fromSplash) {
            SplashScreenActivity.restart(activity);
        } else {
            // NEW_TASK with CLEAR_TASK removes every screen of the old task before the first
            // screen starts.
            activity.startActivity(firstScreen(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /**
     * Store mode switched: every screen is opened again so that it applies the mode; switching it
     * on goes through the splash screen, as its idle restarts do.
     */
    public static void reopen(final Activity activity, final boolean storeMode) {
        // storeMode passes straight through as fromSplash.
        restartApp(activity, storeMode);
    }
}
