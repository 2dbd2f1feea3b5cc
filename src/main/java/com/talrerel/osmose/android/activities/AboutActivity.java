/*
 * Hosts the about screen: on first creation it adds an AboutFragment under a fixed tag and puts
 * the toolbar in back-navigation mode, then clears the navigation selection on each start and
 * reports the ABOUT page to analytics on every resume.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.activities.fragments.AboutFragment;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.view.NavigationItem;

public class AboutActivity extends BaseActivity {

  public static Intent createIntent(final Activity activity) {
    return new Intent(activity, AboutActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restore or create fragments.
    if (getSupportFragmentManager().findFragmentByTag("about_fragment_tag") == null) {
      // Runs only when the tag lookup finds nothing, because after recreation the fragment manager
      // restores the fragment under this tag and adding it again would stack a second copy.
      super.showFragment(AboutFragment.newInstance(), "about_fragment_tag");
    }

    setNavigationMode(NavigationMode.BACK);
  }

  @Override
  public void onStart() {
    selectNavigationItem((NavigationItem) null);
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.ABOUT);
  }
}
