package com.talrerel.osmose.android.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.database2.DataCaches;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The catalogue screens, started from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CatalogueTest {

  @BeforeClass
  public static void startServer() throws IOException {
    AppLauncher.startServer();
  }

  @AfterClass
  public static void stopServer() {
    AppLauncher.stopServer();
  }

  /** Job 10: the drawer's catalogue entry, a catalogue, its main categories, a category's furniture. */
  @Test
  public void browsesCatalogueToFurnitureGrid() throws Exception {
    final Activity catalog = openCategory("Tables");
    assertTrue(texts(catalog).contains("Table Oslo"));
  }

  /** Job 12: the furniture sheet; add it to the cart, bookmark it. */
  @Test
  public void furnitureSheetAddsToCartAndBookmarks() throws Exception {
    final Activity catalog = openCategory("Tables");
    click(catalog, "Table Oslo");
    click(catalog, "Ajouter au panier");
    assertTrue(texts(catalog).contains("Produit ajouté au panier"));
    click(catalog, "Favoris");
    assertTrue(DataCaches.getBookmarkStorage().containsFurniture(1000L));
    // The same button takes the bookmark off again.
    click(catalog, "Favoris");
    assertFalse(DataCaches.getBookmarkStorage().containsFurniture(1000L));
  }

  /** Job 15: a bookmarked furniture listed in the favourites, opened, then removed. */
  @Test
  public void favouritesListOpenAndRemove() throws Exception {
    final Activity catalog = openCategory("Tables");
    click(catalog, "Table Oslo");
    click(catalog, "Favoris");
    drawer(catalog, "Favoris");
    final Activity bookmarks = next();
    assertTrue(texts(bookmarks).contains("Table Oslo"));
    click(bookmarks, "Table Oslo");
    assertEquals(CatalogActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    View item = find(bookmarks.getWindow().getDecorView(), "Table Oslo");
    while (!item.isLongClickable()) {
      item = (View) item.getParent();
    }
    item.performLongClick();
    idle();
    click(bookmarks, "Supprimer");
    assertFalse(DataCaches.getBookmarkStorage().containsFurniture(1000L));
  }

  /** Home, drawer's catalogue entry, the dining catalogue, then the category. */
  static Activity openCategory(final String category) throws Exception {
    drawer(AppLauncher.launch(), "Catalogue");
    final Activity catalog = next();
    click(catalog, "Salle à manger");
    click(catalog, category);
    return catalog;
  }

  static List<String> texts(final Activity activity) {
    return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
  }

  /** Swipes the drawer open and clicks the entry. */
  static void drawer(final Activity activity, final String entry) {
    final DrawerLayout drawer = activity.findViewById(R.id.activity_base_drawer_layout);
    drawer.openDrawer(GravityCompat.START);
    for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
      // The frames of the drawer's slide, which Robolectric does not draw.
      drawer.computeScroll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    click(activity.findViewById(R.id.activity_base_drawer_list), entry);
  }

  /** Clicks the shown view with the text (or its first clickable parent). */
  static void click(final Activity activity, final String text) {
    click(activity.getWindow().getDecorView(), text);
  }

  static void click(final View root, final String text) {
    View view = find(root, text);
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
    idle();
  }

  static View find(final View view, final String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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

  /** Starts the activity the app asked for last and lets it load. */
  static Activity next() throws Exception {
    final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    final Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    idle();
    return activity;
  }

  static void idle() {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
