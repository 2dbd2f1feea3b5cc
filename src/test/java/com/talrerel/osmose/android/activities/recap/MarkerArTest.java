package com.talrerel.osmose.android.activities.recap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.google.ar.core.ArCoreApk;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.fragments.camera.WhitePageCameraTest;
import com.talrerel.osmose.core.app.state.ArStateController.ArState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.tracking.vuforia.VuforiaSession;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** AR on the printed marker (Vuforia), on a device without ARCore. */
@Config(application = TestApplication.class, shadows = WhitePageCameraTest.PhotoCamera.class)
public class MarkerArTest extends RunningAppTest {

  /**
   * Job 17 without ARCore: the table's "see at home", then "marker", shows the marker's search panel (its
   * marker e-mailed or printed); the device's camera sees the marker: the scene tracks it and the table stands on
   * it; the marker out of sight: the search again.
   */
  @Test
  public void tableStandsOnThePrintedMarkerWhileItIsSeen() throws Exception {
    ArCoreApk.supported = false;
    final Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    shadowOf(sensors).addSensor(gravity);
    final Activity home = AppLauncher.launch();
    CatalogActivity.startForFurniture(home, DataLayer.furnitures().getFurniture(1000), Optional.absent());
    final VisualizationActivity screen = VisualizationTest.seeIn3d((BaseActivity) Screens.startNext()).get();
    final SceneController scene = VisualizationTest.service().getSceneController();
    Screens.tap(screen, "VOIR CHEZ MOI");
    Screens.tap(screen, "MARQUEUR");

    // The marker's search panel: its marker button opens the marker's e-mail and print.
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_SEARCHING, 10_000));
    Screens.tap(screen, "Marqueur");
    Screens.tap(screen, "Envoyer");
    final Intent mail = Screens.nextStarted();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(DataLayer.version().getDisplayedMarkerUrl()));
    Screens.tap(screen, "Imprimer");
    assertEquals(DataLayer.version().getMarkerUrl(), Screens.nextStarted().getDataString());

    // The device 2 m in front of the marker, 1.2 m above the floor, looking at it: gravity as its sensor gives it.
    final Vector3 position = new Vector3(0, -2000, 1200);
    final Vector3 direction = position.cpy().scl(-1).nor();
    final Vector3 up = new Vector3(0, 1200, 2000).nor();
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity,
        new float[] {9.81f * direction.cpy().crs(up).z, 9.81f * up.z, -9.81f * direction.z}).build());
    VuforiaSession.setCameraPose(position, direction, up);
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_TRAKING, 10_000));
    assertTrue(Screens.waitFor(() -> AppLauncher.visibleTexts(screen.getWindow().getDecorView()).stream().noneMatch("Marqueur"::equals), 10_000));
    // The scene's camera stands where the device is (the scene's y up); the table's foot, on the marker, shows in
    // the middle of the view, its top above it.
    final PerspectiveCamera camera = CommandFactory.instance.context.context.perspectiveCamera;
    final View view = VisualizationTest.glView(screen);
    assertTrue(camera.position.epsilonEquals(0, 1200, 2000, 1));
    assertTrue(CommandFactory.instance.context.scene.items.first().position.isZero());
    final Vector3 foot = camera.project(new Vector3());
    assertEquals(view.getWidth() / 2f, foot.x, 2);
    assertEquals(view.getHeight() / 2f, foot.y, 2);
    final Vector3 top = camera.project(new Vector3(0, CommandFactory.instance.context.scene.items.first().getMinBounds().getDimensionY(), 0));
    assertTrue(top.y > foot.y && top.y < view.getHeight());

    // The marker out of sight: lost, searched again.
    VuforiaSession.setCameraPose(null, null, null);
    assertTrue(Screens.waitFor(() -> scene.partState == ArState.AR_SEARCHING, 10_000));
    assertTrue(Screens.waitFor(() -> VisualizationTest.shows(screen, "Marqueur"), 10_000));
  }
}
