package com.talrerel.osmose.tracking.vuforia;

import com.talrerel.osmose.command.BaseTracker;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;
import com.talrerel.osmose.tracking.command.data.CameraCalibration;
import com.talrerel.osmose.tracking.command.data.CameraSize;
import com.talrerel.osmose.tracking.command.data.TrackingFrame;
import com.talrerel.osmose.tracking.command.data.ViewRect;

import org.ejml.simple.SimpleMatrix;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the Vuforia marker-tracking session (the Vuforia SDK is a device SDK that cannot be
 * had here). It keeps the tracker logic of {@link BaseTracker}, but there is no Vuforia camera:
 * opening the session reports the camera starting and the state "no camera", and the camera never
 * opens, so no frame is ever tracked.
 */
public final class VuforiaSession extends BaseTracker {

  /** State reported when the session was created without a camera. */
  public static final int STATE_NO_CAMERA = -1;

  private final VuforiaCallbacks callbacks;
  private Object target;
  private int rotationMode;

  public VuforiaSession(
      final VuforiaCallbacks callbacks, final String markerFile, final String license) {
    super(markerFile);
    this.callbacks = callbacks;
  }

  @Override
  public void createSession() {
    callbacks.onCameraStarting();
    callbacks.applyTrackingFilters();
    callbacks.onStateChanged(STATE_NO_CAMERA);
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
    return false;
  }

  @Override
  public SensorFusion addSensorListener(
      final SensorListener listener, final SensorListener.SensorType... sensorTypes) {
    return new SensorFusion() {
      @Override
      public void start() {
      }

      @Override
      public void stop() {
      }

      @Override
      public SimpleMatrix getRotationMatrix(final float x, final float y, final float z) {
        return SimpleMatrix.identity(3);
      }

      @Override
      public Set<SensorListener.SensorType> getActiveSensors() {
        return Collections.emptySet();
      }
    };
  }

  @Override
  public boolean isCameraOpen() {
    return false;
  }

  @Override
  public void fillTrackingFrame(final TrackingFrame data) {
    data.markerCount = 0;
  }

  @Override
  public void fillCalibration(final CameraCalibration data) {
  }

  @Override
  public void fillViewRect(final ViewRect data) {
  }

  @Override
  public void fillCameraSize(final CameraSize data) {
  }

  @Override
  public boolean isExtendedTracked() {
    return false;
  }

  @Override
  public boolean isTargetVisible() {
    return false;
  }

  @Override
  public boolean onStable() {
    return false;
  }
}
