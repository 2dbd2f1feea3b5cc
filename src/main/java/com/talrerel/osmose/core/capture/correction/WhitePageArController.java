/*
 * Runs white-page capture. In the camera mode it keeps the gravity and gyroscope sensors running,
 * and when a photo arrives it stores the photo, its camera data and the latest readings in the
 * project's white-page draft. In the editor mode it loads the draft photo into the shared
 * PageDetector and turns one tap or four placed points into sheet corners. On validation it
 * estimates the camera pose off the calling thread and writes it into a new or existing capture.
 * The detector, draft, capture and detected points carry state between these steps, and enter must
 * have run in the editor mode first because detection and validation need the detector.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.calibration.CameraParameters;
import com.talrerel.calibration.detection.PageDetector;
import com.talrerel.calibration.detection.Pose;
import com.talrerel.pose.CameraPoseState;
import com.talrerel.vision.pose.error.PoseException;
import com.talrerel.pose.estimators.UpConstrainedEstimator;
import com.talrerel.pose.estimators.VerticalAlignmentEstimator;
import com.talrerel.detection.sheet.SheetDetector;
import com.talrerel.exception.DetectionAbortedException;
import com.talrerel.geometry.Point3D;
import com.talrerel.image.BandedImage;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.listener.ActionListener.Action;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.ObservableBridge;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.ProjectState.ChangeType;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.app.state.ArStateController.ArState;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;
import com.talrerel.osmose.core.model.data.Piece;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.WhitePageCaptures;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.command.SensorListener.SensorType;
import com.talrerel.osmose.platform.sensors.tracking.SensorHub;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;

import java.io.File;
import java.util.List;

/**
 * Mode changes come in through enter, photos through correctImage, editor points through
 * showWhitePage and showLines, and buttons through handleEvent.
 */
