/*
 * Shows the QR code screen, whose only launch path here is start, which goes through the camera
 * permission helper first. Creation adds a BarcodeFragment once under its tag and sets the title
 * and back navigation. The BARCODES controller is appended to the base section types. The activity
 * is registered in the ActivityRegistry on each resume and unregistered on stop.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.activities.fragments.BarcodeFragment;
import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.util.PermissionRequests;

import java.util.List;

public class BarcodeActivity extends BaseActivity {

  public static void start(final Activity activity) {
    final Runnable runnable = () -> activity.startActivity(new Intent(activity, BarcodeActivity.class));

    // A true result launches the activity at once; otherwise launching is left to the permission
    // helper, which was handed the same runnable.
    if (PermissionRequests.requestCameraQrCode(activity, runnable)) {
      runnable.run();
    }
  }

  @Override
  protected final List<ControllerType> getSectionTypes() {
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.BARCODES);
    return sectionTypes;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getSupportFragmentManager().findFragmentByTag("barcode_fragment_tag") == null) {
      super.showFragment(BarcodeFragment.newInstance(), "barcode_fragment_tag");
    }

    this.setTitle(R.string.title_activity_qrcodes);
    setNavigationMode(NavigationMode.BACK);
  }

  @Override
  protected void onStart() {
    // The cast gives the null argument the NavigationItem type, so no navigation entry is marked
    // for this screen before the base onStart runs.
    selectNavigationItem((NavigationItem) null);
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityRegistry.registerActivity(this);
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.QRCODE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityRegistry.unregisterActivity(this);
  }
}
