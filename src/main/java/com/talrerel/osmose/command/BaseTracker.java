/*
 * Runs one augmented reality session frame by frame. start pulls a frame from the subclass through
 * fillTrackingFrame, smooths device tilt and the first marker's pose with one euro filters,
 * derives orientation, stability and distance states, feeds the renderer, and then steps a
 * SEARCHING, INITIALIZING, TRACKING state machine. All derived state lives in a
 * TrackingStateHolder, whose subjects are exposed read-only through the TrackingStateView returned
 * by getTracker. resume and pause attach and clear the sensor hub's listeners and gate start
 * through the stopped flag. pause also makes the next updateViewport recompute scale, viewport and
 * vertical field of view, and setFrameListener must run before either of them activates or
 * deactivates the camera.
 */
package com.talrerel.osmose.command;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Function;
import com.talrerel.osmose.tracking.ArEngine;
import com.talrerel.osmose.tracking.ArFrameListener;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.StateProvider;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.tracking.Tracker.DistanceState;
import com.talrerel.osmose.tracking.Tracker.OrientationState;
import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.osmose.tracking.Tracker.StabilityState;
import com.talrerel.osmose.tracking.TrackerSettings;
import com.talrerel.osmose.tracking.command.data.CameraCalibration;
import com.talrerel.osmose.tracking.command.data.CameraSize;
import com.talrerel.osmose.tracking.command.data.SensorHub;
import com.talrerel.osmose.tracking.command.data.TrackingFrame;
import com.talrerel.osmose.tracking.command.data.ViewRect;
import com.talrerel.osmose.filter.OneEuroFilter;
import com.talrerel.osmose.filter.TrackingFilters;

import org.ejml.simple.SimpleMatrix;

import java.util.Date;

/**
 * Common tracking engine logic.
 */
