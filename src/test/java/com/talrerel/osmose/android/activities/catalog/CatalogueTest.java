/*
 * Walks the catalogue, furniture sheet, favourites, search and navigation drawer as a user would,
 * under Robolectric. Views are found by their visible French labels, and what each screen shows is
 * read back through texts. openCategory is the common way in (home, drawer, the dining catalogue,
 * then a category), and later taps assume the activity it returns stays in front. drawer and slide
 * stand in for the drawer's animation, stepping its scroll while moving the main looper clock.
 * Outcomes are checked in shown texts, started intents, and shared stores such as bookmark
 * storage, cart rows and the configurator's scene.
 */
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
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.BookmarksActivity;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SettingsActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.clone.CartScreenTest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The catalogue screens, started from the home screen's drawer. */
public class CatalogueTest extends RunningAppTest {

  /** The croutons' queue is static: the last test's croutons would wait before this one's. */
  @Before
  public void dropCroutons() {
    Crouton.cancelAllCroutons();
  }

  /**
   * The drawer's catalogue entry, a catalogue, its main categories, a category's furniture;
   * back to the main categories, then all the catalogue's products with their prices.
   */
  @Test
  public void browsesCatalogueToFurnitureGrid() throws Exception {
    final Activity catalog = openCategory("Tables");
    assertTrue(texts(catalog).contains("Table Oslo"));
    // Back leaves the category for the catalogue's root inside the same activity; the run that
    // follows lets the list redraw before it is read.
    catalog.onBackPressed();
    Screens.run(1000);
    // The root lists the main categories only, not the sub-category "Pièces".
    assertTrue(texts(catalog).containsAll(List.of("Tables", "Chaises", "Séjour")));
    assertFalse(texts(catalog).contains("Pièces"));
    // "Tous les produits" lists the whole catalogue. The grid's price carries a trailing asterisk
    // ("299 EUR*"), unlike the sheet's "299 EUR".
    Screens.tap(catalog, "Tous les produits");
    assertTrue(texts(catalog).containsAll(List.of("Table Oslo", "299 EUR*", "Chaise Oslo", "Salle claire")));
  }

