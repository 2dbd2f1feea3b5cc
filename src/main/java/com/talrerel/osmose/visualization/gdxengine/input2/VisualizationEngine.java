/*
 * Builds and wires a 3D model scene (ModelPlacer) with its camera focus, input controllers and
 * selection manager. It then keeps them in step with render-mode switches, AR tracking changes and
 * selection requests. The constructor wires the shared objects, create() registers input
 * processors in priority order, and dispose() tears everything down; the engine must not be used
 * afterwards, since most methods dereference scene. hide() compares trackingState, written from
 * outside by TrackingStateListener, with the last handled state to show or hide the placement view
 * finder and to pause or resume scene entities. setSelection and handleSelectionChange take group
 * ids where -1 means none and drive the PoiController, the dimension labels and the camera focus.
 * The wall, niche, point cloud, shader and highlight settings are static and so shared by every
 * instance.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.reactive.PublishSubject;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.ArEngine.EngineType;
import com.talrerel.osmose.tracking.ArFrameListener.ArEventType;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.profile.SlidingDoorsModel;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.osmose.visualization.gdxengine.bounds.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFocus;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.camera.TrackballManipulator;
import com.talrerel.osmose.visualization.gdxengine.camera2.CameraTouchController;
import com.talrerel.osmose.visualization.gdxengine.camera2.RenderModeCameraListener;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.FilledEditor;
import com.talrerel.osmose.visualization.gdxengine.lineeditor.LineEditor;
import com.talrerel.osmose.visualization.gdxengine.editor.model.ModelInput;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.geometry.PointMeshRenderer;
import com.talrerel.osmose.visualization.gdxengine.geometry.ModelListener;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer;
import com.talrerel.osmose.visualization.gdxengine.helpers.StatsNotifier;
import com.talrerel.osmose.visualization.gdxengine.helpers.TouchController;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.input.GdxInputController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;
import com.talrerel.osmose.visualization.gdxengine.render.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.controllers.FloorWallSnap;
import com.talrerel.osmose.visualization.gdxengine.controllers.MoveTool;
import com.talrerel.osmose.visualization.gdxengine.controllers.RotationSnapper;

import java.nio.FloatBuffer;

@SuppressWarnings({"WeakerAccess", "FinalStaticMethod", "UnusedReturnValue", "NullableProblems", "unused", "FieldCanBeLocal", "SameParameterValue", "RedundantCast"})
public final class VisualizationEngine
        extends AssetDisposer
        implements Disposable, ModeListener, OverlayScreen {

    // Static 64-float buffer shared by all instances. Each constructor call allocates a new one
    // and, outside WebGL, fills it with the GL maximum texture anisotropy query; getFloatBuffer
    // returns it.
    private static FloatBuffer unusedFloatBuffer;
    // wallVisible, nicheVisible, pointCloudState and shaderState are static, so a value set
    // through one instance holds for every instance and outlives dispose, except shaderState,
    // which disableShader clears.
    private static boolean wallVisible;
    private static boolean nicheVisible;
    private static boolean pointCloudState;
    private static boolean shaderState;
    // Static, so changing it changes it for every instance.
    public static int sensitivity = TrackballManipulator.SensitivityLevel.MEDIUM;
    // Static highlight colour shared by every instance; setHighlightColor stores the given
    // reference itself, so later changes made to that Color object show through.
    private static Color highlightColor = new Color(0.388f, 0.925f, 0.329f, 1.0f);
    public StatsNotifier gestureHandler;
    public ViewFinder placementIndicator;
    /**
     * Handles the point of interest state
     */
    public PoiController interactionState;
    public boolean ready;
    // savedZoom and savedCameraMode are read by onModeChanged when switching into viewer mode:
    // savedZoom goes to the tween controller's setAutoFocusDelay and savedCameraMode to its
    // animator mode.
    public float savedZoom;
    public int savedCameraMode;
    public boolean pending;
    // Gates the AR anchor flow: enableAnchorPlacement does nothing without it, and under an AR
    // engine isTrackingActive returns false while it is unset.
    public boolean hasAnchor;
    // Created lazily by setPointCloud and released by disposePointCloud; null whenever no cloud is
    // held.
    public PointMeshRenderer pointCloud;
    private Tracker tracker;
    // The state hide last acted on. Null makes the next non-null trackingState count as a change,
    // which onModeUpdate and leaving AR rely on to force a fresh pass.
    private SearchState lastTrackingState;
    public TouchController placementManager;
    // Set by onReset and cleared at the end of onModeChanged; while it is set,
    // handleSelectionChange skips its viewer camera reset.
    private boolean paused;
    private ImageOverlay measureOverlay;
    // Set when AR is entered, or when onModeUpdate sees AR without an AR engine; startTracking
    // then snaps the scene to its anchor once and clears it.
    private boolean pendingRefresh;
    // True once the view finder's pick listener has moved the scene onto a picked point.
    // stopTracking on an AR engine and onModeUpdate reset it, and isTrackingActive requires it
    // under an AR engine.
    private boolean anchorPlaced;
    // Kept from the last non-null session; setPointCloud uses it to choose how many floats make up
    // one point.
    private EngineType engineType;
    // True only for ARCore or ARKit sessions; it selects the anchor-placement path instead of the
    // plain view finder.
    public boolean arEngine;
    // Written by TrackingStateListener and read by hide and isTrackingActive; onModeChanged clears
    // it when leaving AR.
    public SearchState trackingState;
    public PublishSubject<ModelSnapshot> snapshots;
    // Non-null only between enableShader and disableShader; resize updates its projection and
    // quad.
    public FilterShader shaderPipeline;
    public Color primaryColor = ArSceneRenderer.OVERLAY_COLOR_2;
    public Color secondaryColor = ArSceneRenderer.OVERLAY_COLOR_3;
    private final ImageOverlay.ImageConfig imageConfig;
    public final CameraHolder context;
    public final boolean inspectionMode;
    public final RenderModeManager modeState;
    public final CameraInputHandler camera;
    public final ViewFinder.Options placementOptions;
    public boolean viewerMode;
    public final InputMultiplexer inputMultiplexer;
    public ModelPlacer scene;
    public CameraFocus renderLayer;
    public final ScreenshotRenderer viewManager;
    public final Array<ModelListener> plugins;
    public GdxInputController trackingEngine;
    public final LineEditor connector;
    public final FilledEditor layoutEngine;
    public final ModelInput snapper;
    private final MaskRenderer textureRenderer;
    private CameraTouchController touchInput;
    public final RenderModeCameraListener pointerSource;
    // Starts at PT_CLOUD_DISABLE. stopTracking sets PT_CLOUD_ENABLE on an AR engine, and a
    // successful anchor pick sets PT_CLOUD_DISABLE again.
    public final BehaviorSubject<ArEventType> pointCloudStateUnused;
    // The constructor fills this with the scene, its selection manager and the camera focus.
    // onSelectionChanged and onItemEvent fan events out to them in that order, and dispose empties
    // it.
    public final Array<SelectionListener> unusedListeners;

    // Only wires the supplied collaborators together; registering input processors and loading
    // assets happen in create. Order matters where one object takes another: scene must exist
    // before renderLayer, and trackingEngine before it becomes the selection manager's renderer.
    public VisualizationEngine(
            CameraHolder cameraHolder,
            InputMultiplexer inputMultiplexer,
            CameraInputHandler cameraInputHandler,
            ArSession arSession,
            RenderModeManager modeState,
            ImageOverlay.ImageConfig imageConfig,
            ViewFinder.Options placementOptions,
            ScreenshotRenderer viewManager,
            LineEditor connector,
            FilledEditor layoutEngine,
            ModelInput modelInput,
            RenderModeCameraListener pointerSource,
            MaskRenderer textureRenderer,
            boolean viewerMode,
            boolean inspectionMode) {

        this.imageConfig = imageConfig;
        this.context = cameraHolder;
        this.inspectionMode = inspectionMode;
        this.setArSession(arSession);
        this.modeState = modeState;
        this.camera = cameraInputHandler;
        this.placementOptions = placementOptions;
        this.viewerMode = viewerMode;
        this.inputMultiplexer = inputMultiplexer;
        this.scene = new ModelPlacer(cameraInputHandler);
        this.renderLayer = new CameraFocus(this.context.perspectiveCamera, this.scene);
        // The camera handler works on the CameraFocus that wraps the perspective camera and the
        // scene, not on the scene directly.
        this.camera.setScene(this.renderLayer);
        this.viewManager = viewManager;
        // Back-reference so the screenshot renderer can reach this engine.
        viewManager.scene = this;
        plugins = new Array<>();
        trackingEngine = new GdxInputController(scene, cameraHolder);
        SelectionController stackManager = scene.stackManager;
        // The selection manager renders through trackingEngine, whose settings now point at the
        // same selectedModels collection, so a selection change is seen by both.
        stackManager.renderer = trackingEngine;
        stackManager.renderer.settings = stackManager.selectedModels;

        scene.stackManager.viewport = cameraInputHandler;
        scene.renderer.camera = cameraHolder;
        this.connector = connector;
        this.layoutEngine = layoutEngine;
        this.snapper = modelInput;
        this.textureRenderer = textureRenderer;

        touchInput = new CameraTouchController(cameraHolder);
        this.pointerSource = pointerSource;
        // The pointer listener drives the same CameraTouchController that create later adds to the
        // input multiplexer.
        pointerSource.cameraController = touchInput;

        unusedFloatBuffer = BufferUtils.newFloatBuffer(64);

        // The anisotropy query is skipped under WebGL, and the buffer then stays unfilled.
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            Gdx.gl20.glGetFloatv(GL20.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, unusedFloatBuffer);
        }

        pointCloudStateUnused = new BehaviorSubject<>(ArEventType.PT_CLOUD_DISABLE);

        unusedListeners = new Array<>();
        unusedListeners.add(scene);
        unusedListeners.add(scene.stackManager);
        unusedListeners.add(renderLayer);
        // shaderState is static, so a shader enabled through another live instance is rebuilt for
        // this one; dispose clears the flag through disableShader.
        if (shaderState) {
            enableShader();
        }
    }

    public static Color getHighlightColor() {
        return highlightColor;
    }

    public static void setHighlightColor(Color color) {
        highlightColor = color;
    }

    public static FloatBuffer getFloatBuffer() {
        return unusedFloatBuffer;
    }

    public static boolean isPointCloudEnabled() {
        return pointCloudState;
    }

    public static void setPointCloudEnabled(boolean enabled) {
        pointCloudState = enabled;
    }

    public static boolean isWallVisible() {
        return wallVisible;
    }

    public static void setWallVisible(boolean set) {
        wallVisible = set;
    }

    public static boolean isNicheVisible() {
        return nicheVisible;
    }

    public static void setNicheVisible(boolean set) {
        nicheVisible = set;
    }

    public static boolean isShaderActive() {
        return shaderState;
    }

    // A non-null session supplies the tracker and marks the engine as AR when its type is ARCore
    // or ARKit. A null session clears tracker and arEngine but leaves engineType at its previous
    // value.
    public final void setArSession(ArSession arSession) {
        if (arSession != null) {
            tracker = arSession.getTracker();
            arEngine = arSession.getEngine().getEngineType().equals(EngineType.ARCORE_ENGINE)
                    || arSession.getEngine().getEngineType().equals(EngineType.ARKIT_ENGINE);
            engineType = arSession.getEngine().getEngineType();
            return;
        }
        tracker = null;
        arEngine = false;
    }

    // Reacts to modeState.mode changing. Entering AR with an AR engine forgets the last tracking
    // state and the anchor, so the next hide replays the tracking switch and the anchor must be
    // picked again. Without an AR engine it only marks pendingRefresh, so startTracking snaps to
    // the anchor later. The white-page viewer snaps at once.
    public final void onModeUpdate() {
        switch (modeState.mode) {
            case RENDER_MODE_AR:
                if (arEngine) {
                    lastTrackingState = null;
                    anchorPlaced = false;
                    return;
                }
                pendingRefresh = true;
                return;
            case RENDER_MODE_WHITE_PAGE_VIEWER:
                scene.snapToAnchor();
                break;
            default:
                break;
        }
    }

    // Input control and selection are switched off in one case only: viewer mode turned off while
    // the current mode is RENDER_MODE_VIEWER. Every other call starts the controller and enables
    // selection; create and onModeChanged apply the same rule.
    public final void setViewerMode(boolean mode) {
        viewerMode = mode;
        if (!viewerMode && modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
            trackingEngine.stop();
            scene.stackManager.setEnabled(false);
            return;
        }
        trackingEngine.start();
        scene.stackManager.setEnabled(true);
    }

    // mainAssets finishes loading before any tool or controller is built, so everything created
    // below can use its assets.
    @Override
    public final void create() {
        mainAssets.finishLoading();

        placementManager = new TouchController(context.perspectiveCamera, modeState, this);
        // The touch controller forwards to the scene's index, renderer, selection manager and
        // helper, and works on the same selectedModels collection they share.
        placementManager.addListener(scene.index);
        placementManager.addListener(scene.renderer);
        placementManager.addListener(scene.stackManager);
        placementManager.addListener(scene.helper);
        placementManager.scene = scene.stackManager.selectedModels;

        // The 2 bit of SceneListener.flags creates the stats notifier, and it is added as an input
        // processor only when the 2 and 4 bits are both set. For flags 6 it is created and added;
        // for flags 2 it is created but not added.
        if ((SceneListener.flags & 2) == 2) {
            gestureHandler = new StatsNotifier(tracker);
            if ((SceneListener.flags & 6) == 6) {
                inputMultiplexer.addProcessor(gestureHandler);
            }
        }

        if (imageConfig != null) {
            measureOverlay = new ImageOverlay(imageConfig);
        }

        // Assigned even when null, so without an image config the screenshot renderer sees no
        // overlay.
        viewManager.imageOverlay = measureOverlay;

        MoveTool moveTool = new MoveTool(scene, context.perspectiveCamera);
        RotationSnapper rotationSnapper = new RotationSnapper(scene, context.perspectiveCamera);
        FloorWallSnap floorWallSnap = new FloorWallSnap(scene, context.perspectiveCamera);

        // MoveTool becomes floorTool, RotationSnapper becomes objectTool and FloorWallSnap becomes
        // wallTool; all three share the scene and the perspective camera.
        trackingEngine.floorTool = moveTool;
        trackingEngine.objectTool = rotationSnapper;
        trackingEngine.wallTool = floorWallSnap;

        if (!viewerMode && modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER)
        {
            trackingEngine.stop();
            scene.stackManager.setEnabled(false);
        }
        else
        {
            trackingEngine.start();
            scene.stackManager.setEnabled(true);
        }

        // libGDX's InputMultiplexer offers each event to its processors in the order they were
        // added and stops at the first one that handles it. The POI controller (when compactLayout
        // is set) therefore outranks trackingEngine, which outranks camera touch, which outranks
        // placement.
        if (SceneListener.compactLayout) {
            inputMultiplexer.addProcessor(interactionState);
        }

        inputMultiplexer.addProcessor(trackingEngine);
        inputMultiplexer.addProcessor(touchInput);

        inputMultiplexer.addProcessor(placementManager);
    }

    // Each call rebinds every registry object to the registry's listener, updates both asset
    // holders and replays a changed tracking state. It then adjusts the focused POI group's object
    // mode and reapplies niche visibility.
    @Override
    public final void hide() {

        ObjectRegistry objectRegistry = ObjectRegistry.getInstance();

        for (SceneObject singleObject : objectRegistry.getSingles()) {
            singleObject.setRenderer(objectRegistry.listener);
        }
        for (SceneObject groupObject : objectRegistry.getGroups()) {
            groupObject.setRenderer(objectRegistry.listener);
        }

        mainAssets.update();
        secondaryAssets.update();

        // Acts once per tracking change: trackingState must be non-null and differ from
        // lastTrackingState, and a view finder must exist. Trace SEARCHING then TRACKING: the
        // SEARCHING pass stops tracking; the TRACKING pass skips stopTracking because the last
        // state was SEARCHING and calls startTracking. Under an AR engine it then waits for the
        // anchor pick; otherwise it hides the view finder and resumes entities.
        if (trackingState != null && placementIndicator != null
                && (lastTrackingState == null || trackingState != lastTrackingState)) {

            switch (trackingState) {
                case SEARCHING:
                    stopTracking();
                    break;
                case INITIALIZING:
                    // INITIALIZING always ends in startTracking. It runs stopTracking first when
                    // nothing was handled yet or the previous state was TRACKING.
                    if (lastTrackingState == null || lastTrackingState == SearchState.TRACKING) {
                        stopTracking();
                    }
                    startTracking();
                    break;
                case TRACKING:
                    // With a null previous state, both stopTracking and startTracking run; a
                    // change from INITIALIZING runs neither.
                    if (lastTrackingState == null || lastTrackingState == SearchState.TRACKING) {
                        stopTracking();
                    }
                    if (lastTrackingState == null || lastTrackingState == SearchState.SEARCHING) {
                        startTracking();
                    }

                    // With an AR engine and no anchor yet, the finder is left as startTracking set
                    // it. If hasAnchor is set, enableAnchorPlacement shows it again with a pick
                    // listener.
                    if (arEngine && !anchorPlaced) {
                        if (hasAnchor) {
                            enableAnchorPlacement();
                        }
                        break;
                    }
                    placementIndicator.deactivate();
                    applyCameraState();
                    break;
                default:
                    break;
            }
            // Recorded after the switch, and any selection is cleared on every handled tracking
            // change.
            lastTrackingState = trackingState;
            if (scene.stackManager.selectedModels.hasModels()) {
                scene.stackManager.select(null);
            }
        }

        // Expects interactionState to be set. With shading off, a dirty group that is neither
        // selected nor focused and has no overlay becomes ACTIVE, and a dirty selected or focused
        // group with an overlay becomes PAUSED; every other combination is left alone.
        PoiController poiController = interactionState;
        if (poiController.selectedGroup != null) {
            FurnitureNode model = poiController.selectedGroup;
            PoiController.DisplayMode mode = PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU;
            if (!shaderState) {
                if (!model.selected && !model.focused || !model.isDirty()) {
                    if (model.isDirty() && model.overlay == null) {
                        model.setMode(SceneObject.ObjectState.ACTIVE);
                    }
                } else if (model.overlay != null) {
                    model.setMode(SceneObject.ObjectState.PAUSED);
                }
            }
        }

        // Uses modeState.mode; applyNicheVisibility throws for any mode it does not list when a
        // SlidingDoorsModel is present.
        applyNicheVisibility(this.modeState.mode);
    }

    // Hides the view finder and pauses or resumes entities according to isTrackingActive. Under an
    // AR engine it also forgets the anchor, drops the point cloud and publishes PT_CLOUD_ENABLE.
    private void stopTracking() {
        placementIndicator.deactivate();
        applyCameraState();
        if (arEngine) {
            anchorPlaced = false;
            setPointCloud((FloatBuffer) null, (float[]) null);
            pointCloudStateUnused.setValue(ArEventType.PT_CLOUD_ENABLE);
        }
    }

    // Under an AR engine the plain view finder stays hidden, because placement goes through
    // enableAnchorPlacement; otherwise it is shown. A pending refresh snaps the scene to its
    // anchor once.
    private void startTracking() {
        if (arEngine) {
            placementIndicator.deactivate();
        } else {
            placementIndicator.activate();
        }

        applyCameraState();
        if (pendingRefresh) {
            scene.snapToAnchor();
            pendingRefresh = false;
        }
    }

    // Acts only in AR mode with an AR engine, hasAnchor set and no anchor placed yet. It shows the
    // view finder and installs the pick listener only when the finder has none, so the first
    // listener stays and later calls just reactivate the finder.
    public final void enableAnchorPlacement() {
        if (arEngine && modeState.mode.equals(RenderModeManager.RenderMode.RENDER_MODE_AR) && !anchorPlaced && hasAnchor) {

            placementIndicator.activate();
            ViewFinder indicator = placementIndicator;
            ViewFinder.PickListener listener = point -> {
                anchorPlaced = true;
                ModelPlacer scene = this.scene;
                // A single unfrozen item is translated onto the picked point and the scene bounds
                // are recomputed; otherwise moveAllTo moves the whole set there.
                if (scene.items.size == 1 && !scene.frozen) {
                    scene.items.first().translate(point, false);
                    scene.updateBounds();
                } else {
                    scene.moveAllTo(point);
                }
                // anchorPlaced is already true here, so applyCameraState resumes entities when
                // tracking is TRACKING and hasAnchor holds; the point cloud is then switched off
                // and released.
                placementIndicator.deactivate();
                applyCameraState();
                pointCloudStateUnused.setValue(ArEventType.PT_CLOUD_DISABLE);
                setPointCloud((FloatBuffer) null, (float[]) null);
            };
            if (indicator.listener == null) {
                indicator.listener = listener;
            }
        }
    }

    // Called after each view finder change so that entity updates follow isTrackingActive.
    private void applyCameraState() {
        if (isTrackingActive()) {
            scene.resumeEntities();
            return;
        }
        scene.pauseEntities();
    }

    // Always true outside AR. In AR with an AR engine it needs TRACKING, a placed anchor and
    // hasAnchor; without an AR engine TRACKING alone is enough. Example: AR engine, TRACKING,
    // anchor not yet picked gives false, so entities stay paused.
    public final boolean isTrackingActive() {
        if (modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_AR) {
            if (arEngine) {
                return trackingState == SearchState.TRACKING && anchorPlaced && hasAnchor;
            }
            return trackingState == SearchState.TRACKING;
        }
        return true;
    }

    public final void onSelectionChanged(AnchoredPoint accessory) {
        for (SelectionListener listener : unusedListeners) {
            listener.onAccessorySelected(accessory);
        }
    }

    public final void onItemEvent(SceneNode model, String type, long itemId) {
        for (SelectionListener listener : unusedListeners) {
            listener.onItemChanged(model, type, itemId);
        }
    }

    // Tears down in a fixed order. Owned controllers are disposed before their fields are nulled,
    // and the POI controller's back-references are cut. Then the placement manager, gesture
    // handler, view finder and shader are released, and last every registry object is destroyed
    // and the registry instance dropped.
    @Override
    public final void dispose() {
        if (scene != null)
            scene.dispose();
        if (renderLayer != null)
            renderLayer.dispose();
        if (trackingEngine != null)
            trackingEngine.dispose();
        if (touchInput != null)
            touchInput.dispose();
        if (interactionState != null) {
            PoiController poiController = interactionState;
            poiController.scene = null;
            poiController.engine = null;
            poiController.state = null;
            poiController.pois = null;
            poiController.focusArea = null;
        }

        scene = null;
        renderLayer = null;
        trackingEngine = null;
        touchInput = null;
        interactionState = null;

        plugins.clear();
        unusedListeners.clear();

        if (placementManager != null)
            placementManager.dispose();

        if (gestureHandler != null)
            gestureHandler.destroy();

        if (placementIndicator != null) {
            placementIndicator.destroy();
            placementIndicator = null;
        }

        // Also resets the static shaderState, so a later instance does not rebuild the shader.
        disableShader();

        for (SceneObject object : ObjectRegistry.getInstance().getSingles()) {
            object.destroy();
        }
        for (SceneObject object : ObjectRegistry.getInstance().getGroups()) {
            object.destroy();
        }

        // The registry lists are cleared and the instance reference dropped only after each
        // registered object has been destroyed.
        ObjectRegistry.getInstance().objects.clear();
        ObjectRegistry.getInstance().listeners.clear();
        ObjectRegistry.instance = null;
        System.gc();
    }

    // Keeps screen-space pieces in step with the surface size: the filter shader's sprite batch
    // gets a 2D projection of width by height, its quad is resized, and the first overlay quad is
    // right-aligned.
    @Override
    public final void resize(int width, int height) {
        if (this.shaderPipeline != null) {
            FilterShader shader = this.shaderPipeline;
            Matrix4 projectionMatrix = shader.spriteBatch.getProjectionMatrix();
            float w = width;
            float h = height;
            projectionMatrix.setToOrtho2D(0.0f, 0.0f, w, h);
            MaskRenderer.setQuadVertices(shader.mesh, w, h);
        }

        if (measureOverlay != null) {
            ImageOverlay overlay = measureOverlay;
            if (overlay.view.quads.size > 0) {
                TextOverlay.TextureQuad quad = overlay.view.quads.first();
                // Right-aligns the first quad with a 5-unit margin; its width is (size − 5) scaled
                // by the texture's width-to-height ratio. Example: width 1080, size 45 and a 200
                // by 100 texture give 1080 − 40·2 − 5 = 995.
                quad.drawX = width - (overlay.config.size - 5) * quad.texture.getWidth() / quad.texture.getHeight() - 5;
            }
        }

        Geometry.setScreenBounds(width, height);
    }

    // A groupId of -1 means all items, and isCopy true selects while false deselects. -1 with true
    // opens the dimension session over all items, computes spread label sizes and locks the
    // selection manager. A specific id with true focuses that group and collapses the others. -1
    // with false collapses all, closes the session and unlocks; a specific id with false leaves
    // the items alone.
    public final void setSelection(long groupId, boolean isCopy) {
        // A tap on a point of the shown points reaches the point selector, as after handleSelectionChange.
        scene.renderer.setEnabled(isCopy);
        // In AR mode, or while a camera tween is running, the current group is re-applied and the
        // POI controller marked ready before any branch below reads ready.
        if (modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_AR
                || camera != null && camera.tweenController != null && camera.tweenController.active) {
            PoiController poiController = interactionState;
            poiController.setCurrentGroup(poiController.selectedGroup);
            interactionState.ready = true;
        }

        if (groupId == -1L && isCopy) {
            if (this.scene.session == null) {
                this.scene.createSession();
            }

            ModelPlacer scene = this.scene;
            // A wall-oriented item anywhere in the scene is passed to the labels as hasWall.
            boolean hasWall = false;
            for (FurnitureNode model : scene.items) {
                if (model.orientation == Model3D.Orientation.wall) {
                    hasWall = true;
                    break;
                }
            }

            if (scene.items.size > 0) {
                DimensionLabels labels = scene.session;

                BoundingBox b1 = scene.getBounds();

                Model3D.DimensionUnit item = scene.items.first().unit;

                // Find the size of the selected items.
                BoundingBox hull = new BoundingBox();
                hull.inf();
                Vector3 dimension = new Vector3();

                // Expand and register the bounding boxes individually, then check for intersections.
                Array<OrientedBox> sortedBounds = new Array<>();
                Array<OrientedBox> originalBounds = new Array<>();

                // Each item's declared dimensions are scaled by 10 for METRIC and by 25.4 for
                // IMPERIAL. Any component still at or below zero takes the matching extent of the
                // item's minimum box. Example: METRIC (60, 0, 45) becomes (600, 0, 450), then y
                // takes the box extent.
                for (FurnitureNode model : scene.items) {
                    switch (model.unit) {
                        case METRIC:
                            dimension.set(model.getDimensions()).scl(10.0f);
                            break;
                        case IMPERIAL:
                            dimension.set(model.getDimensions()).scl(25.4f);
                            break;
                        default:
                            break;
                    }

                    Vector3 bounds = model.getMinBounds().getExtents();

                    if (dimension.x <= 0.0f)
                        dimension.x = bounds.x;
                    if (dimension.y <= 0.0f)
                        dimension.y = bounds.y;
                    if (dimension.z <= 0.0f)
                        dimension.z = bounds.z;

                    OrientedBox box = model.getMinBounds();
                    // Only the copies carry the scaled dimensions and are moved below. The
                    // originals, sorted with the same comparator, supply the raw distance test and
                    // are never translated.
                    sortedBounds.add(new OrientedBox(box).withDimensions(dimension));
                    originalBounds.add(box);
                }

                LengthComparator comparator = new LengthComparator(scene);
                sortedBounds.sort(comparator);
                originalBounds.sort(comparator);

                // For each pair i < j only the lower-index copy ba moves: by the negated
                // penetration vector when the copies overlap, or by the separation vector when the
                // original boxes are within 50 units. Each move can disturb earlier boxes, hence
                // the backward passes. A single item skips the loops entirely.
                for (int i = 0; i < sortedBounds.size; ++i) {
                    OrientedBox ba = sortedBounds.get(i);
                    OrientedBox ba_original = originalBounds.get(i);

                    // Compare with every other bounding box
                    for (int j = i + 1; j < sortedBounds.size; ++j) {

                        OrientedBox bb = sortedBounds.get(j);
                        OrientedBox bb_original = originalBounds.get(j);

                        if (ba.intersects(bb, true)) {

                            // perpendicular intersection: move the box back by the penetration vector
                            ba.translate(ba.computePenetration(bb.pivot.cpy().sub(ba.pivot.cpy()), bb).scl(-1.0f));

                            if (i > 0) {
                                // lower indices might have moved as well, so test them again
                                for (int k = i; k > 0; --k) {
                                    OrientedBox second_ba = sortedBounds.get(k - 1);
                                    OrientedBox second_bb = sortedBounds.get(k);
                                    if (second_ba.intersects(second_bb, true)) {
                                        second_ba.translate(second_ba.computePenetration(second_bb.pivot.cpy().sub(second_ba.pivot.cpy()), second_bb).scl(-1.0f));
                                    }
                                }
                            }
                        } else if (ba_original.distance((ConvexHull) bb_original) < 50.0f) {
                            // boxes closer than 50 units are separated as if they collided
                            ba.translate(ba.getSeparation((ConvexHull) bb));

                            if (i > 0) {
                                // lower indices might have moved as well, so test them again
                                for (int k = i; k > 0; --k) {
                                    // This pass checks every pair below index k, not only
                                    // neighbours, and uses the originals' distance for its
                                    // proximity test.
                                    OrientedBox second_bb = sortedBounds.get(k);
                                    OrientedBox second_oba = originalBounds.get(k);
                                    for (int l = k - 1; l >= 0; --l) {
                                        OrientedBox second_ba = sortedBounds.get(l);
                                        OrientedBox second_oba_protected = originalBounds.get(l);
                                        if (second_ba.intersects(second_bb, true)) {
                                            second_ba.translate(second_ba.computePenetration(second_bb.pivot.cpy().sub(second_ba.pivot.cpy()), second_bb).scl(-1.0f));
                                        } else if (second_oba_protected.distance((ConvexHull) second_oba) < 50.0f) {
                                            second_ba.translate(second_ba.getSeparation((ConvexHull) second_bb));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The union of the moved copies gives the size handed to the labels, together with
                // the scene bounds, the wall flag and the first item's unit.
                for (OrientedBox box : sortedBounds) {
                    hull.ext(box.getBounds());
                }
                labels.setBounds(b1, hasWall, item, hull.getDimensions(dimension));
            }

            if (this.scene.hasActiveSession())
                this.scene.session.update();

            // Keeps the selection manager locked while the dimension session is shown; the
            // -1/false path unlocks it.
            this.scene.stackManager.locked = true;

        } else {
            // Each matching visible item becomes the current group. If the POI controller is
            // ready, its POI list is shown and accessories hidden; otherwise the model is marked
            // selected and a group tween starts. The dimension session then follows the item, and
            // a hidden matching item is skipped.
            for (FurnitureNode model : scene.copyItems()) {
                if (groupId != -1L && model.getFurnitureId() == groupId && isCopy) {
                    if (model.visible) {
                        interactionState.setCurrentGroup(model);

                        if (interactionState.ready) {
                            interactionState.setPoiList(model.getPoiChildren());
                            interactionState.hideAccessories();
                        } else {
                            model.selected = true;
                            interactionState.startGroupTween(model, false);
                        }

                        if (scene.session == null) {
                            scene.createSession();
                        }
                        scene.session.setItem(model);

                        if (scene.hasActiveSession()) {
                            scene.session.update();
                        }
                    }
                    continue;
                }
                // Every other item collapses its POI display, and the dimension session is hidden
                // if it was showing that item.
                if (groupId != -1L && model.getFurnitureId() != groupId && isCopy) {
                    interactionState.setPoiExpanded(model, false, false);
                    if (scene.session != null && scene.session.item == model) {
                        scene.session.hide();
                    }
                    continue;
                }
                if (groupId == -1L) {
                    interactionState.setPoiExpanded(model, false, false);
                }
            }

            if (groupId == -1L && !isCopy) {
                scene.closeSession();
                scene.stackManager.locked = false;
            }
        }

        // isCopy also serves as the selected flag for auto-rotation.
        updateAutoRotate(isCopy);
    }

    // Routes a selection to each item. Items outside the target are collapsed, and a pending POI
    // edit on them is cleared. The targeted item selects the requested accessory, re-selects an
    // accessory already marked selected, or becomes the current group with its active POI
    // published or a focus tween started. -1 means none for both ids.
    public final void handleSelectionChange(long groupId, long accessoryId, boolean isCopy, boolean musicOn) {
        scene.renderer.setEnabled(isCopy);

        // Stop the camera animation in viewer mode when a group is targeted or selected.
        if (modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                && camera != null && camera.tweenController != null
                && (groupId != -1L || isCopy)) {
            camera.tweenController.animator.stop();
        }

        Array<FurnitureNode> items = scene.copyItems();
        boolean hasNiches = false;
        for (FurnitureNode item : items) {
            if (item instanceof SlidingDoorsModel) {
                hasNiches = true;
            }
        }

        for (int gid = 0; gid < items.size; gid++) {
            FurnitureNode model = items.get(gid);
            AnchoredPoint accessory = null;

            // Trace with groupId 7 and isCopy true: item 7 takes the else branches and every other
            // item is collapsed. With isCopy false, an item is collapsed when groupId is -1 or its
            // own id, and a different id leaves it untouched. With -1 and true every item takes
            // the else branches in turn.
            if (groupId != -1L && model.getFurnitureId() != groupId || !isCopy) {
                if (groupId != -1L && model.getFurnitureId() != groupId && isCopy
                        || (groupId == -1L || groupId == model.getFurnitureId()) && !isCopy) {
                    if (interactionState.pendingGroup == model) {
                        PoiController poiController = interactionState;
                        poiController.pendingGroup = null;
                        poiController.pendingPois.clear();
                        poiController.removeMode = false;
                        poiController.addMode = false;
                    }
                    interactionState.setPoiExpanded(model, true, groupId == -1L);
                }
            } else if (accessoryId != -1L) {
                AnchoredPoint selectedAccessory = model.findAccessoryById(accessoryId);
                if (selectedAccessory != null
                        && interactionState.displayMode == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                    ConfigPoint poi = findPoiFor((FurnitureNode) selectedAccessory);
                    interactionState.selectAccessory(poi, selectedAccessory, ActionToolbar.ToolMode.FREE);
                }
            } else {
                // With no accessory id, a child accessory already marked selected takes priority,
                // and the loop moves on without refocusing the group.
                if (interactionState.displayMode == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                    for (SceneNode child : model.children) {
                        if (child.isPickable() && ((FurnitureNode) child).selected) {
                            accessory = (AnchoredPoint) child;
                            break;
                        }
                    }

                    if (accessory != null) {
                        ConfigPoint poi = findPoiFor((FurnitureNode) accessory);
                        interactionState.selectAccessory(poi, accessory, ActionToolbar.ToolMode.FREE);
                        continue;
                    }
                }

                // With the shader active, the group's object is paused before it becomes current.
                if (shaderState) {
                    model.setMode(SceneObject.ObjectState.PAUSED);
                }

                interactionState.setCurrentGroup(model);
                interactionState.setPoiList(model.getPois());

                // An active POI is published to the renderer's queue as a PoiEntry with accessory
                // id -1, in SHADE or POI_CLASSIC mode according to poi.shaded. In viewer mode
                // outside OVERVIEW the camera also focuses the model, stopping the tween first
                // when musicOn is set.
                ConfigPoint poi = interactionState.findActiveState();
                if (poi != null) {
                    if (modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER && camera != null
                            && camera.tweenController.animator.mode != CameraAnimator.CameraMode.OVERVIEW) {
                        if (musicOn) {
                            camera.tweenController.animator.stop();
                        }
                        camera.focusOnNode(model, false);
                        model.focused = true;
                    }
                    PoiController poiController = interactionState;
                    poiController.currentMode = PoiController.PoiMode.POI_UNVISIBLE;
                    PublishSubject<PoiSelector.PoiEntry> entries = scene.renderer.poiQueue;
                    PoiSelector.PoiEntry entry = new PoiSelector.PoiEntry(poi.anchorIds, poi.anchorNames, poi.name, -1L,
                            poiController.selectedGroup.getFurnitureId(), null, poi.shaded, poi.position, poi.rotation,
                            poi.shaded ? PoiSelector.PoiRenderMode.SHADE : PoiSelector.PoiRenderMode.POI_CLASSIC);
                    entries.publish(entry);
                } else {
                    if (modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER && camera != null
                            && camera.tweenController.animator.mode != CameraAnimator.CameraMode.OVERVIEW) {
                        if (musicOn) {
                            camera.tweenController.animator.stop();
                        }
                        camera.focusOnNode(model, true);
                    } else if (interactionState.ready) {
                        interactionState.closePoi();
                        continue;
                    }

                    model.focused = true;
                    interactionState.startGroupTween(model, true);
                }
            }
        }

        // Clearing everything in viewer mode resets the camera only when a SlidingDoorsModel is
        // present and onReset has not set paused.
        if (groupId == -1L && !isCopy && hasNiches
                && modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                && !paused
                && camera != null) {
            camera.resetActiveCamera(false);
        }

        updateAutoRotate(isCopy);
    }

    // Searches the POI children of the model's parent, which must be a FurnitureNode, for a config
    // POI whose linkedPoint is this same object. Returns null when none links to it.
    public static ConfigPoint findPoiFor(FurnitureNode model) {
        for (PointOfInterestRepresentation poi : ((FurnitureNode) model.parent).getPoiChildren()) {
            if (poi.asConfigPoint() != null && poi.asConfigPoint().linkedPoint == model) {
                return poi.asConfigPoint();
            }
        }
        return null;
    }

    // The qualifying modes are AR, FREEZE and WHITE_PAGE_VIEWER, plus VIEWER only when viewerMode
    // is on. Selecting pauses a running trackingEngine and stops auto-rotation. Deselecting
    // resumes a running or paused engine and restarts auto-rotation, unless the layout editor is
    // active; other modes change nothing.
    public final void updateAutoRotate(boolean selected) {
        if (selected) {
            if ((viewerMode && modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                    || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_AR
                    || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_FREEZE
                    || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)
                    && trackingEngine.running) {
                trackingEngine.pause(true);
                if (camera != null) {
                    camera.setAutoRotate(false);
                    return;
                }
            }
        } else if ((viewerMode && modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_AR
                || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_FREEZE
                || modeState.mode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER)
                && (trackingEngine.running || trackingEngine.paused) && !layoutEngine.active) {
            trackingEngine.resume();
            if (camera != null) {
                camera.setAutoRotate(true);
            }
        }
    }

    // Replaces any existing pipeline and disposes the old one first, so repeated calls keep a
    // single FilterShader. The flag is static and affects instances built later.
    public final void enableShader() {
        shaderState = true;
        if (shaderPipeline != null) shaderPipeline.dispose();

        shaderPipeline = new FilterShader();
        shaderPipeline.init();
    }

    // A second call finds no pipeline and only clears the flag again.
    public final void disableShader() {
        shaderState = false;
        if (shaderPipeline != null) shaderPipeline.dispose();
        shaderPipeline = null;
    }

    // Clears any selection and sets paused, which holds until the next onModeChanged.
    @Override
    public final void onReset() {
        if (scene.stackManager.selectedModels.hasModels()) {
            scene.stackManager.select(null);
        }
        paused = true;
    }

    // Deselects everything first through setSelection and handleSelectionChange, with paused still
    // as onReset left it, then sets input and selection for the new mode.
    @Override
    public final void onModeChanged(RenderModeManager.RenderMode oldMode, RenderModeManager.RenderMode newMode) {
        scene.resumeEntities();
        setSelection(-1L, false);
        handleSelectionChange(-1L, -1L, false, false);
        interactionState.ready = true;
        // Viewer mode follows the same viewerMode rule as setViewerMode and restores the saved
        // auto-focus delay and camera mode.
        if (newMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
            if (!viewerMode) {
                trackingEngine.stop();
                scene.stackManager.setEnabled(false);
            } else {
                trackingEngine.start();
                scene.stackManager.setEnabled(true);
            }

            camera.tweenController.setAutoFocusDelay(savedZoom);
            camera.tweenController.animator.mode = savedCameraMode;
        } else if (newMode != RenderModeManager.RenderMode.RENDER_MODE_FREEZE && newMode != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
            // Entering AR restarts trackingEngine and queues a snap to the anchor for the first
            // startTracking. The 2D editors and Y-up edition stop it, disable selection and mark
            // the POI controller not ready. Modes outside these groups keep their input state.
            if (newMode == RenderModeManager.RenderMode.RENDER_MODE_AR) {
                pendingRefresh = true;
                trackingEngine.stop();
                trackingEngine.start();
                scene.stackManager.setEnabled(true);
            } else if (newMode.is2DEditor() || newMode == RenderModeManager.RenderMode.RENDER_MODE_Y_UP_EDITION) {
                trackingEngine.stop();
                scene.stackManager.setEnabled(false);
                interactionState.ready = false;
            }
        } else {
            trackingEngine.start();
            scene.stackManager.setEnabled(true);
        }

        interactionState.renderMode = newMode;

        // Leaving AR forgets tracking, so a later AR session replays the first tracking change. It
        // also drops the point cloud, moves all items back to the origin and resets the camera.
        if (oldMode == RenderModeManager.RenderMode.RENDER_MODE_AR) {
            trackingState = null;
            lastTrackingState = null;

            if (placementIndicator != null) placementIndicator.deactivate();
            disposePointCloud();
            scene.moveAllTo(Vector3.Zero.cpy());
            camera.resetActiveCamera(true);
        }
        // The mask texture is cleared through applyFrozenFrame, which acts only while
        // modeState.mode is FREEZE or WHITE_PAGE_VIEWER.
        if (newMode != RenderModeManager.RenderMode.RENDER_MODE_FREEZE && newMode != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
            applyFrozenFrame((Pixmap) null);
        }

        paused = false;

        applyNicheVisibility(newMode);
    }

    public final void addPlugin(ModelListener plugin) {
        plugins.add(plugin);
    }

    // Outside FREEZE and WHITE_PAGE_VIEWER it returns false without touching the renderer.
    // Otherwise each call uploads a non-null pixmap as a new Texture for the mask renderer, and
    // null clears that renderer's texture.
    public final boolean applyFrozenFrame(Pixmap stream) {
        if (this.modeState.mode != RenderModeManager.RenderMode.RENDER_MODE_FREEZE && this.modeState.mode != RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
            return false;
        }

        if (stream != null) {
            Texture texture = new Texture(stream);
            textureRenderer.setTexture(texture);
        } else {
            textureRenderer.setTexture(null);
        }

        return true;
    }

    // Does anything only when at least one SlidingDoorsModel is present. Its frame is shown in
    // VIEWER and hidden in the seven listed modes, and any other mode throws GdxRuntimeException.
    // Each niche then re-applies its own current orientation.
    private void applyNicheVisibility(RenderModeManager.RenderMode renderMode) {
        ModelPlacer scene = this.scene;
        Array<SlidingDoorsModel> nicheModels = new Array<>();
        for (FurnitureNode model : scene.items) {
            if (model instanceof SlidingDoorsModel) {
                nicheModels.add((SlidingDoorsModel) model);
            }
        }

        if (nicheModels.size > 0) {
            boolean visible;
            switch (renderMode) {
                case RENDER_MODE_AR:
                case RENDER_MODE_WHITE_PAGE_VIEWER:
                case RENDER_MODE_EDITOR:
                case RENDER_MODE_LINE_EDITOR:
                case RENDER_MODE_FREEZE:
                case RENDER_MODE_WHITE_PAGE_EDITOR:
                case RENDER_MODE_Y_UP_EDITION:
                    visible = false;
                    break;
                case RENDER_MODE_VIEWER:
                    visible = true;
                    break;
                default:
                    throw new GdxRuntimeException("setCupboardNicheVisibility() : Engine mode not implemented");
            }
            for (SlidingDoorsModel niche : nicheModels) {
                if (visible) {
                    if (niche.frame != null) {
                        niche.frame.activate();
                        niche.frame.visible = true;
                    }
                } else if (niche.frame != null) {
                    niche.frame.deactivate();
                    niche.frame.visible = false;
                }
                niche.setOrientation(niche.orientation);
            }
        }
    }

    // ARCore supplies four floats per point and other engines three. The renderer is built once
    // and refilled on later calls, with a null transform meaning the identity matrix; a null
    // buffer releases the cloud instead.
    public final void setPointCloud(FloatBuffer buffer, float[] transform) {
        if (buffer != null) {
            int componentDimension = 3;
            if (engineType == EngineType.ARCORE_ENGINE) {
                componentDimension = 4;
            }

            if (pointCloud == null) {
                pointCloud = new PointMeshRenderer();
            }
            pointCloud.updateVertices(buffer, componentDimension, transform == null ? new Matrix4() : new Matrix4(transform));
            return;
        }
        disposePointCloud();
    }

    // Releases the mesh and shader and nulls the field, so the next non-null buffer builds a fresh
    // renderer.
    private void disposePointCloud() {
        if (pointCloud != null) {
            PointMeshRenderer renderer = pointCloud;
            renderer.mesh.dispose();
            renderer.shader.dispose();
            pointCloud = null;
        }
    }

    // The callback is never invoked by this class.
    @Override
    public final void onModeChangedWithOptions(RenderModeManager.RenderMode oldMode, RenderModeManager.RenderMode newMode, Callback callback) {}

    // pause, resume, update and render have empty bodies in this class.
    @Override
    public final void pause() {}

    @Override
    public final void resume() {}

    @Override
    public final void update() {}

    @Override
    public final void render() {}
}
