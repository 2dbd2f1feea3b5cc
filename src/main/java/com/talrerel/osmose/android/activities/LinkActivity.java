/*
 * Receives links, either from outside the app or through openUrl. It opens them through an
 * AppOpeningManager, or starts the splash screen while the data caches are not usable. The current
 * intent is reprocessed on each resume and each new intent. The static externalLaunch flag, set by
 * handleIntent, lets applyLinkFlags give activities started from an external link a fresh task. On
 * stop the activity finishes unless a camera permission callback is pending.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.util.AppOpeningManager;
import com.talrerel.osmose.android.util.PermissionRequests;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.database2.DataCaches;

public class LinkActivity extends AppCompatActivity {

  private final AppOpeningManager openingManager = new AppOpeningManager();

  /**
   * Shared by all instances; it reflects the intent handled last, or is false right after openUrl.
   */
  private static boolean externalLaunch;

  public static void openUrl(final Activity activity, final String url) {
    externalLaunch = false;
    final Intent intent = new Intent(activity, LinkActivity.class);

    intent.putExtra("LinkInternalOpeningKey", true);
    intent.setData(Uri.parse(url));

    activity.startActivity(intent);
  }

  public static void applyLinkFlags(final Activity activity, final Intent intent) {
    // Both conditions are needed: the caller must be a LinkActivity, and its last link must have
    // come from outside the app.
    if (activity.getClass() == LinkActivity.class && externalLaunch) {
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // The callback continues the pending opening when it is started and finishes this activity
    // when it is not.
    final boolean fullAccess =
        PermissionRequests.onRequestPermissionsResultWithCallback(
            this,
            requestCode,
            grantResults,
            (isCallbackStarted, unusedReqCode) -> {
              if (isCallbackStarted) {
                openingManager.continueOpening();
              } else {
                finish();
              }
            });

    // The base handler is called only when the helper returns false.
    if (!fullAccess) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    ActivityRegistry.registerActivity(this);

    super.onResume();

    handleIntent();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Staying alive while a camera callback is pending keeps this activity around to receive the
    // permission result that continues or ends the opening.
    if (!PermissionRequests.isCameraCallbackPending()) {
      finish();
    }
    openingManager.detach();

    ActivityRegistry.unregisterActivity(this);
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent();
  }

  private void handleIntent() {
    // An intent without the internal-opening extra, or no intent at all, counts as an external
    // launch.
    externalLaunch =
        getIntent() == null || !getIntent().getBooleanExtra("LinkInternalOpeningKey", false);

    // Opens the link directly when the caches are usable, otherwise shows the splash screen.
    if (DataCaches.getDatabaseCaches()
        .getState(ConfiguratorController.getOptions().getConfiguration(), true)
        .isUsable()) {
      openingManager.attach(this, AppOpeningManager.Origin.LINK);
      openingManager.open();
    } else {
      SplashScreenActivity.start(this);
    }
  }
}
