package com.talrerel.osmose.tracking.vuforia;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.command.BaseTracker;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;
import com.talrerel.osmose.sensors.android.AndroidSensorProvider;
import com.talrerel.osmose.tracking.command.data.CameraCalibration;
import com.talrerel.osmose.tracking.command.data.CameraSize;
import com.talrerel.osmose.tracking.command.data.TrackingFrame;
import com.talrerel.osmose.tracking.command.data.ViewRect;

/**
 * Stand-in for the Vuforia marker-tracking session (the Vuforia SDK is a device SDK that cannot be
 * had here). It keeps the tracker logic of {@link BaseTracker}: the session opens the device's back
 * camera (android.hardware.Camera) while it is started, previews while it is resumed, and reports
 * the camera's image size, its calibration (from the camera's view angles) and the camera image
 * filling the screen. The marker is not looked for in the camera's frames: each frame reports it at
 * the pose the run sets with {@link #setCameraPose}, tracked while one is set. The device's
 * gravity comes from its sensors through the project's {@link AndroidSensorProvider}.
 */
public final class VuforiaSession extends BaseTracker {

  /** State reported when the device has no back camera. */
  public static final int STATE_NO_CAMERA = -1;
  /** The marker's raw status while it is in sight (tracked). */
  private static final int MARKER_TRACKED = 3;

  private static Vector3[] cameraPose;

  private final VuforiaCallbacks callbacks;
  private Object target;
  private int rotationMode;
  private Camera camera;
  private Camera.Size imageSize;

  public VuforiaSession(
      final VuforiaCallbacks callbacks, final String markerFile, final String license) {
    super(markerFile);
    this.callbacks = callbacks;
  }

  /**
   * Not in Vuforia: where the device's camera stands in the marker's frame (millimetres, the
   * marker's z axis up from the sheet), looking along direction with up; a null position: no
   * marker in sight. One device, so shared by every session.
   */
  public static void setCameraPose(final Vector3 position, final Vector3 direction, final Vector3 up) {
    cameraPose = position == null ? null : new Vector3[] {position.cpy(), direction.cpy().nor(), up.cpy().nor()};
  }

  @Override
  public void createSession() {
    callbacks.onCameraStarting();
    callbacks.applyTrackingFilters();
  }

  /** Opens the device's back camera; a device without one: no camera. */
  @Override
  public void onStart() {
    final Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        camera = Camera.open(i);
        imageSize = camera.getParameters().getPreviewSize();
        callbacks.onClose();
      }
    }
    if (camera == null) {
      callbacks.onStateChanged(STATE_NO_CAMERA);
    }
  }

  @Override
  public void resume() {
    super.resume();
    if (camera != null) {
      camera.startPreview();
    }
  }

  @Override
  public void pause() {
    if (camera != null) {
      camera.stopPreview();
    }
    super.pause();
  }

  @Override
  public void onStop() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  @Override
  public void stop() {
  }

  @Override
  public void setTarget(final Object value) {
    target = value;
  }

  @Override
  public void setRotationMode(final int rotation) {
    rotationMode = rotation;
  }

  @Override
  public boolean startEngine() {
    return isCameraOpen();
  }

  @Override
  public SensorFusion addSensorListener(
      final SensorListener listener, final SensorListener.SensorType... sensorTypes) {
    return new AndroidSensorProvider((Activity) target, listener, sensorTypes);
  }

  @Override
  public boolean isCameraOpen() {
    return camera != null;
  }

  /** One camera frame: the view is set up once the camera gives images; the marker at the run's pose. */
  @Override
  public void fillTrackingFrame(final TrackingFrame data) {
    updateViewport();
    final Vector3[] pose = cameraPose;
    if (pose == null) {
      data.markerCount = 0;
      return;
    }
    data.markerCount = 1;
    data.markerStates[0] = MARKER_TRACKED;
    // As the renderer's updateCamera takes them: the camera's position, its up, its direction.
    data.translationX[0] = pose[0].x;
    data.translationY[0] = pose[0].y;
    data.translationZ[0] = pose[0].z;
    data.rotationX[0] = pose[2].x;
    data.rotationY[0] = pose[2].y;
    data.rotationZ[0] = pose[2].z;
    data.scaleX[0] = pose[1].x;
    data.scaleY[0] = pose[1].y;
    data.scaleZ[0] = pose[1].z;
  }

  /** The image's size and focal lengths in pixels, from the camera's view angles. */
  @Override
  public void fillCalibration(final CameraCalibration data) {
    final Camera.Parameters parameters = camera.getParameters();
    data.imageSize[0] = imageSize.width;
    data.imageSize[1] = imageSize.height;
    data.focalLength[0] = imageSize.width * .5f
        / (float) Math.tan(parameters.getHorizontalViewAngle() * .5f * MathUtils.degreesToRadians);
    data.focalLength[1] = imageSize.height * .5f
        / (float) Math.tan(parameters.getVerticalViewAngle() * .5f * MathUtils.degreesToRadians);
  }

  /**
   * The camera image on the screen, filling it (turned with a portrait screen), as
   * BaseTracker.updateViewport reads it: the image's size on the screen (the engine's video size),
   * the screen's size, and the image's shift from the screen's centre (none).
   */
  @Override
  public void fillViewRect(final ViewRect data) {
    final DisplayMetrics screen = ((Activity) target).getResources().getDisplayMetrics();
    final boolean portrait = screen.heightPixels > screen.widthPixels;
    final int width = portrait ? imageSize.height : imageSize.width;
    final int height = portrait ? imageSize.width : imageSize.height;
    final float scale = Math.max((float) screen.widthPixels / width, (float) screen.heightPixels / height);
    data.lowerBound[0] = Math.round(width * scale);
    data.lowerBound[1] = Math.round(height * scale);
    data.upperBound[0] = screen.widthPixels;
    data.upperBound[1] = screen.heightPixels;
  }

  /** The image's size in pixels, and the size of the texture that holds it (powers of two). */
  @Override
  public void fillCameraSize(final CameraSize data) {
    data.pixelSize[0] = imageSize.width;
    data.pixelSize[1] = imageSize.height;
    data.sensorSize[0] = MathUtils.nextPowerOfTwo(imageSize.width);
    data.sensorSize[1] = MathUtils.nextPowerOfTwo(imageSize.height);
  }

  @Override
  public boolean isExtendedTracked() {
    // Always false: Vuforia's extended tracking, which keeps a target's pose out of sight, never
    // happens here.
    return false;
  }

  @Override
  public boolean isTargetVisible() {
    return cameraPose != null;
  }

  @Override
  public boolean onStable() {
    return false;
  }
}