  /** The furniture sheet: its collection line, price, 3D, web page, reviews; add it to the cart in its default variant, bookmark it. */
  @Test
  public void furnitureSheet() throws Exception {
    final Activity catalog = openCategory("Tables");
    Screens.tap(catalog, "Table Oslo");
    // The sheet fills in asynchronously. waitFor polls for up to 10 000 ms until the price shows,
    // and the assertion fails if it never appears.
    assertTrue(Screens.waitFor(() -> texts(catalog).contains("299 EUR"), 10_000));
    // The message argument prints every shown text when the collection line is missing.
    assertTrue(texts(catalog).toString(), texts(catalog).contains("Collection : Oslo"));
    Screens.tap(catalog, "Voir en 3D");
    // The configuration is loaded in the background before the 3D screen is started.
    assertEquals(VisualizationActivity.class.getName(), Screens.awaitNext());
    Screens.tap(catalog, "Voir sur le site");
    // Only the started intent's data URI is compared; its action and the app that would handle it
    // are not checked.
    assertEquals(Uri.parse("https://www.example.com/table-oslo"),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    // The reviews link is found by its label; tapping it shows the review text checked next.
    Screens.tap(catalog, "Aucun avis");
    assertTrue(texts(catalog).contains("Solide et belle."));
    Screens.tap(catalog, "Ajouter au panier");
    Screens.run(2000);
    assertTrue(texts(catalog).contains("Produit ajouté au panier"));
    // The table goes to the cart in its default variant, though the catalogue lists the other one first.
    assertEquals("Chêne", CartScreenTest.cartRows().get(0).getConfiguration().furniture().currentVariant().get().name());
    // "Favoris" here is the sheet's bookmark toggle, and id 1000 is the table shown on the sheet.
    Screens.tap(catalog, "Favoris");
    assertTrue(DataCaches.getBookmarkStorage().containsFurniture(1000L));
    // The same button takes the bookmark off again.
    Screens.tap(catalog, "Favoris");
    assertFalse(DataCaches.getBookmarkStorage().containsFurniture(1000L));
  }

  /** A bookmarked furniture listed in the favourites, opened, then removed. */
  @Test
  public void favouritesListOpenAndRemove() throws Exception {
    final Activity catalog = openCategory("Tables");
    Screens.tap(catalog, "Table Oslo");
    // Bookmarks the table from its sheet, so the favourites list reached next holds it.
    Screens.tap(catalog, "Favoris");
    final Activity bookmarks = Screens.openFromDrawer(catalog, NavigationItem.NavigationType.BOOKMARKS);
    Screens.run(1000);
    assertTrue(texts(bookmarks).contains("Table Oslo"));
    Screens.tap(bookmarks, "Table Oslo");
    // Opening a favourite starts the catalogue activity, seen only as the next started intent, so
    // the bookmarks screen stays in use for the long click.
    assertEquals(CatalogActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    // A long click on the row opens the menu that offers "Supprimer".
    Screens.tappable(bookmarks.getWindow().getDecorView(), "Table Oslo").performLongClick();
    Screens.run(1000);
    Screens.tap(bookmarks, "Supprimer");
    assertFalse(DataCaches.getBookmarkStorage().containsFurniture(1000L));
  }

  /** The drawer's search, a catalogue's search panel, a text, the results. */
  @Test
  public void searchesByText() throws Exception {
    final Activity search = Screens.openFromDrawer(AppLauncher.launch(), NavigationItem.NavigationType.SEARCH);
    Screens.run(1000);
    Screens.tap(search, "Salle à manger");
    assertTrue(texts(search).containsAll(List.of("Table Oslo", "Chaise Oslo")));
    // findEdit returns the first shown EditText in depth-first order, which here is the search
    // panel's text field.
    findEdit(search.getWindow().getDecorView()).setText("Chaise");
    // The panel's search button, after the toolbar's title of the same text.
    final ArrayList<View> buttons = new ArrayList<>();
    search.getWindow().getDecorView().findViewsWithText(buttons, "Rechercher", View.FIND_VIEWS_WITH_TEXT);
    buttons.get(buttons.size() - 1).performClick();
    Screens.run(2000);
    assertTrue(texts(search).contains("Chaise Oslo"));
    assertFalse(texts(search).contains("Table Oslo"));
  }

  /** On a tablet the open search panel offers the catalogue's fields; a width range keeps the chair only. */
  @Test
  @Config(qualifiers = "sw720dp-port")
  public void searchesByDimensionField() throws Exception {
    final Activity search = Screens.openFromDrawer(AppLauncher.launch(), NavigationItem.NavigationType.SEARCH);
    Screens.run(1000);
    Screens.tap(search, "Salle à manger");
    final ArrayList<View> titles = new ArrayList<>();
    search.getWindow().getDecorView().findViewsWithText(titles, "Largeur", View.FIND_VIEWS_WITH_TEXT);
    // The title's parent holds each field's title followed by its row, so the row is found by
    // index from the title.
    final ViewGroup fields = (ViewGroup) titles.get(0).getParent();
    // The field's row follows its title: the minimum, then the maximum.
    ((EditText) ((ViewGroup) fields.getChildAt(fields.indexOfChild(titles.get(0)) + 1)).getChildAt(1)).setText("100");
    // The panel's search button, after the toolbar's title of the same text.
    search.getWindow().getDecorView().findViewsWithText(titles, "Rechercher", View.FIND_VIEWS_WITH_TEXT);
    // findViewsWithText appends to the list, so the "Largeur" matches stay first and the last
    // entry is still the panel's search button.
    titles.get(titles.size() - 1).performClick();
    Screens.run(2000);
    // The search closed the panel; its close button changes nothing more and Screens lays the results out first.
    Screens.tap(search, "Fermer");
    assertTrue(texts(search).contains("Chaise Oslo"));
    assertFalse(texts(search).contains("Table Oslo"));
  }

  /** Parametric furniture: the default dimensions, a door count, then the fitting furniture to the cart. */
  @Test
  public void parametricDimensionsAndDoorCount() throws Exception {
    final Activity catalog = openCategory("Sur mesure");
    Screens.tap(catalog, "Suivant");
    // Between the two "Suivant" steps, "1" picks the door count; the first step accepts the
    // default dimensions.
    Screens.tap(catalog, "1");
    Screens.tap(catalog, "Suivant");
    final CatalogView controller =
        (CatalogView) ((BaseActivity) catalog).getController(ActivityType.ControllerType.CATALOG_IN_ACTIVITY);
    // Once dimensions and door count are confirmed, the catalogue controller must hold parametric
    // information, which then filters the furniture offered.
    assertTrue(controller.getParametricInformation().isPresent());
    Screens.tap(catalog, "Table Oslo");
    Screens.tap(catalog, "Ajouter au panier");
    Screens.run(2000);
    assertTrue(texts(catalog).contains("Produit ajouté au panier"));
  }

  /** A sub-category's room photo, then its predefined project, opened in the configurator. */
  @Test
  public void opensRoomPhotoAndPredefinedProjectFromCategory() throws Exception {
    final Activity catalog = openCategory("Séjour");
    Screens.tap(catalog, "Pièces");
    Screens.tap(catalog, "Salle claire");
    // startNext builds the activity the tap started; only its class is compared.
    assertEquals(VisualizationActivity.class, Screens.startNext().getClass());
    Screens.run(3000);
    // The ProjectState object is held here, so the later check after "Salon Oslo" sees only
    // changes made to this same object's project field.
    final ProjectState scene = ConfiguratorController.getPriceService().getSceneController().currentChange;
    assertEquals(EnvironmentType.SERVER_CAPTURE, scene.project.environment().type());
    Screens.tap(catalog, "Salon Oslo");
    Screens.run(3000);
    // The project opened from "Salon Oslo" must hold, as its first configuration, the furniture
    // with id 1000.
    assertEquals(1000L, scene.project.configurations.values().iterator().next().furniture().id());
  }

  /** A room photo opened while the 3D view shows a furniture: the engine goes to the photo's frozen mode. */
  @Test
  public void opensRoomPhotoAfterFurnitureIn3d() throws Exception {
    final Activity sheet = openCategory("Tables");
    Screens.tap(sheet, "Table Oslo");
    Screens.tap(sheet, "Voir en 3D");
    // Builds the 3D screen and gives the furniture three seconds to load before the room photo is
    // opened.
    Screens.startNext();
    Screens.run(3000);
    // openCategory launches a new home, so the room photo is opened while the engine still holds
    // the furniture view.
    final Activity catalog = openCategory("Séjour");
    Screens.tap(catalog, "Pièces");
    Screens.tap(catalog, "Salle claire");
    Screens.run(3000);
    // The engine's mode is read from the shared CommandFactory instance, which the two screens
    // have in common.
    assertEquals(RenderModeManager.RenderMode.RENDER_MODE_FREEZE, CommandFactory.instance.context.modeState.mode);
  }

  /** The home's toolbar button opens the drawer; the drawer's entries start their screens. */
  @Test
  public void drawerEntriesOpenTheirScreens() throws Exception {
    final Activity home = AppLauncher.launch();
    ((Toolbar) home.findViewById(R.id.activity_base_toolbar)).getChildAt(0).performClick();
    // The toolbar's first child is taken as the navigation button; slide then runs the drawer's
    // animation until it is open.
    assertTrue(slide(home.findViewById(R.id.activity_base_drawer_layout)));
    // A LinkedHashMap keeps insertion order, so the entries are tapped in the order listed. drawer
    // opens the drawer again before each tap.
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
      // Screens started by explicit intents are compared by class name. The share and web entries
      // start intents with no component here, so their action is compared instead.
      assertEquals(screen.getValue(), intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
    }
  }

  /**
   * Searches depth-first in pre-order and skips views that are not shown. It returns null when no
   * shown EditText is found, and the callers then fail on that null.
   */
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
    // Each call launches a new home screen, so a test can reach a category again from a clean
    // start.
    final Activity catalog = Screens.openFromDrawer(AppLauncher.launch(), NavigationItem.NavigationType.CATALOG);
    // Lets the catalogue list load before its entries are tapped by label.
    Screens.run(1000);
    Screens.tap(catalog, "Salle à manger");
    Screens.tap(catalog, category);
    return catalog;
  }

  /**
   * Reads what the whole window shows, dialogs excluded, through the decor view.
   */
  static List<String> texts(final Activity activity) {
    return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
  }

  /** Swipes the drawer open and clicks the entry. */
  static void drawer(final Activity activity, final String entry) throws InterruptedException {
    final DrawerLayout drawer = activity.findViewById(R.id.activity_base_drawer_layout);
    // openDrawer only starts the animation; slide steps it to the end so the entries can be
    // tapped.
    drawer.openDrawer(GravityCompat.START);
    slide(drawer);
    Screens.tap(activity.findViewById(R.id.activity_base_drawer_list), entry);
  }

  /** Runs the frames of the drawer's slide, which Robolectric does not draw; true once open. */
  static boolean slide(final DrawerLayout drawer) {
    // Takes at most 50 steps of 20 ms, one second of looper time. slide returns false if the
    // drawer is still not open after that.
    for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
      drawer.computeScroll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    return drawer.isDrawerOpen(GravityCompat.START);
  }

  /** On another screen the drawer's home entry goes back to the home screen. */
  @Test
  public void drawerHomeEntryLeadsHome() throws Exception {
    final Activity catalog = Screens.openFromDrawer(AppLauncher.launch(), NavigationItem.NavigationType.CATALOG);
    drawer(catalog, "Accueil");
    // The home entry's result is read as the next started intent rather than as a built activity.
    assertEquals(HomeActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
  }
}
