/*
 * Writes the host activity's start time into a fragment's arguments under a fixed key, skipping
 * the write when there is no bundle to hold it.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Keeps the start time of the host activity with a fragment's arguments, so a fragment restored
 * in another activity instance can tell that its host was recreated.
 */
final class FragmentStateHelper {
  static final String ACTIVITY_START_TIME_KEY = "FragmentStateHelperACTIVITY_START_TIME";

  private FragmentStateHelper() {
  }

  static void putActivityStartTime(final Bundle arguments, final long startTime) {
    // A null bundle leaves nothing stored, with no error raised.
    if (arguments != null) {
      arguments.putLong(ACTIVITY_START_TIME_KEY, startTime);
    }
  }

  /** Stores the start time in the arguments the fragment is saved with. */
  static void save(final Fragment fragment, final Bundle arguments, final long startTime) {
    // An explicit bundle wins over the fragment's own arguments; when both are null the start time
    // is dropped.
    putActivityStartTime(arguments != null ? arguments : fragment.getArguments(), startTime);
  }
}
