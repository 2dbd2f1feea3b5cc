package com.talrerel.osmose.android.activities.recap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.google.ar.core.ArCoreApk;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.catalog.MultiCatalogFragment;
import com.talrerel.osmose.android.activities.fragments.camera.WhitePageCameraTest;
import com.talrerel.osmose.android.activities.partchooser.PartChooserFragment;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.app.state.ArStateController.ArState;
import com.talrerel.osmose.core.app.state.ConfiguratorModel.ConfiguratorState;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.tracking.vuforia.VuforiaSession;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** The 3D configurator (VisualizationActivity), opened from the app's screens. */
public class VisualizationTest extends RunningAppTest {

  /**
   * The furniture sheet's "see in 3D" opens the configurator, the table shows; a drag orbits, a pinch zooms;
   * the top bar shows its name and price; its bookmark button bookmarks it, its web button opens its page.
   */
  @Test
  public void furnitureShownIn3dAndOrbited() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final VisualizationEngine engine = CommandFactory.instance.context;
    assertEquals(1, engine.scene.items.size);
    // The load's turn around the table ends.
    assertTrue(Screens.waitFor(() -> engine.camera.tweenController.active, 5000));
    final Vector3 camera = engine.context.perspectiveCamera.position;
    final Vector3 table = engine.scene.items.first().getMinBounds().updateSimplex(new Vector3());
    final float yaw = yaw(camera, table);
    drag(glView(screen), 100, 200, 220, 200);
    // The drag's way round (the camera's own turn goes the other way).
    assertTrue((yaw(camera, table) - yaw + 540) % 360 - 180 < -20);
    final float distance = camera.dst(table);
    pinch(glView(screen), 150, 10, 40, 240);
    assertTrue(camera.dst(table) < distance * 0.95f);
    // The top bar: the table's name and price; its bookmark and web page buttons.
    assertTrue(shows(screen, DataLayer.furnitures().getFurniture(1000).name()) && shows(screen, "299"));
    pressButton(configurator(screen), ButtonManager.ButtonKey.BOOKMARKS);
    assertTrue(Screens.waitFor(() -> DataCaches.getBookmarkStorage().containsFurniture(1000)
        && configurator(screen).views.getButtonView(ButtonManager.ButtonKey.BOOKMARKS).isActivated(), 5000));
    pressButton(configurator(screen), ButtonManager.ButtonKey.WEB);
    assertEquals("https://www.example.com/table-oslo", shadowOf(screen).getNextStartedActivity().getDataString());
  }

  /** The camera's angle around the vertical through the point, in degrees. */
  static float yaw(final Vector3 camera, final Vector3 point) {
    return (float) Math.toDegrees(Math.atan2(camera.x - point.x, camera.z - point.z));
  }

  /** Once the 3D screen is left (back), the sheet's "see in 3D" shows the table in a new screen. */
  @Test
  public void leftScreenGivesWayToANewOne() throws Exception {
    final Activity home = AppLauncher.launch();
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    final BaseActivity sheet = (BaseActivity) Screens.startNext();
    final ActivityController<VisualizationActivity> left = seeIn3d(sheet);
    left.get().onBackPressed();
    assertTrue(left.get().isFinishing());
    left.pause().stop().destroy();
    final VisualizationEngine engine = CommandFactory.instance.context;
    // Back on the sheet.
    final VisualizationActivity screen = seeIn3d(Robolectric.buildActivity(sheet.getClass(), sheet.getIntent()).setup().get()).get();
    assertEquals(ConfiguratorState.DISPLAYED, service().stateLoader.state);
    assertNotEquals(engine, CommandFactory.instance.context);
    assertEquals(1, CommandFactory.instance.context.scene.items.size);
    // The left screen's table, which the new scene never had, is not removed from it: no error shows.
    assertFalse(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains(Model.instance().text(Strings.ERROR_ON_MODEL_REMOVE)));
  }

  /** A turned 3D screen still shows the table; one recreated from its saved state keeps the project. */
  @Test
  public void turnedOrRecreatedScreenKeepsTheTable() throws Exception {
    final Activity home = AppLauncher.launch();
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    final ActivityController<VisualizationActivity> screen = seeIn3d((BaseActivity) Screens.startNext());
    RuntimeEnvironment.setQualifiers("+land");
    screen.configurationChange();
    assertEquals(1, CommandFactory.instance.context.scene.items.size);
    screen.recreate();
    assertEquals(1, service().getSceneController().currentChange.project.allConfigurations().size());
  }

  /**
   * The home screen's AR entry (ConfiguratorOpener.openDefault) opens the configurator in
   * AR; on ARCore (as the device's ARCore check stores it) the floor is found and the scene asks
   * for furniture; the switch button goes back to 3D.
   */
  @Test
  public void arOnArCoreFindsTheFloor() throws Exception {
    final Activity home = AppLauncher.launch();
    Preferences.setBoolean(home, "IS_AR_CORE_AVAILABLE", true);
    ConfiguratorOpener.openDefault();
    final Activity ar = Screens.startNext();
    assertTrue(Screens.waitFor(() -> service().getSceneController().partState == ArState.AR_NEEDS_FURNIURE, 10_000));
    assertEquals(Mode3d.AR, service().getSceneController().mode);
    pressButton(configurator((VisualizationActivity) ar), ButtonManager.ButtonKey.SWITCH_360);
    assertTrue(Screens.waitFor(() -> service().getSceneController().mode == Mode3d.VIEWER, 10_000));
  }

  /**
   * On ARCore, the table's 3D screen switched to AR ("VOIR CHEZ MOI", "MARQUEUR") and then left: the AR camera's
   * image (its shader) is released with the screen.
   */
  @Test
  public void arCameraReleasedWithTheScreen() throws Exception {
    final Activity home = AppLauncher.launch();
    Preferences.setBoolean(home, "IS_AR_CORE_AVAILABLE", true);
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    final ActivityController<VisualizationActivity> ar = seeIn3d((BaseActivity) Screens.startNext());
    Screens.tap(ar.get(), "VOIR CHEZ MOI");
    Screens.tap(ar.get(), "MARQUEUR");
    // The camera's frames find the floor.
    assertTrue(Screens.waitFor(() -> service().getSceneController().partState == ArState.AR_INITIALIZING, 10_000));
    ar.get().onBackPressed();
    ar.pause().stop().destroy();
    assertEquals(0, ShaderProgram.getNumManagedShaderPrograms());
  }

  /**
   * With AR and the room photo both offered: "see at home" opens on its two entries; the marker's switches to AR
   * (a device without ARCore, with a back camera): once the camera runs, its loading overlay shows no text while the
   * marker is searched and while it is tracked.
   * The AR screen left (back), the sheet's "see in 3D" shows the table in 3D again, not in AR.
   */
  @Test
  @Config(shadows = WhitePageCameraTest.PhotoCamera.class)
  public void cameraModesMenuOpensOnItsEntries() throws Exception {
    ArCoreApk.supported = false;
    final Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    final Activity home = AppLauncher.launch();
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    final BaseActivity sheet = (BaseActivity) Screens.startNext();
    final ActivityController<VisualizationActivity> ar = seeIn3d(sheet);
    final VisualizationActivity screen = ar.get();
    Screens.tap(screen, "VOIR CHEZ MOI");
    assertTrue(shows(screen, "PHOTO DE LA PIÈCE"));
    Screens.tap(screen, "MARQUEUR");
    assertTrue(Screens.waitFor(() -> service().getSceneController().mode == Mode3d.AR, 10_000));
    final View loading = screen.findViewById(R.id.fragment_visualization_ar_camera_loading);
    assertTrue(Screens.waitFor(() -> service().getSceneController().partState == ArState.AR_SEARCHING
        && AppLauncher.visibleTexts(loading).isEmpty(), 10_000));
    VuforiaSession.setCameraPose(new Vector3(0, -2000, 1200), new Vector3(0, 2000, -1200), new Vector3(0, 1200, 2000));
    assertTrue(Screens.waitFor(() -> service().getSceneController().partState == ArState.AR_TRAKING, 10_000));
    assertTrue(AppLauncher.visibleTexts(loading).isEmpty());
    VuforiaSession.setCameraPose(null, null, null);
    ArCoreApk.supported = true;
    screen.onBackPressed();
    ar.pause().stop().destroy();
    final VisualizationActivity next = seeIn3d(Robolectric.buildActivity(sheet.getClass(), sheet.getIntent()).setup().get()).get();
    assertEquals(Mode3d.VIEWER, service().getSceneController().mode);
    assertTrue(shows(next, "VOIR CHEZ MOI") && CommandFactory.instance.context.scene.items.size == 1);
  }

  /**
   * The scene's screenshot (the PHOTO action's ScreenshotManager.takeScreenshot) is saved
   * as a file, shared through the file provider, then deleted.
   */
  @Test
  public void screenshotTakenSharedDeleted() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    service().screenshots.takeScreenshot(ScreenshotHelper.ScreenshotType.SCREENSHOT, ActionListener.Action.PHOTO);
    assertTrue(Screens.waitFor(() -> service().screenshots.getScreenshotFile().isPresent(), 10_000));
    final File file = service().screenshots.getScreenshotFile().get();
    final boolean[] deleted = new boolean[1];
    final VisualizationFragment.ScreenshotController panel = new VisualizationFragment.ScreenshotController() {
      @Override public Fragment getFragment() { return screen.getSupportFragmentManager().findFragmentByTag("ArCameraFragmentTag"); }
      @Override public void onScreenshotUnavailable() {}
      @Override public void onScreenshotDeleted() { deleted[0] = true; }
    };
    // On a device the public Pictures folder lies under the external storage root; Robolectric keeps them apart.
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    VisualizationFragmentViews.shareScreenshot(panel, null);
    final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
    VisualizationFragmentViews.deleteScreenshot(panel, null);
    assertTrue(deleted[0] && !file.exists());
  }

  /**
   * The walnut theme tapped in the shades chooser ("COLORIS") goes on the table's top and the
   * walnut's price (40) is added to the table's; the prices button then hides the prices, the recap's too.
   */
  @Test
  public void shadeChosenAndPriced() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final Configuration table = service().getSceneController().currentChange.project.allConfigurations().get(0);
    final PartInstance top = table.shades().keySet().iterator().next();
    final BigDecimal before = table.prices().total();
    pressButton(configurator(screen), ButtonManager.ButtonKey.THEMES);
    Screens.run(2000);
    Screens.tap(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_right_container).getView(), "Noyer");
    assertTrue(Screens.waitFor(() -> table.shades().get(top).id() == 301
        && service().stateLoader.state == ConfiguratorState.DISPLAYED, 10_000));
    assertEquals(299, before.intValue());
    assertEquals(339, table.prices().total().intValue());
    pressButton(configurator(screen), ButtonManager.ButtonKey.CART);
    Screens.run(1000);
    assertTrue(shows(screen, "339"));
    pressButton(configurator(screen), ButtonManager.ButtonKey.PRICE_TOGGLE);
    Screens.run(500);
    assertFalse(shows(screen, "339"));
    pressButton(configurator(screen), ButtonManager.ButtonKey.PRICE_TOGGLE);
    Screens.run(500);
    assertTrue(shows(screen, "339"));
  }

  /**
   * On the console, whose one configuration point is its lamp's place, the "info" button opens the part
   * chooser on the two lamps that fit there. The one tapped goes on the console, its price added to the console's.
   * The top bar's row of that lamp opens the chooser again, on the same two lamps: the other one tapped replaces it,
   * and the price follows.
   */
  @Test
  public void accessoryAddedThenReplaced() throws Exception {
    CatalogActivity.startForFurniture(AppLauncher.launch(), DataLayer.furnitures().getFurniture(1003), Optional.absent());
    final VisualizationActivity screen = seeIn3d((BaseActivity) Screens.startNext()).get();
    pressButton(configurator(screen), ButtonManager.ButtonKey.POII);
    assertTrue(Screens.waitFor(() -> configurator(screen).getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_right_container) instanceof PartChooserFragment, 5000));
    final View chooser = configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_right_container).getView();
    Screens.run(2000);
    assertTrue(AppLauncher.visibleTexts(chooser).containsAll(List.of("Lampe Oslo", "49 EUR", "Lampe haute", "69 EUR")));
    Screens.tap(chooser, "Lampe Oslo");
    assertTrue(Screens.waitFor(() -> shows(screen, "248 EUR") && service().stateLoader.state == ConfiguratorState.DISPLAYED, 10_000));
    Screens.tap(screen.findViewById(R.id.fragment_visualization_top_banner_recap), "Lampe Oslo");
    Screens.run(2000);
    final View replacing = configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_right_container).getView();
    assertTrue(AppLauncher.visibleTexts(replacing).containsAll(List.of("Lampe Oslo", "Lampe haute", "69 EUR")));
    Screens.tap(replacing, "Lampe haute");
    assertTrue(Screens.waitFor(() -> shows(screen, "268 EUR") && service().stateLoader.state == ConfiguratorState.DISPLAYED, 10_000));
    // The console in the 3D view holds the tall lamp alone.
    final List<String> accessories = new ArrayList<>();
    for (Object child : CommandFactory.instance.context.scene.items.first().children) {
      if (child instanceof AnchoredPoint) accessories.add(child.toString());
    }
    assertEquals(1, accessories.size());
    assertTrue(accessories.get(0).contains("Lampe haute"));
  }

  static boolean shows(final Activity screen, final String text) {
    return AppLauncher.visibleTexts(screen.getWindow().getDecorView()).stream().anyMatch(shown -> shown.contains(text));
  }

  /**
   * A table tapped in the configurator's catalogue joins the scene; the first table, tapped, is replaced
   * by the one tapped in the replacement catalogue (its collection); afterwards each table in the 3D view is
   * selected by a tap.
   */
  @Test
  public void furnitureAddedThenReplaced() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final Configuration first = service().getSceneController().currentChange.project.allConfigurations().get(0);
    addSecondTable(screen);
    final FurnitureNode table = CommandFactory.instance.context.scene.items.first();
    final Vector3 p = onScreen(glView(screen), table);
    drag(glView(screen), p.x, p.y, p.x, p.y);
    pressButton(configurator(screen), ButtonManager.ButtonKey.REPLACE_FURNITURE);
    Screens.run(2000);
    tapInCatalogue(screen, "Table Oslo");
    assertTrue(Screens.waitFor(() -> service().stateLoader.state == ConfiguratorState.DISPLAYED
        && !service().getSceneController().currentChange.project.allConfigurations().contains(first), 20_000));
    assertEquals(2, service().getSceneController().currentChange.project.allConfigurations().size());
    // The replacement list is closed; with the multi-selection button on, a tap on each table in the 3D view selects it.
    assertNull(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container));
    Screens.run(2000);
    pressButton(configurator(screen), ButtonManager.ButtonKey.MULTI_SELECTION);
    Screens.run(500);
    for (FurnitureNode item : CommandFactory.instance.context.scene.items.toArray(FurnitureNode.class)) {
      tapAtOnce(glView(screen), item);
    }
    assertEquals(2, service().getSceneController().currentChange.selectedIds.size());
    // Turned off, a tap on a selected item unselects them all, and the next one selects it alone; the other table
    // tapped is then removed.
    pressButton(configurator(screen), ButtonManager.ButtonKey.MULTI_SELECTION);
    Screens.run(500);
    final FurnitureNode[] items = CommandFactory.instance.context.scene.items.toArray(FurnitureNode.class);
    tapAtOnce(glView(screen), items[0]);
    assertEquals(List.of(), service().getSceneController().currentChange.selectedIds);
    tapAtOnce(glView(screen), items[0]);
    assertEquals(List.of(items[0].getFurnitureId()), service().getSceneController().currentChange.selectedIds);
    tapAtOnce(glView(screen), items[1]);
    assertEquals(List.of(items[1].getFurnitureId()), service().getSceneController().currentChange.selectedIds);
    pressButton(configurator(screen), ButtonManager.ButtonKey.REMOVE_FURNITURE);
    assertTrue(Screens.waitFor(() -> service().getSceneController().currentChange.project.allConfigurations().size() == 1
        && !service().getSceneController().currentChange.findConfiguration(items[1].getFurnitureId()).isPresent(), 10_000));
  }

  /** The configurator's "shades" button opens the part chooser on the themes. */
  @Test
  public void themesButtonOpensPartChooser() throws Exception {
    final VisualizationFragment configurator = configurator(openTableIn3d());
    pressButton(configurator, ButtonManager.ButtonKey.THEMES);
    assertTrue(configurator.getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_right_container) instanceof PartChooserFragment);
  }

  /**
   * The configurator's "products" button opens its catalogue in the toolbox, also in place of the part
   * chooser that the top bar's shade row opened (the engine then leaves the configuration points); pressed again,
   * it closes it.
   */
  @Test
  public void addFurnitureButtonOpensThenClosesCatalogue() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final VisualizationFragment configurator = configurator(screen);
    Screens.tap(screen.findViewById(R.id.fragment_visualization_top_banner_recap), "Chêne");
    assertTrue(Screens.waitFor(() -> configurator.getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_right_container) instanceof PartChooserFragment, 5000));
    pressButton(configurator, ButtonManager.ButtonKey.ADD_FURNITURE);
    Screens.run(1000);
    assertNull(configurator.getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_right_container));
    assertTrue(configurator.getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_left_container) instanceof MultiCatalogFragment);
    pressButton(configurator, ButtonManager.ButtonKey.ADD_FURNITURE);
    assertNull(configurator.getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container));
  }

  /** The configurator's "picture" button takes a screenshot and shows it in the screenshot panel. */
  @Test
  public void photoButtonShowsScreenshotPanel() throws Exception {
    final VisualizationFragment configurator = configurator(openTableIn3d());
    pressButton(configurator, ButtonManager.ButtonKey.PHOTO);
    assertTrue(Screens.waitFor(() -> service().screenshots.getScreenshotFile().isPresent()
        && configurator.views.screenshotPanel.container.getVisibility() == View.VISIBLE, 10_000));
  }

  public static VisualizationFragment configurator(final VisualizationActivity screen) {
    return (VisualizationFragment) screen.getSupportFragmentManager().findFragmentByTag("VisualizationFragmentTag");
  }

  /** Clicks the button's view that carries its click listener. */
  public static void pressButton(final VisualizationFragment configurator, final ButtonManager.ButtonKey key) {
    configurator.views.buttonsController.buttons.get(key).secondaryView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The device's media store, which Robolectric lacks: it forgets what it is asked to. */
  static final class MediaStoreStandIn extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 1; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  static ViewerController service() {
    return ConfiguratorController.getPriceService();
  }

  /** Home, then the table's sheet, then its "see in 3D", until the table is shown. */
  static VisualizationActivity openTableIn3d() throws Exception {
    final Activity home = AppLauncher.launch();
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    return seeIn3d((BaseActivity) Screens.startNext()).get();
  }

  /** The table sheet's "see in 3D" tapped, until the table is shown in the new configurator screen. */
  static ActivityController<VisualizationActivity> seeIn3d(final BaseActivity sheet) throws Exception {
    Screens.tap(sheet, "Voir en 3D");
    final Intent[] next = new Intent[1];
    assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null, 10_000));
    final ActivityController<VisualizationActivity> screen = Robolectric.buildActivity(VisualizationActivity.class, next[0]).setup();
    Screens.waitFor(() -> service().stateLoader.state == ConfiguratorState.DISPLAYED
        && CommandFactory.instance.context.scene.items.size > 0, 20_000);
    // The camera's framing animation.
    Screens.run(2000);
    return screen;
  }

  /**
   * The configurator's "products" button opens its catalogue on the catalogues and, pressed again, closes it; pressed
   * once more, it shows the catalogues again, where the dining catalogue's table is tapped, until the project holds
   * both tables; the catalogue then closes.
   */
  public static void addSecondTable(final VisualizationActivity screen) throws Exception {
    pressButton(configurator(screen), ButtonManager.ButtonKey.ADD_FURNITURE);
    final View catalogues = configurator(screen).getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_left_container).getView();
    assertTrue(Screens.waitFor(() -> AppLauncher.visibleTexts(catalogues).containsAll(List.of("Salle à manger", "Home office")), 10_000));
    pressButton(configurator(screen), ButtonManager.ButtonKey.ADD_FURNITURE);
    assertNull(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container));
    pressButton(configurator(screen), ButtonManager.ButtonKey.ADD_FURNITURE);
    assertTrue(configurator(screen).getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_left_container) instanceof MultiCatalogFragment);
    Screens.run(1000);
    for (String shown : List.of("Salle à manger", "Tables", "Table Oslo")) {
      tapInCatalogue(screen, shown);
    }
    assertTrue(Screens.waitFor(() -> service().stateLoader.state == ConfiguratorState.DISPLAYED
        && service().getSceneController().currentChange.project.allConfigurations().size() == 2, 20_000));
    assertNull(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container));
  }

  /** Taps what the configurator's catalogue panel shows (the top bar may show the same name). */
  static void tapInCatalogue(final VisualizationActivity screen, final String text) throws Exception {
    Screens.tap(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container).getView(), text);
    Screens.run(1000);
  }

  static View glView(final VisualizationActivity screen) {
    return screen.getSupportFragmentManager().findFragmentByTag("ArCameraFragmentTag").getView();
  }

  public static void drag(final View view, final float fromX, final float fromY, final float toX, final float toY)
      throws InterruptedException {
    final long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    for (int k = 1; k <= 5; k++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * k / 5, fromY + (toY - fromY) * k / 5, 0));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    Screens.run(1000);
  }

  /** Two fingers on the view around (x, y), from one spread apart to another. */
  static void pinch(final View view, final float x, final float y, final float from, final float to)
      throws InterruptedException {
    pinch(view, x, y, from, to, 0);
  }

  /** The same, the line between the fingers turned by the given degrees on the way. */
  static void pinch(final View view, final float x, final float y, final float from, final float to, final double turn)
      throws InterruptedException {
    final long t = SystemClock.uptimeMillis();
    final MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    final MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    fingers[1].id = 1;
    fingers[0].id = 0;
    for (int k = 0; k <= 6; k++) {
      final float step = Math.min(5, Math.max(0, k - 1)) / 5f;
      final float spread = from + (to - from) * step;
      final double angle = Math.toRadians(turn * step);
      at[0].x = x - spread / 2 * (float) Math.cos(angle);
      at[1].x = x + spread / 2 * (float) Math.cos(angle);
      at[0].y = y - spread / 2 * (float) Math.sin(angle);
      at[1].y = y + spread / 2 * (float) Math.sin(angle);
      final int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
          : k == 6 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, action, k == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
    Screens.run(1000);
  }

  /**
   * The first 3D view shows the step-by-step help by itself; walked through, it is not due
   * again, and the help button shows it again step by step.
   */
  @Test
  public void firstLoadShowsTheHelpOnceThenTheHelpButtonDoes() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final VisualizationFragment configurator = configurator(screen);
    assertEquals(0, configurator.helpStep);
    for (int taps = 0; taps < 30 && configurator.helpStep >= 0; taps++) {
      screen.findViewById(R.id.fragment_visualization_step_help).performClick();
      Screens.run(200);
    }
    assertEquals(-1, configurator.helpStep);
    assertFalse(ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.NEEDS_3D_TUTORIAL));
    configurator.views.helpButton.performClick();
    Screens.run(500);
    final View help = screen.findViewById(R.id.fragment_visualization_step_help);
    help.performClick();
    Screens.run(500);
    assertEquals(1, configurator.helpStep);
    assertTrue(AppLauncher.visibleTexts(help).contains(screen.getString(R.string.help_3d_add_product_title)));
  }

  /**
   * The catalogue, a full-screen panel, slides the buttons out; its back-to-3D button
   * closes it (the first tap ends the first load's help) and brings the buttons back.
   */
  @Test
  public void fullScreenPanelHidesButtonsUntilBackTo3d() throws Exception {
    final VisualizationFragment configurator = configurator(openTableIn3d());
    pressButton(configurator, ButtonManager.ButtonKey.ADD_FURNITURE);
    Screens.run(500);
    final View left = configurator.views.controlsContainer.findLayout(TalrerelButtonLayout.Position.LEFT);
    assertTrue(left.getTranslationX() < 0);
    final View back = VisualizationActivity.configureBackToToolbox(configurator.getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_left_container).getView(), null, true);
    back.performClick();
    back.performClick();
    assertTrue(Screens.waitFor(() -> left.getTranslationX() == 0, 5000));
    assertNull(configurator.getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_left_container));
  }

  /** The AR view's tutorial panel asks for furniture; a tap on it opens the catalogue. */
  @Test
  public void arTutorialPanelAsksForFurniture() throws Exception {
    Preferences.setBoolean(AppLauncher.launch(), "IS_AR_CORE_AVAILABLE", true);
    ConfiguratorOpener.openDefault();
    final VisualizationFragment configurator = configurator((VisualizationActivity) Screens.startNext());
    assertTrue(Screens.waitFor(() -> configurator.views.tutorialPanel.state == VisualizationFragmentViews.TutorialState.AR_NEEDS_FURNITURE, 10_000));
    configurator.views.tutorialPanel.messageText.performClick();
    Screens.run(500);
    assertTrue(configurator.getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_left_container) instanceof MultiCatalogFragment);
  }

  /**
   * A second table added in the configurator is snapped beside the first by the engine;
   * each configuration in the project takes its table's place.
   */
  @Test
  public void addedTableSnappedBesideTheFirstInTheProject() throws Exception {
    addSecondTable(openTableIn3d());
    Screens.run(1000);
    final ProjectState change = service().getSceneController().currentChange;
    final Array<FurnitureNode> tables = CommandFactory.instance.context.scene.items;
    for (FurnitureNode table : tables) {
      assertEquals(table.position.z, change.findConfiguration(table.getFurnitureId()).get().transformations().position.z, 0.01f);
    }
    assertNotEquals(tables.get(0).position.z, tables.get(1).position.z, 0.01f);
  }

  /**
   * After a PHOTO whose panel is closed, a tap on the shown table selects it, a drag moves it, and
   * the project keeps its new place; two fingers turn it; with the multi-selection button on, a tap unselects it and
   * the next selects it again.
   */
  @Test
  public void tappedTableDraggedToANewPlaceInTheProject() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final VisualizationFragmentViews.ScreenshotPanel panel = configurator(screen).views.screenshotPanel;
    pressButton(configurator(screen), ButtonManager.ButtonKey.PHOTO);
    assertTrue(Screens.waitFor(() -> panel.container.getVisibility() == View.VISIBLE, 10_000));
    panel.closeButton.performClick();
    assertTrue(Screens.waitFor(() -> panel.container.getVisibility() != View.VISIBLE, 5000));
    final View view = glView(screen);
    final FurnitureNode table = CommandFactory.instance.context.scene.items.first();
    final Vector3 p = onScreen(view, table);
    drag(view, p.x, p.y, p.x, p.y);
    drag(view, p.x, p.y, p.x + 150, p.y);
    assertTrue(table.position.len() > 100);
    final Placement placed = service().getSceneController().currentChange.project.allConfigurations().get(0).transformations();
    assertEquals(table.position.x, placed.position.x, 0.01f);
    assertEquals(table.position.z, placed.position.z, 0.01f);
    final float yaw = table.rotation.getYaw();
    final Vector3 q = onScreen(view, table);
    pinch(view, q.x, q.y, 200, 200, 60);
    assertNotEquals(yaw, table.rotation.getYaw(), 1f);
    pressButton(configurator(screen), ButtonManager.ButtonKey.MULTI_SELECTION);
    Screens.run(500);
    tapAtOnce(view, table);
    assertEquals(List.of(), service().getSceneController().currentChange.selectedIds);
    tapAtOnce(view, table);
    assertEquals(List.of(table.getFurnitureId()), service().getSceneController().currentChange.selectedIds);
  }

  /** With the multi-selection button on, two tapped tables are selected together and removed at once. */
  @Test
  public void twoTablesSelectedTogetherAreRemoved() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    addSecondTable(screen);
    Screens.run(2000);
    pressButton(configurator(screen), ButtonManager.ButtonKey.MULTI_SELECTION);
    Screens.run(500);
    assertTrue(service().toolbox.isOpen() && CommandFactory.instance.context.pending);
    for (FurnitureNode table : CommandFactory.instance.context.scene.items.toArray(FurnitureNode.class)) {
      tapAtOnce(glView(screen), table);
    }
    assertEquals(2, service().getSceneController().currentChange.selectedIds.size());
    pressButton(configurator(screen), ButtonManager.ButtonKey.REMOVE_FURNITURE);
    assertTrue(Screens.waitFor(() -> service().getSceneController().currentChange.project.allConfigurations().isEmpty(), 10_000));
  }

  /** A tap on the item at once (the camera's demo turn goes on while a drag's steps run). */
  static void tapAtOnce(final View view, final FurnitureNode item) throws InterruptedException {
    final Vector3 p = onScreen(view, item);
    final long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    Screens.run(500);
  }

  /** Where the middle of the item's top shows in the 3D view (no item of its height hides it), in the view's coordinates. */
  static Vector3 onScreen(final View view, final FurnitureNode item) {
    final Vector3 top = item.getMinBounds().updateSimplex(new Vector3()).add(0, item.getMinBounds().getDimensionY() * 0.45f, 0);
    final Vector3 p = CommandFactory.instance.context.context.perspectiveCamera.project(top);
    return p.set(p.x, view.getHeight() - p.y, 0);
  }

  /**
   * The "info" button shows the table's information points (the engine focuses the table);
   * a tap beside the table closes them and the toolbox follows the engine. The table is customized from the
   * top bar, whose shade row (the top's) opens the part chooser on its shades, where a tapped one is applied;
   * this build lays out no "customize" button (PERSONNALISER): the recap banner
   * (enable_configurator_top_recap_banner) takes its place (VersionCache.isPoicDisplayed).
   */
  @Test
  public void infoAndCustomizeShowTheTablesPoints() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    final VisualizationEngine engine = CommandFactory.instance.context;
    final FurnitureNode table = engine.scene.items.first();
    pressButton(configurator(screen), ButtonManager.ButtonKey.POII);
    assertTrue(Screens.waitFor(() -> engine.interactionState.selectedGroup == table && table.focused, 5000));
    drag(glView(screen), 5, 5, 5, 5);
    assertTrue(Screens.waitFor(() -> !service().toolbox.focused, 5000));
    Screens.tap(screen.findViewById(R.id.fragment_visualization_top_banner_recap), "Chêne");
    assertTrue(Screens.waitFor(() -> configurator(screen).getChildFragmentManager()
        .findFragmentById(R.id.visualization_toolbox_right_container) instanceof PartChooserFragment, 5000));
    // The chooser lists the top's shades (two categories); the white one tapped goes on the top, priced.
    final Configuration configuration = service().getSceneController().currentChange.project.allConfigurations().get(0);
    Screens.run(2000);
    Screens.tap(configurator(screen).getChildFragmentManager().findFragmentById(R.id.visualization_toolbox_right_container).getView(), "Blanc");
    assertTrue(Screens.waitFor(() -> configuration.shades().values().iterator().next().id() == 302, 10_000));
    assertEquals(319, configuration.prices().total().intValue());
  }
}
