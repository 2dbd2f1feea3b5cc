/*
 * Runs a store mode, switched by a stored preference, that keeps an activity's screen on between
 * 9:00 and 21:00 and schedules a delayed app restart. All state is static and shared: one handler,
 * one task holding a weak reference to the latest activity, and a visibility flag set by the
 * resume and pause hooks. resetTimer reuses the delay that applyStoreMode computes, which is 0
 * until that first call.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.os.Handler;
import android.view.WindowManager;

import com.talrerel.osmose.android.sealy.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public final class KeepScreenOnManager {
  /**
   * Built without a looper argument, so it posts to the looper of the thread that initializes this
   * class.
   */
  private static final Handler handler = new Handler();
  private static final StoreModeTask restartTask = new StoreModeTask();
  private static boolean activityVisible = false;
  private static boolean storeMode = false;
  private static long restartDelayMillis;

  static boolean isOpenNow() {
    return isWithinOpeningHours();
  }

  static boolean isActivityVisible() {
    return activityVisible;
  }

  public static void applyStoreMode(Activity activity) {
    boolean newStoreModeOn = Preferences.getBoolean(activity, "STORE_MODE");
    boolean changed = newStoreModeOn != storeMode;
    storeMode = newStoreModeOn;

    int restartMinutes = activity
        .getResources()
        .getInteger(R.integer.store_mode_minutes_before_restart);
    // Long arithmetic; 5 minutes gives 300000 ms.
    restartDelayMillis = restartMinutes * 60000L;
    StoreModeTask.activityRef = new WeakReference<>(activity);
    // Pending restarts are dropped when store mode is on, so the countdown starts over, or when it
    // was just switched; while store mode stays off they are left in place.
    if (storeMode || changed) {
      handler.removeCallbacksAndMessages(null);
    }
    if (storeMode && isWithinOpeningHours()) {
      setKeepScreenOn(activity, true);
      handler.postDelayed(restartTask, restartDelayMillis);
    }
  }

  public static void cancelTimer() {
    handler.removeCallbacksAndMessages(null);
  }

  public static void resetTimer() {
    if (storeMode) {
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(restartTask, restartDelayMillis);
    }
  }

  public static void onActivityResumed(Activity activity) {
    activityVisible = true;
    if (!isWithinOpeningHours()) {
      setKeepScreenOn(activity, false);
    }
  }

  public static void onActivityPaused(Activity activity) {
    activityVisible = false;
    if (!isWithinOpeningHours()) {
      setKeepScreenOn(activity, false);
    }
  }

  private static boolean isWithinOpeningHours() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // 24h format.
    final int startHour = 9;
    final int endHour = 21;

    // 9 is inclusive and 21 exclusive: 20:59 counts as open, 21:00 as closed.
    return hour >= startHour && hour < endHour;
  }

  private static void setKeepScreenOn(Activity activity, boolean on) {
    if (on) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private static final class StoreModeTask implements Runnable {
    private static WeakReference<Activity> activityRef;

    /**
     * Outside opening hours it only clears the screen flag; while the activity is visible it does
     * nothing and is not posted again; otherwise it restarts the app if the activity is still
     * reachable.
     */
    @Override
    public final void run() {
      Activity activity = activityRef != null ? activityRef.get() : null;
      if (!isOpenNow()) {
        if (activity != null) {
          setKeepScreenOn(activity, false);
        }
        return;
      }
      if (isActivityVisible()) {
        return;
      }

      if (activity != null) {
        AppOpeningManager.restartApp(activity, true);
      }
    }
  }
}
