package com.talrerel.osmose.android.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.views.InteractiveImageView;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The home screen, as the app reaches it from its launcher activity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends RunningAppTest {

  /** The hints' flags are cached for the process: each test starts as a first start does. */
  @Before
  public void firstStart() {
    Preferences.resetScreenHelp();
  }

  /** The home page from the cache shows its shortcuts; a category shortcut opens the catalogue. */
  @Test
  public void homePageShortcutOpensItsCategory() throws Exception {
    final Activity home = AppLauncher.launch();
    assertTrue(AppLauncher.visibleTexts(home.getWindow().getDecorView()).contains("Table Oslo"));

    Screens.tap(home, "Tables");

    assertEquals(CatalogActivity.class.getName(), Screens.awaitNext());
  }

  /** A tap on the trend photo's marker shows the furniture's popup; its buttons open the sheet and the 3D view. */
  @Test
  public void trendMarkerShowsFurnitureAndOpensItsSheet() throws Exception {
    final Activity home = AppLauncher.launch();
    final View photo = find(home.getWindow().getDecorView(), InteractiveImageView.class);
    final long now = SystemClock.uptimeMillis();
    final float x = photo.getWidth() / 2f;
    final float y = photo.getHeight() / 2f;
    photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

    assertTrue(Screens.waitFor(() -> home.findViewById(R.id.item_popup_name) != null, 20_000));
    assertEquals("Table Oslo", ((TextView) home.findViewById(R.id.item_popup_name)).getText().toString());
    home.findViewById(R.id.item_popup_infos).performClick();

    assertEquals(CatalogActivity.class.getName(), Screens.awaitNext());
    home.findViewById(R.id.item_popup_visualize).performClick();
    assertEquals(1000L, Screens.configuratorState().project.allConfigurations().get(0).furniture().id());
  }

  /** A first start shows the home screen's hint (as text) once; the help menu shows it again. */
  @Test
  public void hintShowsOnceThenFromTheHelpMenu() throws Exception {
    final Activity home = AppLauncher.launch();
    final TextView hint = home.findViewById(R.id.showcase_main_text);
    assertEquals("Parcourez le catalogue depuis ce bouton.\n\nRetrouvez toutes les réponses dans la FAQ.",
        hint.getText().toString());
    home.findViewById(R.id.showcase_close_button).performClick();
    assertNull(home.findViewById(R.id.showcase_main_text));
    assertFalse(Preferences.isEnabled("HOME_SCREEN_CATALOG_ID"));

    final Toolbar toolbar = home.findViewById(R.id.activity_base_toolbar);
    toolbar.getMenu().performIdentifierAction(R.id.menu_open_help, 0);
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(home.findViewById(R.id.showcase_main_text));
  }

  /** A home screen the user leaves takes the timer of its slides' auto-scroll with it. */
  @Test
  public void leftHomeScreenLeavesNoSlideTimerRunning() throws Exception {
    final Activity home = AppLauncher.launch();
    final Set<Thread> before = timerThreads();
    final ActivityController<? extends Activity> left = Robolectric.buildActivity(home.getClass(), home.getIntent()).setup();
    Screens.run(2000);
    final Set<Thread> started = timerThreads();
    started.removeAll(before);
    assertFalse(started.isEmpty());

    left.pause().stop().destroy();
    for (final Thread timer : started) {
      timer.join(2000);
    }
    assertTrue(started.stream().noneMatch(Thread::isAlive));
  }

  private static Set<Thread> timerThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
  }

  private static <T extends View> T find(final View view, final Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        final T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The furniture shortcut opens that furniture in the configurator. */
  @Test
  public void furnitureShortcutOpensItIn3d() throws Exception {
    Screens.tap(AppLauncher.launch(), "Table Oslo");
    assertEquals(1000L, Screens.configuratorState().project.allConfigurations().get(0).furniture().id());
  }

}