public abstract class BaseTracker implements ArEngine,
    TrackerSettings, ArSession, StateProvider {

  /**
   * Minimum distance to the target for the distance state to be enough.
   */
  private static final float MIN_TRACKING_DISTANCE = 1500.0f;
  /**
   * Coordinate set on the target up vector.
   */
  private static final int TARGET_UP_COORDINATE = 2;
  /**
   * Tolerance when comparing target positions.
   */
  private static final float TARGET_POSITION_EPSILON = 0.01f;

  /**
   * Read-only view handed out by getTracker; it also owns the marker type holder whose markerType
   * start and isReady switch on.
   */
  private final TrackingStateView stateView;
  protected final boolean   supported;

  /**
   * Per-axis filters for translation, rotation and scale, applied in start, reinitialised by
   * resetFilters and tuned by setParameter, setGain, setThreshold and setMode.
   */
  private final TrackingFilters filterBank = new TrackingFilters();
  /**
   * Source of the gravity vector read on every start frame; its listeners are registered on resume
   * and cleared on pause.
   */
  private final SensorHub       sensorHub  = new SensorHub();

  protected String                     targetsFileName      = "Targets_29sept2014.xml";
  protected ArFrameListener            renderer;
  private   Vector2                    lastTargetPosition   = new Vector2();
  /**
   * True at construction and after pause, so the next updateViewport with an open camera
   * recomputes everything; cleared only when that recomputation completes.
   */
  private   boolean                    needsViewportUpdate  = true;
  private   int[]                      viewportOffset;
  private   int[]                      viewportSize;
  private   float                      scaleX, scaleY;
  private   float                      fieldOfView;
  /**
   * Zero until the first start frame, where it is set; every frameTime is measured in seconds from
   * it, so filters receive timestamps starting near 0.
   */
  private   long                       startTimeMillis;
  /**
   * Set by pause and cleared by resume; while set, start returns before reading a frame.
   */
  private   boolean                    stopped;

  /**
   * Smooths the gravity-to-Z tilt angle, with frame time as the timestamp.
   */
  private       OneEuroFilter              tiltFilter;
  /**
   * Smooths the camera-to-marker distance that is published through setDistanceValue.
   */
  private       OneEuroFilter              distanceFilter;
  /**
   * Smooths the stability angle that is published; the unfiltered angle drives the stability
   * state.
   */
  private       OneEuroFilter              angleFilter;
  private final TrackingStateHolder        trackingState;


  /**
   * Safely compute angle between two vectors.
   *
   * @param argA 3 components vector
   * @param argB 3 components vector
   * @return angle between A and B, in degrees
   */
  private static double getAngle(SimpleMatrix argA, SimpleMatrix argB) {
    // The dot product equals the cosine of the angle only for unit vectors, so callers normalise
    // first. If either argument does not have exactly three elements, the dot product stays 0 and
    // the result is 90 degrees.
    double dotProduct = 0;
    if (argA.numRows() * argA.numCols() == 3
        && argB.numRows() * argB.numCols() == 3) {
      dotProduct = argA.get(0) * argB.get(0)
          + argA.get(1) * argB.get(1)
          + argA.get(2) * argB.get(2);
    }
    return Math.toDegrees(Math.acos(dotProduct));
  }


  /**
   * Compute l2 norm for a vector.
   *
   * @param v vector to compute norm from
   * @return l2 norm of v
   */
  private static double norm(SimpleMatrix v) {
    // Sums the squares of every element, whatever the matrix shape, and takes the root; for
    // example (3, 4, 0) gives 5, and a zero vector gives 0.
    double value = 0;
    for (int index = 0; index < v.getNumElements(); ++index) {
      value += Math.pow(v.get(index), 2);
    }
    return Math.sqrt(value);
  }


  public BaseTracker(String fileName) {
    this.targetsFileName = fileName;
    this.supported = true;
    this.trackingState = new TrackingStateHolder();
    this.stateView = new TrackingStateView(trackingState);

    // Exceptions from the filter constructors are printed, and construction continues.
    try {
      this.angleFilter = new OneEuroFilter(1, .01f, .01f);
      this.tiltFilter = new OneEuroFilter(40, .01f, .01f);
      this.distanceFilter = new OneEuroFilter(3, .01f, .01f);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  @Override
  public final Tracker getTracker() {
    return this.stateView;
  }


  @Override
  public void resetFilters() {
    this.filterBank.initFilters();
  }


  @Override
  public void resume() {
    this.stopped = false;
    // The hub applies this function to its listeners; each one is registered with the subclass for
    // gravity readings only, and the returned SensorFusion goes back to the hub.
    this.sensorHub.applyListeners(new Function<SensorListener, SensorFusion>() {
      @Override
      public SensorFusion apply(SensorListener listener) {
        return BaseTracker.this.addSensorListener(listener, SensorListener.SensorType.GRAVITY);
      }
    });
  }


  @Override
  public void pause() {
    // stopped is set first so that start ignores later frames. Deactivation always reaches the
    // renderer, and the viewport is flagged for recomputation after the camera comes back.
    this.stopped = true;
    this.setCameraActive(false);
    this.needsViewportUpdate = true;
    this.sensorHub.clearListeners();
  }


  @Override
  public final EngineType getEngineType() {
    return EngineType.VUFORIA_ENGINE;
  }


  public abstract boolean startEngine();

  public abstract SensorFusion addSensorListener(SensorListener listener,
      SensorListener.SensorType... sensorTypes);

  public abstract boolean isCameraOpen();

  /**
   * Deactivation is always forwarded; activation only when the camera is open. The renderer must
   * be set through setFrameListener before this runs, or the call throws.
   */
  private void setCameraActive(boolean active) {
    if (!active || this.isCameraOpen()) {
      this.renderer.setArActive(active);
    }
  }

  @Override
  public final void start() {
    if (!this.isCameraOpen() || this.stopped) {
      // We went to sleep while the engine was waking up,
      // or maybe the camera isn't available.
      return;
    }
    // The subclass fills the frame with engine output: marker count, raw marker states, per-marker
    // translation, rotation and scale arrays, and target positions.
    TrackingFrame trackingFrameData = new TrackingFrame();
    this.fillTrackingFrame(trackingFrameData);
    // First frame: remember the start time and start the engine.
    if (this.startTimeMillis <= 0) {
      Date now = new Date();
      this.startTimeMillis = now.getTime();
      this.startEngine();
      // The session starts searching: its listeners, which hear changes only, hear that too.
      this.trackingState.statusObservable.setValue(this.trackingState.trackingStatus);
    }
    // Seconds elapsed since the first frame.
    trackingFrameData.frameTime = (System.currentTimeMillis() - this.startTimeMillis) / 1000.0f;

    // Device tilt, from the angle between gravity and the Z axis.
    try {
      // The hub's gravity is normalised, so the dot product with the Z axis is the cosine of the
      // tilt. Gravity along Z gives 0 degrees; gravity perpendicular to Z gives 90.
      Vector3 gravity = new Vector3((float) this.sensorHub.gravity.get(0),
          (float) this.sensorHub.gravity.get(1),
          (float) this.sensorHub.gravity.get(2));
      Vector3 zAxis = Vector3.Z.cpy();
      gravity.nor();
      double angle = Math.acos(gravity.dot(zAxis)) * MathUtils.radiansToDegrees;
      double timestamp = trackingFrameData.frameTime;
      TrackingStateHolder state = this.trackingState;
      float tilt = state.tiltValue = (float) this.tiltFilter.filter(angle, timestamp);
      // Only notify tilt changes above half a degree.
      if (Math.abs(state.tiltValue - state.lastTiltValue) > 0.5f) {
        // Only a move of more than half a degree from the last published tilt notifies listeners.
        // For example, last 80.0 and new 80.4 stays silent, while 80.6 is published.
        state.lastTiltValue = tilt;
        state.tiltObservable.setValue(state.tiltValue);
      }
      // Orientation uses the raw angle, not the filtered tilt.
      switch (this.trackingState.trackingStatus) {
        case INITIALIZING:
        case TRACKING:
          // Enough means the raw angle lies between 50 and 130 degrees. For example, 75 gives
          // |90-75| = 15, which is enough; 140 gives 50, which is not. While SEARCHING,
          // orientation is always not enough.
          if (Math.abs(90 - angle) > 40) {
            this.trackingState.setOrientationState(OrientationState.ORIENTATION_NOT_ENOUGH);
          } else {
            this.trackingState.setOrientationState(OrientationState.ORIENTATION_ENOUGH);
          }
        break;
        case SEARCHING:
          this.trackingState.setOrientationState(OrientationState.ORIENTATION_NOT_ENOUGH);
        break;
        default:
        break;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // Update the detected marker type.
    if (this.renderer != null) {
      // The marker type is updated only once a renderer is set. With no markers the raw value 0 is
      // sent; otherwise the first marker's raw state is sent, and the holder converts it and
      // publishes only changes.
      if (trackingFrameData.markerCount == 0) {
        this.stateView.cameraState.setMarkerType(0);
      } else {
        this.stateView.cameraState.setMarkerType(trackingFrameData.markerStates[0]);
      }
    }
    // Pose work runs only with exactly one marker and reads index 0 of each frame array. Any
    // exception here skips the rest of this block for the frame, but the state machine below still
    // runs.
    if (this.renderer != null && trackingFrameData.markerCount == 1) {
      try {
        // Layout: 0-2 translation, 3-5 rotation, 6-8 scale, the order updateCamera receives them
        // in.
        float[] filteredData = new float[9];
        // Transformation filtering.
        filteredData[0] = (float) this.filterBank.translationXFilter.filter(
            trackingFrameData.translationX[0],
            trackingFrameData.frameTime);
        // Each axis has its own filter state, so each one must always be fed the same component.
        filteredData[1] = (float) this.filterBank.translationYFilter.filter(
            trackingFrameData.translationY[0],
            trackingFrameData.frameTime);
        filteredData[2] = (float) this.filterBank.translationZFilter.filter(
            trackingFrameData.translationZ[0],
            trackingFrameData.frameTime);
        filteredData[3] = (float) this.filterBank.rotationXFilter.filter(
            trackingFrameData.rotationX[0],
            trackingFrameData.frameTime);
        filteredData[4] = (float) this.filterBank.rotationYFilter.filter(
            trackingFrameData.rotationY[0],
            trackingFrameData.frameTime);
        filteredData[5] = (float) this.filterBank.rotationZFilter.filter(
            trackingFrameData.rotationZ[0],
            trackingFrameData.frameTime);
        filteredData[6] = (float) this.filterBank.scaleXFilter.filter(
            trackingFrameData.scaleX[0],
            trackingFrameData.frameTime);
        filteredData[7] = (float) this.filterBank.scaleYFilter.filter(
            trackingFrameData.scaleY[0],
            trackingFrameData.frameTime);
        filteredData[8] = (float) this.filterBank.scaleZFilter.filter(
            trackingFrameData.scaleZ[0],
            trackingFrameData.frameTime);

        // g is the cross product of the normalised scale vector with the normalised rotation
        // vector; for example, scale (1,0,0) and rotation (0,1,0) give (0,0,1).
        double gx, gy, gz;
        // Build the base from 3 vectors.
        SimpleMatrix transformation = new SimpleMatrix(3, 3);
        // The filtered rotation components are treated as one 3-vector, and the scale components
        // as another.
        SimpleMatrix eulerAngles = new SimpleMatrix(3, 1);
        for (int index = 0; index < 3; ++index) {
          eulerAngles.set(index, filteredData[3 + index]);
        }
        SimpleMatrix targetPoint = new SimpleMatrix(3, 1);
        for (int index = 0; index < 3; ++index) {
          targetPoint.set(index, filteredData[6 + index]);
        }
        // Compute normalized unit vector.
        eulerAngles = (SimpleMatrix) eulerAngles.divide(BaseTracker.norm(eulerAngles));
        targetPoint = (SimpleMatrix) targetPoint.divide(BaseTracker.norm(targetPoint));
        // Cross product of both normalized vectors.
        gx = targetPoint.get(1) * eulerAngles.get(2) - targetPoint.get(2)
            * eulerAngles.get(1);
        gy = targetPoint.get(2) * eulerAngles.get(0) - targetPoint.get(0)
            * eulerAngles.get(2);
        gz = targetPoint.get(0) * eulerAngles.get(1) - targetPoint.get(1)
            * eulerAngles.get(0);
        SimpleMatrix gravityVector = new SimpleMatrix(3, 1);
        gravityVector.set(0, gx);
        gravityVector.set(1, gy);
        gravityVector.set(2, gz);
        double maxComponent = gravityVector.elementMaxAbs();
        if (maxComponent == 0) {
          gravityVector.zero();
        }
        gravityVector = (SimpleMatrix) gravityVector.divide(BaseTracker.norm(gravityVector));
        // Columns of the transformation: normalised cross product, normalised rotation vector,
        // negated normalised scale vector.
        transformation.setColumn(0, 0, gravityVector.get(0), gravityVector.get(1), gravityVector.get(2));
        // Fill the remaining vectors.
        transformation.setColumn(1, 0, eulerAngles.get(0), eulerAngles.get(1), eulerAngles.get(2));
        transformation.setColumn(2, 0, -targetPoint.get(0), -targetPoint.get(1), -targetPoint.get(2));
        // We now have the gravity in the marker coordinates.
        SimpleMatrix filteredGravity = new SimpleMatrix(3, 1);
        filteredGravity.zero();
        // This is the raw, unnormalised hub gravity multiplied by the transformation; its
        // components go to updateCamera.
        filteredGravity = (SimpleMatrix) transformation.mult(this.sensorHub.gravity);
        double timestamp = trackingFrameData.frameTime;

        // Compute angle between the transformed gravity and the target up vector.
        SimpleMatrix gravity = this.sensorHub.gravity;
        // The up vector is (0, 0, -1): a zero vector with coordinate 2 set to -1.
        SimpleMatrix targetUpVector = new SimpleMatrix(3, 1);
        targetUpVector.normF();
        targetUpVector.set(BaseTracker.TARGET_UP_COORDINATE, -1);
        // Gravity is normalised before and after the transform so that getAngle gets unit vectors.
        // A transformed gravity of (0,0,-1) gives 0 degrees; (1,0,0) gives 90.
        gravity = (SimpleMatrix) gravity.divide(BaseTracker.norm(gravity));
        gravity = (SimpleMatrix) transformation.mult(gravity);
        gravity = (SimpleMatrix) gravity.divide(BaseTracker.norm(gravity));
        double angle = BaseTracker.getAngle(gravity, targetUpVector);

        // Filtering at last.
        TrackingStateHolder state = this.trackingState;
        // The filtered angle is only published, and only when it differs from the stored one.
        float stabilityAngle = (float) this.angleFilter.filter(angle, timestamp);
        if (state.stabilityAngle != stabilityAngle) {
          state.stabilityAngle = stabilityAngle;
          state.stabilityAngleObservable.setValue(state.stabilityAngle);
        }
        // Compute stability state depending on current tracking state.
        switch (this.trackingState.trackingStatus) {
          // The threshold is 25 while TRACKING and 30 otherwise. For example, a raw angle of 27 is
          // stable while searching or initialising, but unstable once tracking.
          case TRACKING:
            if (angle > 25) {
              this.trackingState.setStabilityState(StabilityState.STABILITY_UNSTABLE);
            } else {
              this.trackingState.setStabilityState(StabilityState.STABILITY_STABLE);
            }
          break;
          case INITIALIZING:
          case SEARCHING:
            if (angle > 30) {
              this.trackingState.setStabilityState(StabilityState.STABILITY_UNSTABLE);
            } else {
              this.trackingState.setStabilityState(StabilityState.STABILITY_STABLE);
            }
          break;
          default:
          break;
        }

        // Update distance
        float x = filteredData[0];
        // The translation values are the filtered ones.
        float y = filteredData[1];
        float z = filteredData[2];
        timestamp = trackingFrameData.frameTime;
        switch (this.trackingState.trackingStatus) {
          case INITIALIZING:
          case TRACKING:
            // distanceFilter output goes only to the published value, while the state compares the
            // unfiltered length. For example, (900, 1200, 0) has length 1500, which is not below
            // the minimum and so is enough.
            Vector3 position = new Vector3(x, y, z);
            float distance = position.len();
            this.trackingState.setDistanceValue((float) this.distanceFilter.filter(distance,
                timestamp));
            // Compute distance state depending on current tracking state.
            if (distance < BaseTracker.MIN_TRACKING_DISTANCE) {
              this.trackingState.setDistanceState(DistanceState.DISTANCE_NOT_ENOUGH);
            } else {
              this.trackingState.setDistanceState(DistanceState.DISTANCE_ENOUGH);
            }
          break;
          case SEARCHING:
            // While searching, distance is forced to not enough and the value to 0.
            this.trackingState.setDistanceState(DistanceState.DISTANCE_NOT_ENOUGH);
            this.trackingState.setDistanceValue(0);
          break;
          default:
          break;
        }
        // The renderer gets the nine filtered pose values, then the transformed gravity.
        this.renderer.updateCamera(filteredData[0], filteredData[1], filteredData[2],
            filteredData[3], filteredData[4], filteredData[5], filteredData[6], filteredData[7],
            filteredData[8],
            (float) filteredGravity.get(0),
            (float) filteredGravity.get(1),
            (float) filteredGravity.get(2));


        // Update target position.
        if (!trackingFrameData.targetPositions[0].epsilonEquals(this.lastTargetPosition,
            BaseTracker.TARGET_POSITION_EPSILON)) {
          // onScreenTap fires only when the first target position moves more than 0.01 from the
          // last one. A copy is stored so that later changes to the frame's vector do not alter
          // the comparison. Because the last position starts at (0,0), a first position near the
          // origin does not fire.
          this.lastTargetPosition = trackingFrameData.targetPositions[0].cpy();
          this.renderer.onScreenTap(this.lastTargetPosition);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // Tracking loop.
    switch (this.stateView.cameraState.markerType) {
      case EXTENDED_TRACKED:
      case TRACKED:
        // Transitions: INITIALIZING goes back to SEARCHING when unstable, or on to TRACKING when
        // distance, stability and orientation are all enough. SEARCHING goes to INITIALIZING and
        // calls onStable once stable. TRACKING falls back to SEARCHING when unstable.
        switch (this.trackingState.trackingStatus) {
          case INITIALIZING:
            if (this.trackingState.stabilityState == StabilityState.STABILITY_UNSTABLE) {
              this.trackingState.setTrackingStatus(SearchState.SEARCHING);
              // The result of isReady is ignored here; the call queries visibility for the marker
              // type and sets SEARCHING again.
              this.isReady();
            }
            if (this.trackingState.distanceState == DistanceState.DISTANCE_ENOUGH
                && this.trackingState.stabilityState == StabilityState.STABILITY_STABLE
                && this.trackingState.orientationState == OrientationState.ORIENTATION_ENOUGH) {
              this.trackingState.setTrackingStatus(SearchState.TRACKING);
            }
          break;
          case SEARCHING:
            if (this.trackingState.stabilityState == StabilityState.STABILITY_STABLE) {
              this.trackingState.setTrackingStatus(SearchState.INITIALIZING);
              this.onStable();
            }
          break;
          case TRACKING:
            if (this.trackingState.stabilityState == StabilityState.STABILITY_UNSTABLE) {
              this.trackingState.setTrackingStatus(SearchState.SEARCHING);
              this.isReady();
            }
          break;
        }
      break;
      case UNTRACKED:
        // Without a tracked marker, including when no renderer is set and the type stays
        // UNTRACKED, every frame forces SEARCHING and calls startEngine again.
        this.trackingState.setTrackingStatus(SearchState.SEARCHING);
        this.startEngine();
      break;

    }
  }


  public abstract void fillTrackingFrame(TrackingFrame data);

  /**
   * Recomputes camera geometry at most once per flag set; the flag stays set until a call with
   * nonzero pixel size and an open camera completes.
   */
  protected final void updateViewport() {

    CameraSize camSize = new CameraSize();
    this.fillCameraSize(camSize);
    if (camSize.pixelSize[0] == 0 || camSize.pixelSize[1] == 0) {
      return;
    }
    if (this.needsViewportUpdate && this.isCameraOpen()) {
      // Scale is pixels per sensor unit on each axis.
      this.scaleX = (float) camSize.pixelSize[0] / camSize.sensorSize[0];
      this.scaleY = (float) camSize.pixelSize[1] / camSize.sensorSize[1];
      ViewRect viewRect = new ViewRect();
      this.fillViewRect(viewRect);
      int viewportX;
      int viewportY;
      viewportX = viewRect.lowerBound[0];
      viewportY = viewRect.lowerBound[1];
      int deviceScreenWidth = viewRect.upperBound[0] - viewRect.lowerBound[0];
      int deviceScreenHeight = viewRect.upperBound[1] - viewRect.lowerBound[1];
      // The size is half the view rectangle's extent plus its offset; the offset is the
      // rectangle's lower corner.
      viewportSize = new int[] { deviceScreenWidth / 2 + viewRect.offset[0],
          deviceScreenHeight / 2 + viewRect.offset[1] };
      viewportOffset = new int[] { viewportX, viewportY };
      CameraCalibration camCal = new CameraCalibration();
      this.fillCalibration(camCal);
      // Vertical field of view is 2·atan(half image height / vertical focal length). For example,
      // height 720 and focal length 720 give 2·atan(0.5) ≈ 53.13 degrees.
      float yFOV = camCal.imageSize[1] * .5f / camCal.focalLength[1];
      this.fieldOfView = (float) (2 * Math.atan(yFOV) * MathUtils.radiansToDegrees);
      this.setCameraActive(true);
      this.needsViewportUpdate = false;
    }
  }


  public abstract void fillCalibration(CameraCalibration data);

  public abstract void fillViewRect(ViewRect data);

  public abstract void fillCameraSize(CameraSize data);

  public abstract boolean isExtendedTracked();

  @Override
  public final boolean isTracking() {
    return false;
  }

  @Override
  public final float getScale() {
    return this.fieldOfView;
  }

  @Override
  public final float getFovY() {
    return this.scaleY;
  }

  @Override
  public final float getConfidence() {
    return 0;
  }

  @Override
  public final int getWidth() {
    return this.viewportOffset[0];
  }

  @Override
  public final int getHeight() {
    return this.viewportOffset[1];
  }

  @Override
  public final float getFovX() {
    return this.scaleX;
  }

  @Override
  public final void setFrameListener(ArFrameListener listener) {
    this.renderer = listener;
  }

  @Override
  public final StateProvider getCamera() {
    return this;
  }

  @Override
  public final ArEngine getEngine() {
    return this;
  }

  @Override
  public final TrackerSettings getSettings() {
    return this;
  }

  @Override
  public final boolean isReady() {
    boolean result;
    // TRACKED asks isTargetVisible, and EXTENDED_TRACKED asks isExtendedTracked; any other type
    // restarts the engine and reports true. Every path ends with status SEARCHING.
    switch (this.stateView.cameraState.markerType) {
      case TRACKED:
        result = this.isTargetVisible();
      break;
      case EXTENDED_TRACKED:
        result = this.isExtendedTracked();
      break;
      default:
        this.startEngine();

        result = true;
      break;
    }
    this.trackingState.setTrackingStatus(SearchState.SEARCHING);
    return result;
  }

  @Override
  public void onStart() {}

  @Override
  public void onStop() {}

  @Override
  public final void setParameter(String name, double value) {
    // These four setters pass the name and value straight to the filter bank; setMode passes the
    // mode as the filter order.
    this.filterBank.setMinCutoff(name, value);
  }

  @Override
  public final void setGain(String name, double value) {
    this.filterBank.setBeta(name, value);
  }

  @Override
  public final void setThreshold(String name, double value) {
    this.filterBank.setDCutoff(name, value);
  }

  @Override
  public final void setMode(int mode) {
    this.filterBank.setOrder(mode);
  }

  public abstract boolean isTargetVisible();

  public abstract boolean onStable();

  @Override
  public final void release() {}
}
