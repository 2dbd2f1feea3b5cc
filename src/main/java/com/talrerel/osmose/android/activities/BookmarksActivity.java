/*
 * Shows the bookmarks screen: a BookmarksFragment in NORMAL opening mode is added once under its
 * tag, and the BOOKMARKS_IN_ACTIVITY controller joins the base section types. The BOOKMARKS
 * navigation entry is selected on each start, and the screen is reported as FAVORITE to analytics
 * on every resume.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.fragments.BookmarksFragment;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.view.NavigationItem.NavigationType;

import java.util.List;

public class BookmarksActivity extends BaseActivity {

  public static Intent createIntent(final Activity activity) {
    return new Intent(activity, BookmarksActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Bootstrap all fragments
    if (getSupportFragmentManager().findFragmentByTag("bookmark_fragment_tag") == null) {
      // Skipped after recreation, when the fragment manager already holds the restored fragment
      // under this tag.
      super.showFragment(
          BookmarksFragment.newInstance(BaseFragment.OpeningMode.NORMAL),
          "bookmark_fragment_tag");
    }

    // No title here !
  }

  @Override
  protected final List<ControllerType> getSectionTypes() {
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.BOOKMARKS_IN_ACTIVITY);
    return sectionTypes;
  }

  @Override
  public void onStart() {
    selectNavigationItem(NavigationItem.forType(NavigationType.BOOKMARKS));
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.FAVORITE);
  }

  @Override
  public boolean onNavigateUp() {
    // Up navigation is routed to the back handling, so it returns to the previous screen rather
    // than a parent activity; true marks the event as handled.
    onBackPressed();
    return true;
  }
}
