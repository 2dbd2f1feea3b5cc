/*
 * Static helpers that move a running app forward. run() advances the Robolectric main looper and
 * sleeps so background threads progress; waitFor() polls a condition between such runs; the tap,
 * dialog and next-activity helpers build on both. Started activities are read from the application
 * shadow's queue, and each nextStarted() call removes one, so a helper that returns an intent
 * leaves building that activity to its caller. Views are found by exact text through a depth-first
 * search that first lays RecyclerViews out tall enough to bind their rows.
 */
package com.talrerel.osmose.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.mapping.ProjectState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the screens the way a user does, for tests that run the app from AppLauncher.launch(). */
public final class Screens {

  private Screens() {
  }

  /** Lets the app's main thread and its background work run for a while. */
  public static void run(final long millis) throws InterruptedException {
    // Each turn counts 100 toward millis: run(300) makes three turns, each idling the looper 50 ms
    // and sleeping 50 ms.
    for (long waited = 0; waited < millis; waited += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  /** Waits up to millis for the condition, letting the app run; returns whether it came true. */
  public static boolean waitFor(final BooleanSupplier condition, final long millis) throws InterruptedException {
    final long end = System.currentTimeMillis() + millis;
    // The condition is checked before any waiting, so one that already holds returns true without
    // running the app.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) {
        return false;
      }
      // Each wait is run(100), which is two turns.
      run(100);
    }
    return true;
  }

  /** The next activity the app asked for, taken from the queue (none: null). */
  public static Intent nextStarted() {
    // The intent is removed from the queue, so a second call returns the next one or null.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The state the app hands to the configurator screen it started (another screen: fails). */
  public static ProjectState configuratorState() throws InterruptedException {
    // Two seconds for the app to queue the configurator, which must then be first in the queue.
    run(2000);
    final Intent configurator = nextStarted();
    assertEquals(VisualizationActivity.class.getName(), configurator.getComponent().getClassName());
    // The state travels as a Serializable extra keyed by the name of UiFlag.STATE_TO_LOAD.
    return (ProjectState) configurator.getSerializableExtra(ScreenView.UiFlag.STATE_TO_LOAD.name());
  }

  /** Starts the next activity the app asks for, waiting up to ten seconds for it (none: fails). */
  public static Activity startNext() throws Exception {
    // The one-element array lets the lambda keep the intent it removed from the queue, so it is
    // not lost.
    final Intent[] next = new Intent[1];
    if (!waitFor(() -> (next[0] = nextStarted()) != null, 10_000)) {
      throw new AssertionError("the app started no activity");
    }
    // The activity is built and taken through setup here; the app only queued its intent.
    return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
        .setup().get();
  }

  /** Waits up to a minute for the app to ask for an activity; returns its class name (none: null). */
  public static String awaitNext() throws InterruptedException {
    final Intent[] next = new Intent[1];
    // Only the class name is returned; the activity is not built.
    return waitFor(() -> (next[0] = nextStarted()) != null, 60_000) ? next[0].getComponent().getClassName() : null;
  }

  /** The drawer's entry of that type, tapped: the screen it opens. */
  public static Activity openFromDrawer(final Activity screen, final NavigationItem.NavigationType type) throws Exception {
    ((BaseActivity) screen).onViewItemClicked(NavigationItem.forType(type));
    return startNext();
  }

  /** Taps the view that shows this text on the screen (see tappable). */
  public static void tap(final Activity screen, final String text) throws InterruptedException {
    tap(screen.getWindow().getDecorView(), text);
  }

  /** Taps the view under root (a list, a dialog's window) that shows this text (see tappable). */
  public static void tap(final View root, final String text) throws InterruptedException {
    tappable(root, text).performClick();
    // Gives the click's handlers 300 ms to run before the caller goes on.
    run(300);
  }

  /**
   * The view under root with this text, or its first parent that takes taps, once every row of the lists under root
   * is laid out (none shows the text: fails).
   */
  public static View tappable(final View root, final String text) throws InterruptedException {
    // Rows bound by the first layout attach their listeners on the next turn of the main thread.
    find(root, text);
    run(300);
    // A screen that loads its data in the background shows the text a moment later (on a slow machine, seconds).
    final View[] found = new View[1];
    waitFor(() -> (found[0] = find(root, text)) != null, 10_000);
    View view = found[0];
    if (view == null) {
      throw new AssertionError("no view shows " + text + ": " + AppLauncher.visibleTexts(root));
    }
    // Walks up to the first ancestor that has a click listener. The walk stops at the view whose
    // parent is not a View, and that view is returned even without a listener.
    while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
      view = (View) view.getParent();
    }
    return view;
  }

  /** Types the address in the e-mail dialog in front, confirms it, and returns the mail that the app then starts. */
  public static Intent mailTo(final String address) throws InterruptedException {
    ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_email_dialog_input)).setText(address);
    confirm();
    // 1700 ms for the app to queue the mail; the result is null if nothing was queued.
    run(1700);
    return nextStarted();
  }

  /** Taps the positive button of the dialog in front. */
  public static Dialog confirm() throws InterruptedException {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // android.R.id.button1 is the positive button of an alert dialog.
    dialog.findViewById(android.R.id.button1).performClick();
    run(300);
    return dialog;
  }

  private static View find(final View view, final String text) {
    if (view instanceof RecyclerView) {
      // The width is kept and the height forced to 20000 px, so the list binds every row that fits
      // in that height.
      view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
      view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getTop() + 20000);
    }
    // contentEquals needs the whole text to match, and the first match in depth-first order wins.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        final View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
