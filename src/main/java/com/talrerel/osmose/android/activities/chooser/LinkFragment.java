/*
 * Opens scanned barcodes as links through LinkActivity, one at a time. A non-empty scan is
 * accepted only while linkState.linked is set. Accepting it clears the flag, and onResume or
 * onPause set it again, so further scans before the next lifecycle callback are ignored.
 */
package com.talrerel.osmose.android.activities.chooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.LinkActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.presentation.partchooser.BarcodeFeature;

public final class LinkFragment extends BaseFragment
    implements BarcodeFeature {
  private final LinkState linkState = new LinkState();
  public LinkFragment(ControllerType fragmentHost) {
    super(fragmentHost);
  }
  @Override
  public final void prepare() {
    openingMode = OpeningMode.NORMAL;
    markReady();
  }
  @Override
  public final void onResume() {
    super.onResume();
    linkState.linked = true;
  }
  @Override
  public final void onPause() {
    super.onPause();
    linkState.linked = true;
  }
  @Override
  public final void onBarcodeScanned(final String barcode) {
    if (linkState.linked && barcode != null && !barcode.isEmpty()) {
      linkState.linked = false;
      linkState.barcode = Optional.of(barcode);
      LinkActivity.openUrl(activity, barcode);
    }
  }
}
