/*
 * Runs an ARCore session inside a libGDX render loop. setTarget supplies the Activity and
 * setFrameListener the listener, then createSession builds the session and resume starts it along
 * with a gravity sensor. start is meant to be called every frame: the first unpaused call creates
 * the camera background and subscribes to point-cloud mode events. Each later call updates the
 * session, draws the camera feed and, after two seconds of tracking, anchors to the lowest
 * upward-facing plane and reports the camera pose relative to it. anchorLock guards the anchor
 * state and lightLock guards the light estimate, while TrackingStateHolder publishes the search
 * and orientation states.
 */
package com.talrerel.osmose.ar;

import android.app.Activity;
import android.opengl.Matrix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.talrerel.reactive.Disposable;
import com.talrerel.reactive.Observer;
import com.talrerel.osmose.sensor.OrientationSensors;
import com.talrerel.osmose.sensor.OrientationSource;
import com.talrerel.osmose.sensor.SensorReadings;
import com.talrerel.osmose.sensor.SensorValueListener;
import com.talrerel.osmose.tracking.ArEngine;
import com.talrerel.osmose.tracking.ArFrameListener;
import com.talrerel.osmose.tracking.ArFrameListener.ArEventType;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.StateProvider;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.tracking.TrackerSettings;

import java.util.Collection;

public final class ArCoreEngine implements ArEngine, TrackerSettings, ArSession, StateProvider {

	/**
	 * Gravity values written by the sensor source that resume installs and read each frame by
	 * newGravity.
	 */
	private final SensorReadings sensorReadings = new SensorReadings();
	private final Object anchorLock = new Object();
	/** Track light estimation in a separate lock than main components. */
	private final Object lightLock = new Object();
	/**
	 * Set by the first unpaused start once the background and subscription exist; release clears
	 * it so the next start builds them again.
	 */
	private boolean backgroundReady;
	private Session session;
	private Activity activity;
	/**
	 * Stays true until session.resume succeeds, and start does nothing while it is true.
	 */
	private boolean paused = true;
	/**
	 * Becomes true after the camera has tracked for more than 2000 ms; only then are planes
	 * searched.
	 */
	private boolean trackingStarted;
	private long startTimeMillis;
	/**
	 * Remapped field of view in degrees, returned by getScale.
	 */
	private double fieldOfView;
	private Anchor anchor;
	private CameraBackground background;
	private Disposable subscription;
	private ArFrameListener frameListener;
	private int textureWidth;
	private int textureHeight;
	private LightEstimate lightEstimate;
	/* set when the point cloud must be cleared on the graphics thread */
	boolean pendingPointCloudReset;
	/**
	 * Last point-cloud event received from the frame listener's state stream.
	 */
	ArEventType pointCloudMode;
	/** True when the device is not upright; selects the camera axis used as direction. */
	private boolean flipped = true;

