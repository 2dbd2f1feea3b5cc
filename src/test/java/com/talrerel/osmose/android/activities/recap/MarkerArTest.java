/*
 * Runs marker-based AR on a device set up with no ARCore, a back camera and a gravity sensor, from
 * the home page's second page to the AR screen. openAr swipes the pager, taps "Voir chez moi" and
 * builds the started VisualizationActivity itself. tableJoinsTheScene adds the table from the
 * screen's catalogue and waits for the marker search. The tracked pose is fed through
 * VuforiaSession.setCameraPose together with a matching gravity reading, and the test then checks
 * the scene controller's state, the engine camera's position and where the table projects on the
 * view. deviceWithoutArCore sets static camera, sensor and ArCoreApk state, so each test calls it
 * before launching.
 */
package com.talrerel.osmose.android.activities.recap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.google.ar.core.ArCoreApk;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.fragments.camera.WhitePageCameraTest;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.app.state.ArStateController.ArState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.tracking.vuforia.VuforiaSession;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** AR on the printed marker (Vuforia), on a device without ARCore. */
@Config(application = TestApplication.class, shadows = WhitePageCameraTest.PhotoCamera.class)
public class MarkerArTest extends RunningAppTest {

  /**
   * Without ARCore: the home page's "see at home" opens the AR screen on the marker's loading help, which
   * its button closes; the screen asks for a product, and the table tapped in its catalogue joins the AR scene on
   * that screen. The marker's search panel shows (its marker e-mailed or printed); the device's camera sees the
   * marker: the scene tracks it and the table stands on it; the marker out of sight: the search again. The screen
   * left (back) and the app opened again from its launcher (its process alive): "see at home" again, without the
   * help, and a table joins that screen's scene, the marker searched.
   */
  @Test
  public void tableStandsOnThePrintedMarkerWhileItIsSeen() throws Exception {
    // The gravity sensor is kept so the test can later send it a reading that matches the
    // simulated pose.
    final Sensor gravity = deviceWithoutArCore();
    final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    final ActivityController<VisualizationActivity> ar = openAr(AppLauncher.launch());
    final VisualizationActivity screen = ar.get();
    final SceneController scene = VisualizationTest.service().getSceneController();

    // The marker's loading help (its address), closed with its button.
    final View loading = screen.findViewById(R.id.fragment_visualization_ar_camera_loading);
    // The loading help shows the marker's displayed URL once it has loaded, so the test polls for
    // that text and does not read it at once.
    assertTrue(Screens.waitFor(() -> AppLauncher.visibleTexts(loading).contains(DataLayer.version().getDisplayedMarkerUrl()), 10_000));
    Screens.tap(loading, "Valider");
    assertTrue(Screens.waitFor(() -> !loading.isShown(), 10_000));
    tableJoinsTheScene(screen);

    // The marker's search panel: its marker button opens the marker's e-mail and print.
    Screens.tap(screen, "Marqueur");
    Screens.tap(screen, "Envoyer");
    final Intent mail = Screens.nextStarted();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(DataLayer.version().getDisplayedMarkerUrl()));
    Screens.tap(screen, "Imprimer");
    assertEquals(DataLayer.version().getMarkerUrl(), Screens.nextStarted().getDataString());

