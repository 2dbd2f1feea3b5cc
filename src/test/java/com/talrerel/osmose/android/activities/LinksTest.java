/*
 * Runs the whole app from AppLauncher.launch() against the CatalogueServer and follows links into
 * it. The cases are a QR code fed to the scanner, deep links with and without the catalogue
 * downloaded, and furniture links that end in the configurator. Robolectric only queues the
 * activities the app asks for, so each test reads the queue through Screens, builds the next
 * activity itself, and pauses or stops controllers to act out the user leaving. Tests that reach
 * the scanner or the configurator grant the camera permission first.
 */
package com.talrerel.osmose.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.camera.CameraSourcePreview;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.app.state.ConfiguratorModel.ConfiguratorState;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Links into the app: scanned QR codes and deep links. */
public class LinksTest extends RunningAppTest {

  /**
   * The category link used by the scanner test and both deep-link tests.
   */
  private static final String CATEGORY_LINK = "osmose://category/10";

  /**
   * The current test's application, whose shadow holds the queue of started activities.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** A QR code shown to the scanner's camera opens its link inside the app. */
  @Test
  @SuppressWarnings("unchecked")
  public void scannedCodeOpensItsLink() throws Exception {
    final Activity home = AppLauncher.launch();
    // Granted before the scanner is built.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    BarcodeActivity.start(home); // the home page's QR code shortcut
    // start() only queues the scanner's intent; startNext builds the activity from it.
    final Activity scanner = Screens.startNext();
    // The camera stand-in hands what it sees to the detector it was built with.
    final Field detector = CameraSource.class.getDeclaredField("detector");
    detector.setAccessible(true);
    final Barcode code = new Barcode();
    code.rawValue = CATEGORY_LINK;
    // One detected barcode whose raw value is the link.
    final SparseArray<Barcode> seen = new SparseArray<>();
    seen.put(1, code);
    ((Detector<Barcode>) detector.get(((CameraSourcePreview) scanner.findViewById(R.id.fragment_barcode_preview)).cameraSource))
        .receiveDetections(seen);
    // Read at once, with no looper run in between, so the link activity must already be queued
    // when receiveDetections returns.
    final Intent link = shadowOf(app).getNextStartedActivity();
    assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
    assertEquals(Uri.parse(CATEGORY_LINK), link.getData());
    // The extra that marks a link as opened from inside the app must be set, with false as the
    // default.
    assertTrue(link.getBooleanExtra("LinkInternalOpeningKey", false));
  }

  /**
   * Once the catalogue is downloaded (as the app's download mode asks), a deep link from
   * outside opens its target, here a category, without the splash screen.
   */
  @Test
  public void deepLinkOnceTheDataIsReadyOpensItsTarget() throws Exception {
    AppLauncher.launch();
    // Built the way a VIEW intent from outside reaches LinkActivity.
    Robolectric.buildActivity(LinkActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(CATEGORY_LINK), app, LinkActivity.class)).setup();
    // awaitNext waits up to a minute for the target screen.
    assertEquals(CatalogActivity.class.getName(), Screens.awaitNext());
  }

  /**
   * With no catalogue (wiped as the cache service wipes it), a deep link goes through the
   * splash screen, which downloads the catalogue and then opens the link's target, not home.
   */
  @Test
  public void deepLinkWithoutTheDataOpensItsTargetAfterTheSplashScreen() throws Exception {
    AppLauncher.launch();
    // Empties the cache with no argument, and errors reported to the callback are ignored.
    ApiManager.clearCache(Optional.absent(), error -> { });
    Robolectric.buildActivity(LinkActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(CATEGORY_LINK), app, LinkActivity.class)).setup();
    // The splash screen must come first when the catalogue is missing.
    assertTrue(Screens.startNext() instanceof SplashScreenActivity);
    // After its download the splash screen asks for the category screen.
    assertEquals(CatalogActivity.class.getName(), Screens.awaitNext());
  }

  /**
   * A furniture link through the splash screen opens the configurator on it and the splash
   * screen is left behind, as after a category link.
   */
  @Test
  public void furnitureLinkAfterTheSplashScreenOpensTheConfiguratorAlone() throws Exception {
    AppLauncher.launch();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    ApiManager.clearCache(Optional.absent(), error -> { });
    // The controller is kept so the link activity can be paused and stopped later.
    final ActivityController<LinkActivity> link = Robolectric.buildActivity(LinkActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("osmose://furniture/1000"), app, LinkActivity.class)).setup();
    final Activity splash = Screens.startNext();
    // The link activity leaves the foreground once the splash screen covers it.
    link.pause().stop();
    assertEquals(VisualizationActivity.class.getName(), Screens.awaitNext());
    // The splash screen must have finished itself rather than stay in the back stack.
    assertTrue(splash.isFinishing());
  }

  /**
   * A furniture link opened while a 3D screen is in the background (opened from the home
   * page's furniture shortcut, then left with the app) brings that screen to the front, where the
   * configurator loads the link's furniture.
   */
  @Test
  public void furnitureLinkBringsThe3dScreenLeftInTheBackgroundToTheFront() throws Exception {
    final Activity home = AppLauncher.launch();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // The home page's furniture shortcut, found by its text.
    Screens.tap(home, "Table Oslo");
    final ActivityController<VisualizationActivity> screen =
        Robolectric.buildActivity(VisualizationActivity.class, awaitConfigurator()).setup();
    // Waits up to 20 seconds for the table to show.
    assertTrue(Screens.waitFor(LinksTest::tableShown, 20_000));
    // The first scene item is kept so that its identity can be compared after the link.
    final Object shownBefore = CommandFactory.instance.context.scene.items.first();
    screen.pause().stop(); // the user leaves the app
    Robolectric.buildActivity(LinkActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("osmose://furniture/1000"), app, LinkActivity.class)).setup();
    final Intent front = awaitConfigurator();
    // The link must bring the existing screen forward instead of opening a second one.
    assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    // The screen left behind comes to the front, as Android brings it.
    screen.restart().newIntent(front).resume();
    // A scene item that is a different object shows that the link's furniture was loaded again.
    assertTrue(Screens.waitFor(() -> tableShown() && CommandFactory.instance.context.scene.items.first() != shownBefore, 20_000));
    // The link's furniture replaces the shown table rather than being added beside it.
    assertEquals(1, CommandFactory.instance.context.scene.items.size);
    assertTrue(AppLauncher.visibleTexts(screen.get().getWindow().getDecorView()).contains("Table Oslo"));
  }

  /** The configurator screen the app asks for next (waits up to ten seconds; another screen fails). */
  private static Intent awaitConfigurator() throws InterruptedException {
    // The one-element array keeps the intent that the lambda removed from the queue.
    final Intent[] next = new Intent[1];
    assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null, 10_000));
    assertEquals(VisualizationActivity.class.getName(), next[0].getComponent().getClassName());
    return next[0];
  }

  private static boolean tableShown() {
    // True once the configurator's state loader reports DISPLAYED and the scene holds at least one
    // item.
    return ConfiguratorController.getPriceService().stateLoader.state == ConfiguratorState.DISPLAYED
        && CommandFactory.instance.context.scene.items.size > 0;
  }
}