	private final TrackingStateHolder trackingState = new TrackingStateHolder();

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}

	@Override
	public void createSession() {
		session = new Session(activity);
		Config config = new Config(session);
		// If the default config is unsupported, the error is logged and the session stays
		// unconfigured.
		if (!session.isSupported(config)) {
			Gdx.app.error("ARCore error", "Failed creating default config");
		} else {
			session.configure(config);
		}
		// Fixed texture size; it sets the background quad's proportions and is what getWidth and
		// getHeight return.
		this.textureWidth = 1920;
		this.textureHeight = 1080;
		paused = true;
	}

	@Override
	public void pause() {
		paused = true;
		session.pause();
		// Disabling is always forwarded, so the listener is told rendering stopped even though
		// paused is already true.
		setRenderEnabled(false);
		sensorReadings.stop();
	}

	@Override
	public void resume() {
		try {
			// If the camera is unavailable, the exception is rethrown wrapped, paused stays true
			// and the sensors are not restarted.
			session.resume();
			paused = false;
		} catch (CameraNotAvailableException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Stops the current gravity source before a new one replaces it.
		sensorReadings.stop();
		sensorReadings.source = newGravitySource(sensorReadings);
		sensorReadings.source.start();
	}

	@Override
	public void stop() {

	}

	@Override
	public void resetFilters() {}

	/**
	 * Requires an earlier start that built the background, because subscription and background are
	 * only set there.
	 */
	@Override
	public void release() {
		// Locks are taken in the order anchorLock then lightLock.
		synchronized (anchorLock) {
			anchor = null;
			synchronized (lightLock) {
				lightEstimate = null;
			}
		}
		backgroundReady = false;
		subscription.dispose();
		background.dispose();
		background = null;
	}

	@Override
	public EngineType getEngineType() {
		return EngineType.ARCORE_ENGINE;
	}

	@Override
	public void setMode(int mode) {

	}

	@Override
	public void start() {
		// Without a successful resume, no frame is drawn or tracked.
		if (paused) {
			return;
		}
		try {
			if (!backgroundReady) {
				backgroundReady = true;
				background = new CameraBackground();
				background.resize(
						textureWidth,
						textureHeight,
						isUpright(),
						Gdx.graphics.getWidth(),
						Gdx.graphics.getHeight()
				);
				// ARCore writes camera frames into this external OES texture, which the background
				// then samples.
				session.setCameraTextureName(background.textureId[0]);
				// paused is false at this point, so the enable reaches the listener.
				setRenderEnabled(true);
				synchronized (anchorLock) {
					anchor = null;
				}
				this.subscription =
						frameListener.getState()
						.subscribe(
								new Observer<ArEventType>() {
									@Override
									public void onNext(final ArEventType it) {
										// A reset is queued only when the mode goes from enabled
										// to disabled; the clearing itself happens near the end of
										// start.
										if (it == ArEventType.PT_CLOUD_DISABLE && pointCloudMode == ArEventType.PT_CLOUD_ENABLE) {
											pendingPointCloudReset = true;
										}
										pointCloudMode = it;
									}
								}
						);
				// Begins the 2000 ms delay before plane search.
				startTimeMillis = TimeUtils.millis();
				trackingState.setTracking(Tracker.SearchState.SEARCHING);
				// Computed once at setup, so the device is not re-checked until the background is
				// rebuilt.
				flipped = !isUpright();
			}

			// A positive z gravity component reports ORIENTATION_NOT_ENOUGH, otherwise
			// ORIENTATION_ENOUGH; this is re-evaluated every frame.
			Vector3 gravity = newGravity();
			if (gravity.z > 0) {
				trackingState.setOrientation(Tracker.OrientationState.ORIENTATION_NOT_ENOUGH);
			} else {
				trackingState.setOrientation(Tracker.OrientationState.ORIENTATION_ENOUGH);
			}

			Frame frame = session.update();

			synchronized (lightLock) {
				lightEstimate = frame.getLightEstimate();
			}

			Camera camera = frame.getCamera();

			float[] mProjMatrix = new float[16];
			frame.getCamera().getProjectionMatrix(mProjMatrix, 0, 1f, 100);
			// Uses 2·atan(1/m[0]) in degrees: for m[0] = 1 this gives 2·45° = 90°, and for m[0] =
			// 2 about 53.1°.
			fieldOfView = 2.0 * MathUtils.radiansToDegrees * Math.atan(1f / mProjMatrix[0]);
			fieldOfView = background.remap(fieldOfView);

			if (backgroundReady) {
				background.draw();
			}

			// Losing camera tracking drops the anchor and restarts the two-second delay through
			// resetTracking.
			if (camera.getTrackingState().equals(TrackingState.TRACKING)) {
				synchronized (anchorLock) {
					if (trackingStarted) {
						float[] anchorMatrix = new float[16];

						Plane bestPlane = null;
						// Chooses the tracked, upward-facing plane with the smallest centre
						// height: for planes at ty −1.2 and −0.4, the one at −1.2 is chosen. If
						// none qualifies, the anchor stays null, the search state stays
						// INITIALIZING and the search is retried next frame.
						if (anchor == null) {
							Collection<Plane> planes = session.getAllTrackables(Plane.class);
							float minHeight = Float.MAX_VALUE;
							if (!planes.isEmpty()) {
								for (Plane plane : planes) {
									if (plane.getTrackingState() == TrackingState.TRACKING &&
											plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING &&
											plane.getCenterPose().ty() < minHeight) {
										minHeight = plane.getCenterPose().ty();
										bestPlane = plane;
									}
								}
							}
							if (bestPlane != null) {
								anchor = bestPlane.createAnchor(bestPlane.getCenterPose());
							}
						} else {
							// The inverse anchor pose, multiplied by the camera pose, gives the
							// camera pose in anchor space.
							anchor.getPose().inverse().toMatrix(anchorMatrix, 0);
							trackingState.setTracking(Tracker.SearchState.TRACKING);

							float[] cameraMatrix = new float[16];
							camera.getPose().toMatrix(cameraMatrix, 0);
							float[] viewmtx = new float[16];

							//Multiply the camera matrix by the anchor matrix
							Matrix.multiplyMM(viewmtx, 0, anchorMatrix, 0, cameraMatrix, 0);

							Vector3 camPosition;
							Vector3 camDirection;
							Vector3 camUp;
							// In the column-major result, elements 12–14 are the translation, and
							// 0–2, 4–6 and 8–10 are the camera's X, Y and Z axes. Position is
							// scaled from ARCore metres by 1000 and up is the negated Z axis.
							// Direction is the X axis when flipped and the Y axis otherwise.
							if (flipped) {
								camPosition = new Vector3(viewmtx[12], viewmtx[13], viewmtx[14]).scl(1000.0f);
								camUp = new Vector3(-viewmtx[8], -viewmtx[9], -viewmtx[10]).nor();
								camDirection = new Vector3(+viewmtx[0], viewmtx[1], viewmtx[2]).nor();
							} else {
								camPosition = new Vector3(viewmtx[12], viewmtx[13], viewmtx[14]).scl(1000.0f);
								camUp = new Vector3(-viewmtx[8], -viewmtx[9], -viewmtx[10]).nor();
								camDirection = new Vector3(viewmtx[4], viewmtx[5], viewmtx[6]).nor();
							}

							frameListener.updateCamera(
									camPosition.x,      camPosition.y,      camPosition.z,
									camDirection.x,     camDirection.y,     camDirection.z,
									camUp.x,            camUp.y,            camUp.z,
									0, 0, 0
							);
							// The point cloud is acquired and released within each frame while the
							// mode is enabled, and anchorMatrix lets the listener map the points
							// into anchor space.
							if (pointCloudMode == ArEventType.PT_CLOUD_ENABLE) {
								PointCloud pointCloud = frame.acquirePointCloud();
								frameListener.fillProjection(pointCloud.getPoints(), anchorMatrix);
								pointCloud.release();
							}
						}
					} else {
						// Tracking must last over 2000 ms since setup or the last reset before
						// trackingStarted is set.
						if (TimeUtils.timeSinceMillis(startTimeMillis) > 2000) {
							trackingStarted = true;
						}
						trackingState.setTracking(Tracker.SearchState.INITIALIZING);
					}
				}

			} else {
				resetTracking();
			}
			// Passing null points and a null matrix clears the listener's projection on this
			// rendering thread.
			if (pendingPointCloudReset) {
				frameListener.fillProjection(null, null);
				pendingPointCloudReset = false;
			}

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so one failed frame does not stop later calls
			// to start.
			e.printStackTrace();
		}
	}

	/**
	 * Drops the anchor, reports SEARCHING and restarts the two-second delay.
	 */
	private void resetTracking() {
		synchronized (anchorLock) {
			anchor = null;
			trackingState.setTracking(Tracker.SearchState.SEARCHING);
			startTimeMillis = TimeUtils.millis();
			trackingStarted = false;
		}
	}

	private OrientationSource newGravitySource(SensorValueListener listener) {
		return new OrientationSensors(activity, listener, SensorValueListener.SensorType.GRAVITY);
	}

	private Vector3 newGravity() {
		// Reads the first three entries of the latest gravity reading as x, y and z.
		org.ejml.simple.SimpleMatrix gravity = sensorReadings.gravity;
		return new Vector3((float)gravity.get(0), (float)gravity.get(1), (float)gravity.get(2));
	}

	@Override
	public float getFovX() {
		return 1;
	}

	@Override
	public float getFovY() {
		return 1;
	}

	@Override
	public void setParameter(String key, double value) {

	}

	@Override
	public void setThreshold(String key, double value) {

	}

	@Override
	public void setRotationMode(int mode) {

	}

	@Override
	public void setGain(String key, double gain) {

	}

	/**
	 * Returns whether tracking had started and always resets tracking, so an immediate second call
	 * returns false.
	 */
	@Override
	public boolean isReady() {
		boolean wasTracking = trackingStarted;
		resetTracking();
		return wasTracking;
	}

	@Override
	public StateProvider getCamera() {
		return this;
	}

	@Override
	public ArEngine getEngine() {
		return this;
	}

	@Override
	public TrackerSettings getSettings() {
		return this;
	}

	@Override
	public int getWidth() {
		return textureWidth;
	}

	@Override
	public int getHeight() {
		return textureHeight;
	}

	/**
	 * Disabling is always forwarded, while enabling is forwarded only when the engine is not
	 * paused.
	 */
	private void setRenderEnabled(boolean on) {
		if (!on || !paused) {
			frameListener.setArActive(on);
		}
	}

	@Override
	public float getScale() {
		return (float) fieldOfView;
	}

	/**
	 * Reports whether the last light estimate is VALID, not the camera's tracking state.
	 */
	@Override
	public boolean isTracking() {
		synchronized (lightLock) {
			return lightEstimate != null && lightEstimate.getState().equals(LightEstimate.State.VALID);
		}
	}

	@Override
	public float getConfidence() {
		synchronized (lightLock) {
			// Maps pixel intensity i to (2i − 1)·0.65: i = 1 gives 0.65, i = 0.5 gives 0 and i = 0
			// gives −0.65. The nested isTracking call re-enters lightLock on the same thread.
			return isTracking() ? (2.0f * lightEstimate.getPixelIntensity() - 1.0f) * 0.65f : 0.0f;
		}
	}

	@Override
	public void setTarget(final Object object) {
		// The object must be an Activity, and it must be set before createSession and resume,
		// which use it.
		this.activity = (Activity) object;
	}

	@Override
	public void setFrameListener(ArFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	/**
	 * True when the display is portrait: a portrait-native device at rotation 0 or 180, or a
	 * landscape-native device at 90 or 270.
	 */
	private static boolean isUpright() {
		return ((Gdx.input.getNativeOrientation() == Input.Orientation.Portrait &&
				(Gdx.input.getRotation() == 0 ||
						Gdx.input.getRotation() == 180)) ||
				(Gdx.input.getNativeOrientation() == Input.Orientation.Landscape &&
						(Gdx.input.getRotation() == 90 ||
								Gdx.input.getRotation() == 270)));
	}

	@Override
	public Tracker getTracker() {
		return trackingState;
	}
}
