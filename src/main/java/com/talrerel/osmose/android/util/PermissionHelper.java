/*
 * Helpers used around project files: one shows a confirmation crouton on a BaseActivity, the other
 * opens a project file through ConfiguratorOpener.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ConfiguratorOpener;

import java.io.File;

public final class PermissionHelper {
  public static final void showPermissionGranted(final BaseActivity activity) {
    activity.showCrouton(new CroutonBuilder()
        .setLayout(R.layout.crouton_message)
        .setText(activity.getString(R.string.permission_granted_read_project)).config);
  }

  public static final void openProjectFile(final KeyedSubscriptions subscriptions,
      final String[] paths) {
    // Only a single path is opened; zero or several paths do nothing.
    if (paths.length == 1) {
      ConfiguratorOpener.openProjectFile(subscriptions, new File(paths[0]));
    }
  }
}