    // The device 2 m in front of the marker, 1.2 m above the floor, looking at it: gravity as its sensor gives it.
    final Vector3 position = new Vector3(0, -2000, 1200);
    // The direction runs from the device back to the marker's origin. Worked example: (0, -2000,
    // 1200) negated gives (0, 2000, -1200), which normalizes to about (0, 0.857, -0.514).
    final Vector3 direction = position.cpy().scl(-1).nor();
    // The up vector (0, 1200, 2000) normalized is about (0, 0.514, 0.857). Its dot product with
    // the direction is 0·0 + 2000·1200 − 1200·2000 = 0, so the two are perpendicular.
    final Vector3 up = new Vector3(0, 1200, 2000).nor();
    // The reading is expressed in the device's axes: x along direction × up, y along up and z
    // against the direction. direction × up has a z of 0 here, so the values are about (0,
    // 9.81·0.857 ≈ 8.41, 9.81·0.514 ≈ 5.04).
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity,
        new float[] {9.81f * direction.cpy().crs(up).z, 9.81f * up.z, -9.81f * direction.z}).build());
    // The pose is given in the marker's axes with z up. The same pose passed as nulls later means
    // the marker is out of sight.
    VuforiaSession.setCameraPose(position, direction, up);
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_TRAKING, 10_000));
    assertTrue(Screens.waitFor(() -> AppLauncher.visibleTexts(screen.getWindow().getDecorView()).stream().noneMatch("Marqueur"::equals), 10_000));
    // The scene's camera stands where the device is (the scene's y up); the table's foot, on the marker, shows in
    // the middle of the view, its top above it.
    final PerspectiveCamera camera = CommandFactory.instance.context.context.perspectiveCamera;
    final View view = VisualizationTest.glView(screen);
    // The marker's (x, y, z) maps to the scene's (x, z, −y) with y up, so the device at (0, -2000,
    // 1200) puts the camera at (0, 1200, 2000), within 1 unit.
    assertTrue(camera.position.epsilonEquals(0, 1200, 2000, 1));
    assertTrue(CommandFactory.instance.context.scene.items.first().position.isZero());
    // The direction points at the marker's origin, where the table's foot stands, so the origin
    // projects to the view's centre within 2 px.
    final Vector3 foot = camera.project(new Vector3());
    assertEquals(view.getWidth() / 2f, foot.x, 2);
    assertEquals(view.getHeight() / 2f, foot.y, 2);
    // libGDX's project returns y growing upward from the bottom, so a top that is higher than the
    // foot and below the view's height shows above the foot and on screen.
    final Vector3 top = camera.project(new Vector3(0, CommandFactory.instance.context.scene.items.first().getMinBounds().getDimensionY(), 0));
    assertTrue(top.y > foot.y && top.y < view.getHeight());

    // The marker out of sight: lost, searched again.
    VuforiaSession.setCameraPose(null, null, null);
    // A null pose loses tracking, and the controller should go back to searching, with the
    // "Marqueur" panel shown again.
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_SEARCHING, 10_000));
    assertTrue(Screens.waitFor(() -> VisualizationTest.shows(screen, "Marqueur"), 10_000));

    // Back, then the app from its launcher again: "see at home" shows no help this time.
    screen.onBackPressed();
    // The old screen is taken through its whole teardown before the app is launched again, so its
    // AR session does not overlap with the next screen's.
    ar.pause().stop().destroy();
    // The help was closed with "Valider" earlier in this process, so on this second run
    // tableJoinsTheScene finds no loading help in the way.
    tableJoinsTheScene(openAr(AppLauncher.launch()).get());
  }

  /** Without ARCore, the help's "don't show again" ticked on an earlier run: no help, and a table joins the scene. */
  @Test
  public void tableJoinsTheSceneWithoutTheHelp() throws Exception {
    deviceWithoutArCore();
    // This records the help's "don't show again" as already ticked, so the screen opens straight
    // onto the product prompt.
    Preferences.setBigLoadingClosed(true);
    tableJoinsTheScene(openAr(AppLauncher.launch()).get());
  }

  /** A device without ARCore, with a back camera and a gravity sensor (returned). */
  private static Sensor deviceWithoutArCore() {
    // With supported set to false the app goes down the marker path. The field is static and stays
    // set for whatever runs next in the process.
    ArCoreApk.supported = false;
    final Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Camera id 0 is registered as facing back, so the app finds the back camera it needs for the
    // marker.
    ShadowCamera.addCameraInfo(0, back);
    final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
    return gravity;
  }

  /** The home page's second page, a swipe up away, where "see at home" is tapped: the AR screen it opens. */
  private static ActivityController<VisualizationActivity> openAr(final Activity home) throws Exception {
    final ViewPager pages = home.findViewById(R.id.fragment_home_photopager);
    // The drag runs from 80 % to 20 % of the pager's height along its vertical middle line, which
    // swipes up to page 1.
    VisualizationTest.drag(pages, pages.getWidth() / 2f, pages.getHeight() * 0.8f, pages.getWidth() / 2f, pages.getHeight() * 0.2f);
    assertTrue(Screens.waitFor(() -> pages.getCurrentItem() == 1, 10_000));
    Screens.tap(home, "Voir chez moi");
    // A one-element array lets the lambda store the intent it polls for. Each nextStarted call
    // takes the intent off the queue, so the intent has to be kept when it is found.
    final Intent[] next = new Intent[1];
    assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null, 10_000));
    // Robolectric does not start activities from intents by itself, so the screen is built from
    // the captured intent and set up through create, start and resume.
    return Robolectric.buildActivity(VisualizationActivity.class, next[0]).setup();
  }

  /**
   * The loading over, the screen asks for a product: the table tapped in its catalogue joins the scene on that
   * screen, no other 3D screen is started; the marker's search panel shows.
   */
  private static void tableJoinsTheScene(final VisualizationActivity screen) throws Exception {
    final SceneController scene = VisualizationTest.service().getSceneController();
    // The product prompt is tapped only once the loading help is hidden.
    assertTrue(Screens.waitFor(() -> !screen.findViewById(R.id.fragment_visualization_ar_camera_loading).isShown(), 10_000));
    Screens.tap(screen, "Ajoutez un produit pour commencer");
    // The three taps go from the catalogue to the category to the product.
    for (String shown : List.of("Salle à manger", "Tables", "Table Oslo")) {
      VisualizationTest.tapInCatalogue(screen, shown);
    }
    // The engine's scene and the controller's project are both checked, so the table has to be in
    // the 3D view and in the project model.
    assertTrue(Screens.waitFor(() -> CommandFactory.instance.context.scene.items.size == 1
        && scene.currentChange.project.allConfigurations().size() == 1, 20_000));
    // With nothing started, the table joined this AR screen and no other 3D screen was opened.
    assertNull(Screens.nextStarted());
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_SEARCHING, 10_000));
    assertTrue(Screens.waitFor(() -> VisualizationTest.shows(screen, "Marqueur"), 10_000));
  }
}
