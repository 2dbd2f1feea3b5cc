package com.talrerel.osmose.android.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.BookmarksActivity;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.SettingsActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.database2.DataCaches;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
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

  /** The croutons' queue is static: the last test's croutons would wait before this one's. */
  @Before
  public void dropCroutons() {
    Crouton.cancelAllCroutons();
  }

  /**
   * Job 10: the drawer's catalogue entry, a catalogue, its main categories, a category's furniture;
   * back to the main categories, then all the catalogue's products with their prices.
   */
  @Test
  public void browsesCatalogueToFurnitureGrid() throws Exception {
    final Activity catalog = openCategory("Tables");
    assertTrue(texts(catalog).contains("Table Oslo"));
    catalog.onBackPressed();
    idle();
    // The root lists the main categories only, not the sub-category "Pièces".
    assertTrue(texts(catalog).containsAll(List.of("Tables", "Chaises", "Séjour")));
    assertFalse(texts(catalog).contains("Pièces"));
    click(catalog, "Tous les produits");
    assertTrue(texts(catalog).containsAll(List.of("Table Oslo", "299 EUR*", "Chaise Oslo", "Salle claire")));
  }

  /** Job 12: the furniture sheet: price, 3D, web page, reviews; add it to the cart, bookmark it. */
  @Test
  public void furnitureSheet() throws Exception {
    final Activity catalog = openCategory("Tables");
    click(catalog, "Table Oslo");
    assertTrue(texts(catalog).contains("299 EUR"));
    click(catalog, "Voir en 3D");
    assertEquals(VisualizationActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    click(catalog, "Voir sur le site");
    assertEquals(Uri.parse("https://www.example.com/table-oslo"),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    click(catalog, "Aucun avis");
    assertTrue(texts(catalog).contains("Solide et belle."));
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
    clickable(bookmarks.getWindow().getDecorView(), "Table Oslo").performLongClick();
    idle();
    click(bookmarks, "Supprimer");
    assertFalse(DataCaches.getBookmarkStorage().containsFurniture(1000L));
  }

  /** Job 11: the drawer's search, a catalogue's search panel, a text, the results. */
  @Test
  public void searchesByText() throws Exception {
    drawer(AppLauncher.launch(), "Recherche");
    final Activity search = next();
    click(search, "Salle à manger");
    assertTrue(texts(search).containsAll(List.of("Table Oslo", "Chaise Oslo")));
    findEdit(search.getWindow().getDecorView()).setText("Chaise");
    click(search, "Rechercher");
    assertTrue(texts(search).contains("Chaise Oslo"));
    assertFalse(texts(search).contains("Table Oslo"));
  }

  /** Job 13: parametric furniture: the default dimensions, a door count, then the fitting furniture to the cart. */
  @Test
  public void parametricDimensionsAndDoorCount() throws Exception {
    final Activity catalog = openCategory("Sur mesure");
    click(catalog, "Suivant");
    click(catalog, "1");
    click(catalog, "Suivant");
    final CatalogView controller =
        (CatalogView) ((BaseActivity) catalog).getController(ActivityType.ControllerType.CATALOG_IN_ACTIVITY);
    assertTrue(controller.getParametricInformation().isPresent());
    click(catalog, "Table Oslo");
    click(catalog, "Ajouter au panier");
    assertTrue(texts(catalog).contains("Produit ajouté au panier"));
  }

  /** Job 14: a room photo opened from its category, a sub-category. */
  @Test
  public void opensRoomPhotoFromCategory() throws Exception {
    final Activity catalog = openCategory("Séjour");
    click(catalog, "Pièces");
    click(catalog, "Salle claire");
    assertEquals(VisualizationActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  /** Job 35: the home's toolbar button opens the drawer; the drawer's entries start their screens. */
  @Test
  public void drawerEntriesOpenTheirScreens() throws Exception {
    final Activity home = AppLauncher.launch();
    ((Toolbar) home.findViewById(R.id.activity_base_toolbar)).getChildAt(0).performClick();
    assertTrue(slide(home.findViewById(R.id.activity_base_drawer_layout)));
    final Map<String, String> screens = new LinkedHashMap<>();
    screens.put("Recherche", CatalogActivity.class.getName());
    screens.put("Catalogue", CatalogActivity.class.getName());
    screens.put("Favoris", BookmarksActivity.class.getName());
    screens.put("Panier", CartActivity.class.getName());
    screens.put("Partager le magasin", Intent.ACTION_CHOOSER);
    screens.put("Site web", Intent.ACTION_VIEW);
    screens.put("Paramètres", SettingsActivity.class.getName());
    for (final Map.Entry<String, String> screen : screens.entrySet()) {
      drawer(home, screen.getKey());
      final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(screen.getValue(), intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
    }
  }

  static EditText findEdit(final View view) {
    if (view instanceof EditText && view.isShown()) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        final EditText found = findEdit(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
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
    slide(drawer);
    final RecyclerView list = activity.findViewById(R.id.activity_base_drawer_list);
    if (clickable(list, entry) == null) {
      list.scrollToPosition(list.getAdapter().getItemCount() - 1);
      idle();
    }
    click(list, entry);
  }

  /** Runs the frames of the drawer's slide, which Robolectric does not draw; true once open. */
  static boolean slide(final DrawerLayout drawer) {
    for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
      drawer.computeScroll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    return drawer.isDrawerOpen(GravityCompat.START);
  }

  /** Clicks the shown view with the text (or its first clickable parent). */
  static void click(final Activity activity, final String text) {
    click(activity.getWindow().getDecorView(), text);
  }

  static void click(final View root, final String text) {
    clickable(root, text).performClick();
    idle();
  }

  /** The shown view with the text, or its first clickable parent; null when none is clickable. */
  static View clickable(final View view, final String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
      for (View parent = view; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
        if (parent.isClickable()) {
          return parent;
        }
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        final View found = clickable(((ViewGroup) view).getChildAt(i), text);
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