public final class WhitePageArController extends AbstractCorrectionTool
implements CorrectionView {
    /**
     * Started only in the camera mode by setSensorsEnabled; refresh reads whichever of its sensors
     * are enabled.
     */
    private final SensorHub sensorTracker = new SensorHub();
    /**
     * Latest readings, refilled by each refresh and cleared once correctImage copies them into the
     * draft. A second photo taken before the next refresh therefore gets absent readings rather
     * than the first photo's.
     */
    private Optional<Vector32> gravityVector = Optional.absent();
    private Optional<Vector32> gyroscopeVector = Optional.absent();
    /**
     * Set to the PageDetector singleton when the editor mode is entered and null after
     * disposeLibrary; checkLibrary throws while it is null.
     */
    private PageDetector detector;
    /**
     * The current state's white-page draft, or null when the mode does not display drafts (see
     * loadDraft).
     */
    private WhitePageDraft draft;
    /**
     * Existing capture that validation updates; when absent, validation builds a new capture
     * instead.
     */
    private Optional<WhitePageCapture> capture = Optional.absent();
    /**
     * Corners in image coordinates (row 0 at the top), paired with the same points serialized in
     * touch coordinates. The string is later stored as the capture's detected page. Absent until a
     * detection or four placed points, and cleared by validation and by disposal.
     */
    private Optional<Pair<Point3D[], String>> detectedPoints = Optional.absent();

    /**
     * Reads the mode already set on the state manager and sets up or tears down for it.
     */
    public final void enter() {
        Mode3d mode = this.controller.stateManager.mode;
        if (mode.equals(Mode3d.WHITEPAGE_EDITOR)) {
            // Only the editor mode takes the detector; its sheet size comes from the options'
            // screen position, with y passed before x.
            this.detector = PageDetector.getInstance();
            Vector2 vector = ConfiguratorController.getOptions().getScreenPosition();
            this.detector.setSheetSize(vector.y, vector.x);
            // The points the user puts on the photo in the engine's editor: one tap looks for the
            // sheet around it, four points are its corners.
            if (Commands.isInitialized()) {
                // Subscribing under a fixed key lets the else branch dispose the same key once the
                // editor mode is left.
                this.controller.getBus().replaceSubscription("WhitePage points", ObservableBridge
                        .fromSubscribable(Commands.getVertexSignal())
                        .subscribe(points -> {
                            if (points.size() == 1) {
                                this.showWhitePage(new IntPoint((int) points.get(0).x, (int) points.get(0).y));
                            } else {
                                // Any count other than one goes to showLines, which acts only on
                                // exactly four points.
                                this.showLines(points);
                            }
                        }));
            }
        } else {
            // Leaving the editor drops the point subscription and frees the detector. That also
            // clears the detected points, so a later validate has nothing to save.
            this.controller.getBus().disposeKey("WhitePage points");
            this.disposeLibrary();
        }
        // The white-page guidance follows the mode: the camera, then the sheet to find (step 2 once
        // found); it ends with the white-page modes.
        if (mode.equals(Mode3d.WHITEPAGE_CAMERA)) {
            ArStateController.setArState(ArState.WHITE_PAGE_CAMERA, false);
        } else if (mode.equals(Mode3d.WHITEPAGE_EDITOR)) {
            ArStateController.setArState(ArState.WHITE_PAGE_EDITION_STEP1, false);
        } else if (!mode.useCamera()) {
            ArStateController.setArState(ArState.IDLE, false);
        }
        // loadPhoto is false, so entering gives the detector no image; the photo is loaded when
        // showMessage calls loadDraft with true.
        this.loadDraft(this.controller.stateManager.currentChange, false);
        // With ready false, the sensors run in the camera mode and stop in every other mode.
        this.setSensorsEnabled(mode, false);
    }

    /**
     * Passes false, so in the camera mode this calls start on the tracker rather than stop.
     */
    public final void pause() {
        this.setSensorsEnabled(this.controller.stateManager.mode, false);
    }

    public final void hide() {
        // Passes true, which stops the tracker whatever the mode.
        this.setSensorsEnabled(this.controller.stateManager.mode, true);
    }

    /**
     * Starts the tracker with gravity and gyroscope sensors, created by the options' factory, only
     * when ready is false and the mode is the camera mode. Every other combination stops it.
     */
    private void setSensorsEnabled(Mode3d mode, boolean ready) {
        if (!ready && mode.equals(Mode3d.WHITEPAGE_CAMERA)) {
            this.sensorTracker.start(
                    l -> ConfiguratorController
                            .getOptions()
                            .createSensors(l, SensorType.GRAVITY,
                                             SensorType.GYROSCOPE)
            );
        } else {
            this.sensorTracker.stop();
        }
    }

    @Override public final void onDispose() {
        // Frees the detector's buffers and clears the detected points.
        this.disposeLibrary();
    }

    /**
     * Take-photo always returns false, and cancel returns false when validate does; every other
     * action returns true.
     */
    @Override public final boolean handleEvent(Action action) {
        switch (action) {
            case WHITEPAGE_CANCEL:
                // A true result means validate already moved to a frozen capture or the viewer.
                // Otherwise cancel falls back to the viewer itself.
                if (this.validate()) {
                    return true;
                }
                this.controller.supportsMode(Mode3d.VIEWER);
                return false;
            case WHITEPAGE_TAKE_PHOTO:
                if (this.controller.stateManager.mode.equals(Mode3d.WHITEPAGE_CAMERA)) {
                    // This busy state is ended by correctImage once the photo arrives.
                    this.controller.dialogs.beginState(BusyState.WHITE_PAGE_PHOTO, Optional.absent());
                }
                return false;
            case WHITEPAGE_OPEN_CAMERA:
                // The camera opens only when multi-selection is enabled in the options; true is
                // returned either way.
                if (ConfiguratorController.getOptions().isMultiSelectionEnabled()) {
                    this.controller.supportsMode(Mode3d.WHITEPAGE_CAMERA);
                }
                return true;
            case WHITEPAGE_BEGIN: {
                Mode3d mode = this.controller.stateManager.mode;
                // Editing begins only from the frozen capture view. It switches to the editor and
                // navigates to a copied state whose draft takes the capture's data, with the
                // environment switched to the draft.
                if (mode == Mode3d.FREEZE_WHITE_PAGE) {
                    this.controller.supportsMode(Mode3d.WHITEPAGE_EDITOR);
                    ViewerController v = this.controller;
                    ProjectState s = this.controller.stateManager.currentChange.copy();
                    Optional<WhitePageCapture> c = s.project.environment().whitePageCaptures().capture();
                                        if (c.isPresent()) {
                        s.project.environment().whitePageDraft().overrideWithCaptureData(c.get());
                    }
                    s.project.environment().setType(EnvironmentType.WHITEPAGE_DRAFT);
                    s.changeType = ChangeType.UPDATE_CAPTURE;
                    v.setNavigation(s);
                }
            }
            return true;
            case WHITEPAGE_VALIDATE: {
                // There is nothing to save until a detection or four placed points have set
                // detectedPoints.
                if (!this.detectedPoints.isPresent()) {
                    return true;
                }
                // An ambiguous perspective is reported and the detected points are kept, so
                // nothing is saved and the points stay in place.
                if (this.detector.ambiguous) {
                    String s = Model
                            .instance()
                            .text(Strings.ERROR_WHITE_PAGE_DETECTION_AMBIGUOUS);
                    ConfiguratorController
                            .getOptions()
                            .onReport(ErrorReport
                                          .displayed(new IllegalStateException("Could not find page : perspective is ambiguous."))
                                          .setSubject(s)
                                          .report);
                } else {
                    // Saving runs as a bus task on the values taken here. The points are cleared
                    // before handing off, so a second validate cannot save the same capture twice.
                    final Pair<Point3D[], String> savingPoints = this.detectedPoints.get();
                    final PageDetector savingDetector = this.detector;
                    final WhitePageDraft savingDraft = this.draft;
                    final Optional<WhitePageCapture> savingCapture = this.capture;
                    // Computed from the current draft before the hand-off, together with the other
                    // values the task reads.
                    final float savingFov = this.computeFieldOfView();
                    this.detectedPoints = Optional.absent();
                    // Runs on the computation scheduler. A PoseException is reported in the catch
                    // below. Any other error reaches the subscribe error handler wrapped in an
                    // IllegalStateException. The saving state ends in finally in both cases.
                    this.controller.getBus().replaceSubscription("WhitePage capture saving", io.reactivex.Completable.fromRunnable((Runnable) () -> {
                        Optional<WhitePageCapture> current = savingCapture;
                        if (savingPoints == null) {
                            return;
                        }
                        try {
                            this.controller.dialogs.setSaving();
                            if (savingPoints != null) {
                                // This checks this.detector rather than the saved detector. If the
                                // editor was left before the task runs, it throws, and the error
                                // goes to the subscribe error handler.
                                this.checkLibrary();
                                Point3D[] points = savingPoints.first;
                                String filename = savingPoints.second;
                                Vector32 position, direction, up;
                                PageDetector pageDetector = savingDetector;
                                // sheetState holds the camera configuration and sensor vectors
                                // copied in by showWhitePage; sheetCorners are the target corners
                                // passed to estimate alongside the image points.
                                CameraPoseState sheetState = pageDetector.sheetState;
                                Point3D[] to = pageDetector.sheetCorners;
                                if (points == null) {
                                    throw new NullPointerException(
                                            "the camera pose estimation require points (null given)");
                                }
                                if (points.length != 4) {
                                    throw new NullPointerException(
                                            "the camera pose estimation require exactly 4 points to work)");
                                }
                                if (points.length != 4 || to.length != 4) {
                                    throw new Error("Number of points must be 4");
                                }
                                // Start again from the plain estimator
                                sheetState.defaultEstimator = sheetState.estimator;
                                // Check parameters set
                                if (PageDetector.getInstance().debug) {
                                    System.out.println(
                                            "#--- Force using gravity : "
                                            + (sheetState.active ? "YES"
                                                                 : "NO")
                                    );
                                    System.out.println(
                                            "#--- G = " + sheetState.startPoint
                                    );
                                }
                                // The vertical-alignment estimator below is given this array, so
                                // it has to exist before that branch.
                                if (sheetState.corners == null) {
                                    sheetState.corners = new Point3D[4];
                                }
                                // Gravity is known and forced: constrain the up vector
                                if (sheetState.startPoint != null && sheetState.active) {
                                    if (PageDetector.getInstance().debug) {
                                        System.out.println(
                                                "#--- Using CameraPose_WithGravity: "
                                                + sheetState.startPoint
                                        );
                                    }
                                    // The wrapper takes the base estimator restored above, so
                                    // validating again wraps the base once instead of wrapping the
                                    // previous wrapper.
                                    sheetState.defaultEstimator = new UpConstrainedEstimator(
                                            sheetState.defaultEstimator,
                                            sheetState.startPoint
                                    );
                                }
                                // A vanishing point is known
                                else if (sheetState.endPoint != null) {
                                    if (PageDetector.getInstance().debug) {
                                        System.out.println(
                                                "#--- Using CameraPose_WithVanishingPoint: "
                                                + sheetState.endPoint
                                        );
                                    }
                                    // Reached only when gravity is missing or not forced. It takes
                                    // the vanishing point, the frame count and the corner array.
                                    sheetState.defaultEstimator = new VerticalAlignmentEstimator(
                                            sheetState.defaultEstimator,
                                            sheetState.endPoint,
                                            sheetState.frameCount,
                                            sheetState.corners
                                    );
                                }
                                // No sensors data : use only BaseEstimator
                                else {
                                    if (PageDetector
                                            .getInstance()
                                            .debug) {
                                        System.out.println("#--- Using CameraPose_Base");
                                    }
                                }
                                if (PageDetector.getInstance().debug) {
                                    System.out.println(
                                            "#--- | " + sheetState.defaultEstimator
                                    );
                                }
                                // Focal length expressed in pixels
                                CameraParameters c = sheetState.config;
                                // Focal length in pixels is resolution times focal length over
                                // sensor size on each axis. For a 4000 pixel wide image with focal
                                // 4 and sensor width 6 in the same unit, x is 4000 * 4 / 6, about
                                // 2666.7.
                                int width = (int) c.imageResolution.x, height = (int) c.imageResolution.y;
                                float x = width * c.focal.x / c.sensorSize.x, y = height * c.focal.y
                                                                                  / c.sensorSize.y;
                                Point3D p = new Point3D(x, y);
                                // The estimator receives the pixel focal pair here and the image
                                // resolution next, both before estimate is called.
                                sheetState.defaultEstimator.setPosition(p.x, p.y);
                                // Set image size
                                p = sheetState.config.imageResolution;
                                sheetState.defaultEstimator.setImageSize((int) p.x, (int) p.y);
                                // Camera parameters
                                if (PageDetector.getInstance().debug) {
                                    System.out.println(
                                            "#--- Camera Parameters " + sheetState.config
                                    );
                                }
                                // Estimate camera
                                sheetState.defaultEstimator.estimate(points, to);
                                // Marks the detector as holding a pose; loadDraft sets this back
                                // to false when a new photo is loaded.
                                pageDetector.ready = true;

                                // DEBUG: print camera settings
                                Pose sheetPose = sheetState.defaultEstimator.getResult();
                                if (pageDetector.debug) {
                                    System.out.println("#--- Camera:");
                                    System.out.println(
                                            String.format(
                                                    "#--- Up        : (%4.2f,%4.2f,%4.2f)",
                                                    sheetPose.xAxis.x,
                                                    sheetPose.xAxis.y,
                                                    sheetPose.xAxis.z
                                            )
                                    );
                                    System.out.println(
                                            String.format(
                                                    "#--- Position  : (%4.2f,%4.2f,%4.2f)",
                                                    sheetPose.origin.x,
                                                    sheetPose.origin.y,
                                                    sheetPose.origin.z
                                            )
                                    );
                                    System.out.println(
                                            String.format(
                                                    "#--- Direction : (%4.2f,%4.2f,%4.2f)",
                                                    sheetPose.yAxis.x,
                                                    sheetPose.yAxis.y,
                                                    sheetPose.yAxis.z
                                            )
                                    );
                                    System.out.println("#---");
                                }
                                // The pose origin becomes the camera position, its y axis the
                                // direction and its x axis the up vector. The same three vectors
                                // fill both the current and the original camera fields below.
                                position = new Vector32(
                                        sheetPose.origin.x,
                                        sheetPose.origin.y,
                                        sheetPose.origin.z
                                );
                                direction = new Vector32(
                                        sheetPose.yAxis.x,
                                        sheetPose.yAxis.y,
                                        sheetPose.yAxis.z
                                );
                                up = new Vector32(
                                        sheetPose.xAxis.x,
                                        sheetPose.xAxis.y,
                                        sheetPose.xAxis.z
                                );
                                // Save
                                if (current.isPresent()) {
                                    // The photo is copied only when the draft holds a different
                                    // photo from the capture's. The copy gets a unique name in the
                                    // user capture directory, the old path is marked for deletion,
                                    // and the camera data, sensor readings and field of view are
                                    // taken from the draft to match the new photo.
                                    if (!current
                                            .get()
                                            .getOriginalPhoto()
                                            .equals(savingDraft.mainPhoto())) {
                                        String newFileName = new File(
                                                Model.files().directoryFor(DirectoryType.USER_CAPTURE),
                                                BaseCapture.captureFileName()
                                        ).getAbsolutePath();
                                        Optional<String> oldPhoto = current
                                                .get()
                                                .getOriginalPhoto();
                                        current.get().setOriginalPhoto(Model
                                                                                  .files()
                                                                                  .updateUniqueFile(Optional.absent(),
                                                                                                    savingDraft.mainPhoto(),
                                                                                                    newFileName));
                                        current.get().setPhotoToDelete(oldPhoto);
                                        current.get().setCameraInfo(
                                                savingDraft.maxCameraResolution(),
                                                savingDraft.focalLength(),
                                                savingDraft.sensorSize()
                                        );
                                        current.get().setGravity(savingDraft.gravity());
                                        current
                                                .get()
                                                .setGyroscope(savingDraft.gyroscope());
                                        current
                                                .get()
                                                .setFov(savingFov);
                                    }
                                    // The detected page and the pose are written whether or not
                                    // the photo changed.
                                    current.get().setDetectedPage(filename);
                                    current.get().setCameraPosition(position);
                                    current
                                            .get()
                                            .setOriginalCameraPosition(position);
                                    current.get().setCameraDirection(direction);
                                    current
                                            .get()
                                            .setOriginalCameraDirection(direction);
                                    current.get().setCameraUp(up);
                                    current.get().setOriginalCameraUp(up);
                                } else {
                                    // With no capture yet, WhitePageCapture.from builds one from a
                                    // Piece, given the file name to use. The draft photo is copied
                                    // into the user capture directory under that name, and orNull
                                    // leaves the name null if the copy yields none.
                                    current =
                                            Optional.of(WhitePageCapture.from(file -> {
                                                Piece result = new Piece();
                                                result.reference = filename;
                                                result.anchor = savingDraft.gravity();
                                                result.offset = savingDraft.gyroscope();
                                                result.origin = position;
                                                result.minimum = direction;
                                                result.maximum = up;
                                                result.weight = savingFov;
                                                result.pixelSize = savingDraft.maxCameraResolution();
                                                result.minimumSize = savingDraft.focalLength();
                                                result.maximumSize = savingDraft.sensorSize();
                                                result.name = Model
                                                        .files()
                                                        .updateUniqueFile(Optional.absent(),
                                                                          savingDraft.mainPhoto(),
                                                                          new File(Model.files().directoryFor(DirectoryType.USER_CAPTURE),
                                                                                   file)
                                                                                  .getAbsolutePath())
                                                        .orNull();
                                                return result;
                                            }));
                                }
                            }
                            // The capture is cleared once its pose is saved; after a pose failure
                            // it stays, so validating new points updates it.
                            WhitePageCapture capture = current.get();
                            this.capture = Optional.absent();
                            // A negative id sends the capture through setWhitePageCapture and
                            // opens the project passed back to its callback. An id of zero or more
                            // saves it through saveBaseCapture with every SavingMode value.
                            if (capture.id() < 0) {
                                ConfiguratorController
                                        .getShadeService()
                                        .setWhitePageCapture(
                                                this.controller.stateManager.currentChange,
                                                capture,
                                                project -> ConfiguratorOpener.openProject(
                                                        this.controller.getBus(),
                                                        error -> ConfiguratorController
                                                                .getOptions()
                                                                .onReport(ErrorReport
                                                                              .displayed(error)
                                                                              .report),
                                                        project,
                                                        true
                                                )
                                        );
                            } else {
                                ConfiguratorController.getShadeService().saveBaseCapture(
                                        capture,
                                        com.talrerel.osmose.core.capture.options.CaptureStore.SavingMode.values(),
                                        error -> ConfiguratorController.getOptions()
                                                .onReport(ErrorReport.displayed(error).report));
                            }
                        } catch (PoseException cause) {
                            String s = Model
                                    .instance()
                                    .text(Strings.ERROR_WHITE_PAGE_DETECTION);
                            ConfiguratorController
                                    .getOptions()
                                    .onReport(ErrorReport
                                                  .displayed(cause)
                                                  .setSubject(s)
                                                  .report);
                        } finally {
                            // Ends the saving state begun by setSaving, on success and on failure.
                            this.controller.dialogs.endState(BusyState.SAVING);
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(() -> { },
                            error -> ConfiguratorController.getOptions()
                                    .onReport(ErrorReport.displayed(new IllegalStateException(error)).report)));
                }
            }
            return true;
            default:
                return true;
        }
    }

    @Override public final void refresh() {
        // Both readings are cleared first, so a sensor that is no longer enabled leaves its
        // reading absent.
        this.gravityVector = this.gyroscopeVector = Optional.absent();

        // Gravity is read from the tracker's gravity sensor when either the gravity or the
        // accelerometer sensor is enabled.
        final boolean hasGravity = this.sensorTracker.enabledSensors.get().contains(SensorType.GRAVITY)
                || this.sensorTracker.enabledSensors.get().contains(SensorType.ACCELEROMETER);
        if (hasGravity) {
            // The first three entries of the matrix that was read become x, y and z.
            org.ejml.simple.SimpleMatrix g = (org.ejml.simple.SimpleMatrix) this.sensorTracker.gravitySensor.read();
            this.gravityVector = Optional.of(new Vector32((float) g.get(0),
                                                        (float) g.get(1),
                                                        (float) g.get(2)));
        }
        if (this.sensorTracker.enabledSensors.get().contains(SensorType.GYROSCOPE)) {
            org.ejml.simple.SimpleMatrix g = (org.ejml.simple.SimpleMatrix) this.sensorTracker.gyroscopeSensor.read();
            this.gyroscopeVector = Optional.of(new Vector32((float) g.get(0),
                                                           (float) g.get(1),
                                                           (float) g.get(2)));
        }
    }

    @Override public final void correctImage(File result,
            IntPoint resolution,
            FloatPoint focalLength,
            FloatPoint sensorSize) {
        // Receives the photo that was taken. The draft gets its path, its camera data and the last
        // readings from refresh, and those readings are then cleared.
        this.draft.setPhoto(result.getAbsolutePath());
        this.draft.setCameraInfo(resolution, focalLength, sensorSize);
        this.draft.setSensorInfo(this.gravityVector,
                                 this.gyroscopeVector);
        this.gravityVector = this.gyroscopeVector = Optional.absent();        this.controller.dialogs.endState(BusyState.WHITE_PAGE_PHOTO);
        ViewerController v = this.controller;
        ProjectState s = this.controller.stateManager.currentChange;
        WhitePageDraft d = this.draft;
                // Navigates to a copy of the current state, with the draft copied in and the
                // environment switched to a draft, instead of changing the current state in place.
                ProjectState r = s.copy();
        d.copyIn(r.project.environment().whitePageDraft());
        r.project.environment().setType(EnvironmentType.WHITEPAGE_DRAFT);
        r.changeType = ChangeType.UPDATE_CAPTURE;
        v.setNavigation(r);
    }

    @Override public final void showMessage(ProjectState proposedState) {
        this.loadDraft(proposedState, true);
    }

    /**
     * Takes the capture and draft from the given state when the mode displays drafts; otherwise it
     * clears both.
     */
    private void loadDraft(ProjectState state, boolean loadPhoto) {
        if (this.controller.stateManager.mode.displayWhitepageDrafts()) {
            this.capture = state.project.environment().whitePageCaptures().capture();
            this.draft = state.project.environment().whitePageDraft();
            // The photo is loaded only when asked to, in the editor mode, and with a non-empty
            // draft.
            if (loadPhoto && this.controller.stateManager.mode.equals(Mode3d.WHITEPAGE_EDITOR)
                    && !this.draft.isEmpty()) {
                this.checkLibrary();

                // Load image
                long start = System.currentTimeMillis();
                File photoFile = new File(this.draft.mainPhoto().get());
                // libgdx decodes the file into a Pixmap, whose pixels are copied into a
                // BandedImage; the flag tells loadInterleaved whether the format is RGBA8888.
                Pixmap pixmap = new Pixmap(new FileHandle(photoFile));
                int height = pixmap.getHeight();
                int width = pixmap.getWidth();
                BandedImage imageLoaded = new BandedImage(width, height);
                imageLoaded.loadInterleaved(pixmap.getPixels(), pixmap
                        .getFormat()
                        .equals(Pixmap.Format.RGBA8888));
                System.out.println("WHITEPAGE Photo preloaded : " + (System.currentTimeMillis()
                                                                      - start) + " ms");

                // The same pixmap is handed to the engine through createSaveImage with no file
                // name.
                CommandFactory.instance.createSaveImage(pixmap, null);

                // Set image in detector
                PageDetector d = this.detector;
                if (d.debug) {
                    System.out.println("#--- Setting image [size="
                                       + imageLoaded.getWidth()
                                       + " x "
                                       + imageLoaded.getHeight()
                                       + "]");
                }
                // The detector's config size, image and source raster all come from the loaded
                // image. ready goes back to false until the next validation estimates a pose.
                d.sheetState.config.imageSize.setXY(imageLoaded.getWidth(),
                                                  imageLoaded.getHeight());
                SheetDetector s = d.detectionContext;
                d.imageSize = imageLoaded;
                s.source = imageLoaded.raster;
                SheetDetector.logStage("image");
                if (PageDetector.getInstance().debug) SheetDetector.logStage("lumi");
                d.ready = false;
                if (this.detector.debug) {
                    System.out.println("WHITEPAGE Photo loaded : " + (System.currentTimeMillis()
                                                                      - start) + " ms");
                }
            }
        } else {
            this.capture = Optional.absent();
            this.draft = null;
        }
    }

    /**
     * Detects the sheet around a single tap.
     */
    @Override public final void showWhitePage(IntPoint point) {
        this.checkLibrary();
        // Touch coordinates have their origin at the bottom, the image at the top
        int y = this.detector.imageSize.getHeight() - 1 - point.y, x = point.x;
        try {
            this.controller.dialogs.setProcessing(true);
            PageDetector d = this.detector;
            float focalLengthX = this.draft.focalLength().x, focalLengthY = this.draft
                    .focalLength()
                    .y;
            if (d.debug) {
                System.out.println(String.format(
                        "#--- Focal length: (%f, %f)",
                        focalLengthX,
                        focalLengthY
                ));
            }
            // Each tap copies the focal length, sensor size, sensor readings and maximum
            // resolution from the draft, so detection and the later pose estimate both use the
            // current draft's values.
            d.sheetState.config.focal.setXY(focalLengthX, focalLengthY);

            d = this.detector;
            float sensorWidth = this.draft.sensorSize().x, sensorHeight = this.draft
                    .sensorSize()
                    .y;
            if (d.debug) {
                System.out.println(String.format(
                        "#--- Sensor size: (%f, %f)",
                        sensorWidth,
                        sensorHeight
                ));
            }
            d.sheetState.config.sensorSize.setXY(sensorWidth, sensorHeight);

            d = this.detector;
            Point3D gravityVector = toPoint3D(this.draft.gravity());
            // Cleared first so that a draft without gravity does not keep the previous vector; the
            // estimator then cannot take its gravity branch.
            d.sheetState.startPoint = null;
            if (gravityVector != null) {
                // Flip the Y axis
                gravityVector.y *= -1;
                if (d.debug) {
                    System.out.println(String.format(
                            "#--- Setting gravity vector to (%f,%f,%f)",
                            gravityVector.x,
                            gravityVector.y,
                            gravityVector.z
                    ));
                }
                Point3D normal = new Point3D(
                        gravityVector.x,
                        gravityVector.y,
                        gravityVector.z
                );
                // Normalized to unit length before being stored as the start point that the
                // gravity-constrained estimator receives.
                normal.normalize();
                if (d.debug) {
                    System.out.println("#--- | Normalized to " + normal.toString());
                }
                d.sheetState.startPoint = normal;
            }
            d = this.detector;
            Point3D gyroscopeVector = toPoint3D(this.draft.gyroscope());
            // Likewise cleared first, so a missing gyroscope reading leaves no earlier orientation
            // behind.
            d.sheetState.anchorPoint = null;
            if (gyroscopeVector != null) {
                Point3D gyroDirection = new Point3D(
                        gyroscopeVector.x,
                        gyroscopeVector.y,
                        gyroscopeVector.z
                );
                if (d.debug) {
                    System.out.println("#--- Setting device orientation to " + gyroDirection);
                }
                d.sheetState.anchorPoint = gyroDirection;
            }
            d = this.detector;
            int cameraResolutionX = this.draft.maxCameraResolution().x,
                    cameraResolutionY = this.draft.maxCameraResolution().y;
            if (d.debug) {
                System.out.println(String.format(
                        "#--- Camera max resolution: %d x %d)",
                        cameraResolutionX,
                        cameraResolutionY
                ));
            }
            // Validation uses this maximum camera resolution, not the loaded image size, for the
            // pixel focal length and the estimator's image size.
            d.sheetState.config.imageResolution.setXY(cameraResolutionX,
                                                     cameraResolutionY);
            d = this.detector;
            Point3D[] p = d.detectCorners(x, y);
            // autoValidate true also sends the serialized corners to the engine.
            this.setDetectedPoints(p, true);
        } catch (Exception cause) {
            // The tapped point is taken off the editor, so that the next tap is again one point
            // to look for the sheet around.
            CommandFactory.instance.context.snapper.clearShape();
            // Only a DetectionAbortedException of exactly that class, raised after cancelDetection
            // set the cancelled flag, goes unreported. Any other exception, a subclass included,
            // is reported.
            if (cause.getClass() != DetectionAbortedException.class || !this.detector.detectionContext.cancelled) {
                ConfiguratorController
                        .getOptions()
                        .onReport(ErrorReport
                                      .displayed(cause)
                                      .setSubject(Model
                                                          .instance()
                                                          .text(Strings.ERROR_WHITE_PAGE_DETECTION))
                                      .report);
            }
        } finally {
            // Ends the cancelable processing state begun by setProcessing, whether detection
            // succeeded or not.
            this.controller.dialogs.endState(BusyState.PROCESSING_CANCELABLE);
        }
    }

    /**
     * Sets the detection context's cancel flag and, when counter is not -1, the flag of the corner
     * finder at that index.
     */
    @Override public final void cancelDetection() {
        this.checkLibrary();
        SheetDetector s = this.detector.detectionContext;
        s.cancelled = true;
        if (s.counter != -1) s.cornerFinders[s.counter].cancelled = true;
    }

    @Override public final void showLines(List<Vector2> strokes) {
        // Four points placed by the user become the corners directly; any other count, or a
        // missing draft, does nothing.
        if (this.draft == null || strokes.size() != 4) return;
        this.checkLibrary();
        Point3D[] p = new Point3D[4];
        for (int i = 0;
             i < strokes.size() && i < 4;
             i++) {
            Vector2 pt = strokes.get(i);
            // Same flip as for a tap: the image row is height - 1 - y.
            p[i] = new Point3D(pt.x,
                                this.detector.imageSize.getHeight() - pt.y - 1,
                                0);
        }
        this.setDetectedPoints(p, false);
    }

    /**
     * Converts the corners back to touch coordinates before serializing. The string is then in the
     * editor's space while the array stays in image space; with height 3000, image row 2899 maps
     * back to 100.
     */
    private void setDetectedPoints(Point3D[] p, boolean autoValidate) {
        List<Vector2> points = Lists.newArrayListWithCapacity(4);
        for (Point3D pt : p) {
            points.add(new Vector2(pt.x,
                                   this.detector.imageSize.getHeight()
                                    - pt.y
                                    - 1));
        }
        // Replaces any earlier points, so validate always uses the latest detection or placement.
        this.detectedPoints = Optional.of(new Pair<>(p,
                                                     EditHistory.serializePoints(points,
                                                                                  0)));
        if (autoValidate) {
            String filename = this.detectedPoints.get().second;
            CommandFactory.instance.createSaveImage(null, filename);
        }
        // The guidance moves to step 2 only from step 1 and only while the price service is
        // active.
        if (ConfiguratorController.getPriceService().isActive()
                && ArStateController
                .getState()
                .partState
                .equals(ArState.WHITE_PAGE_EDITION_STEP1)) {
            ArStateController.setArState(ArState.WHITE_PAGE_EDITION_STEP2, false);
        }
    }

    /**
     * Vertical field of view in degrees, from the draft's sensor height and focal length. With
     * sensor height 4.8 and focal 4, atan(0.6) is about 30.96 degrees, giving about 61.93. Only
     * NaN, such as 0 over 0, falls back to 40; a zero focal with a positive sensor height gives
     * 180.
     */
    private float computeFieldOfView() {
        float field = (float) Math.toDegrees(Math.atan(
                this.draft.sensorSize().y / 2 / this.draft.focalLength().y) * 2);
        if (Float.isNaN(field)) field = 40;
        return field;
    }

    /**
     * Returns null for an absent vector, which showWhitePage treats as no sensor data.
     */
    private static Point3D toPoint3D(Optional<Vector32> optional) {
        Point3D point;
        if (optional.isPresent()) {
            Vector32 vector = optional.get();
            point = new Point3D(vector.x, vector.y, vector.z);
        } else {
            point = null;
        }
        return point;
    }

    /**
     * Shows a capture frozen. It marks the state manager frozen, switches to the freeze mode and
     * navigates to a copied state whose project is cleared, set to the capture environment and
     * holding this capture. WHITEPAGE_BEGIN later turns this view into the editor.
     */
    @Override public final void showWhitePage(WhitePageCapture capture) {
        this.controller.stateManager.frozen = true;
        this.controller.supportsMode(Mode3d.FREEZE_WHITE_PAGE);
        ViewerController v = this.controller;
        ProjectState s = this.controller.stateManager.currentChange;
                ProjectState r = s.copy();
        WhitePageCaptures c = new WhitePageCaptures();
        r.project.environment().whitePageCaptures().copyIn(c);
        c.merge(Optional.of(capture));
        r.project.clear(true);
        r.project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
        r.changeType = ChangeType.UPDATE_CAPTURE;
        r.project.environment().whitePageCaptures().set(capture);
        v.setNavigation(r);
    }

    /**
     * Guard for the detector set up in the editor mode; it throws IllegalStateException while the
     * detector is null.
     */
    private void checkLibrary() {
        if (this.detector == null) {
            throw new IllegalStateException("The white page library is not created !");
        }
    }

    /**
     * Empties and nulls the detector's cache, detection buffers and pose state, then clears
     * PageDetector.instance. With no detector it skips all of that but still clears the field and
     * the detected points.
     */
    private void disposeLibrary() {
        if (this.detector != null) {
            PageDetector d = this.detector;
            if (d.debug) {
                System.out.println("#--- [ BlanksheetAR : dispose() ]");
            }

            // Release all
            if (d.imageCache != null) {
                d.imageCache.values.clear();
                d.imageCache.values = null;
            }
            if (d.detectionContext != null) {
                SheetDetector s = d.detectionContext;
                if (s.corners != null) {
                    for (int i = 0;
                         i < s.corners.length;
                         i++) {
                        s.corners[i] = null;
                    }
                    s.corners = null;
                }
                if (s.gradientX != null) s.gradientX = null;
                if (s.gradientY != null) s.gradientY = null;
                if (s.source != null) s.source = null;
                if (s.luminance != null) s.luminance = null;
                if (s.outputImage != null) s.outputImage = null;
                if (s.mask != null) s.mask = null;
                s.pixels.clear();
                s.pixels = null;
            }
            if (d.sheetState != null) {
                CameraPoseState p = d.sheetState;
                // Releases the estimator currently in use, which after a validation may be a
                // wrapper around the base estimator.
                p.defaultEstimator.release();
                p.defaultEstimator = null;
                p.estimator = null;
                p.config = null;
                p.startPoint = null;
                p.anchorPoint = null;
            }
            d.sheetCorners = null;
            d.corners = null;
            PageDetector.instance = null;
        }
        this.detector = null;
        this.detectedPoints = Optional.absent();
    }

    /**
     * Returns false only when there is no capture with an id of zero or more, the state is not
     * persisted and the project has no configurations. Otherwise it moves to the frozen capture or
     * to the viewer and returns true.
     */
    @Override public final boolean validate() {
        // A capture with an id of zero or more is reopened frozen instead of leaving for the
        // viewer.
        if (this.capture.isPresent() && this.capture.get().id() >= 0) {
            this.showWhitePage(this.capture.get());
        } else {
            ProjectState proposed = this.controller.stateManager.currentChange;
            if (proposed.isPersisted() || !proposed.project.allConfigurations().isEmpty()) {
                this.controller.supportsMode(Mode3d.VIEWER);
            } else {
                return false;
            }
        }
        return true;
    }
}
