package com.talrerel.osmose.visualization.gdxengine.input2;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.ModelListAccessor;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer;
import com.talrerel.osmose.visualization.gdxengine.input.NullInputHandler;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolbarScreen;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.reactive.BehaviorSubject;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class handles the positioning and visibility of all the POIs present in the scene.
 * <p>
 * It listens to the selection so as to know which piece of furniture is selected, and what will then be the visible
 * POIs for this piece. It also listens to item changes, to change the POI's state accordingly (if an item is changed,
 * some POIs should show/hide).
 * <p>
 * It handles therefore the close/focus states for each POI. When a POI is focused, this class chooses the right target
 * for it, and focuses on it.
 * <p>
 * Tweens are used to make POIs appear and disappear when the state of the UI changes.
 */
public class PoiController extends InputAdapter implements OverlayScreen, SelectionListener
{
    public final BehaviorSubject<Boolean> addPoiEvent = new BehaviorSubject<>();
    public final BehaviorSubject<Boolean> closePoiEvent = new BehaviorSubject<>();
    public final Rectangle screenRect;     // the rect representing the rect to be used to set the UI
    public PoiMode currentMode;
    public NullInputHandler debugRenderer;
    public boolean showPoiDetails;                 // whether POI visibility is computed against the model
    public VisualizationEngine engine;
    public FurnitureNode selectedGroup;            // pointer to the currently selected group
    public PointOfInterestRepresentation focusedPoi;          // pointer to the currently focused POI
    public DisplayMode displayMode = DisplayMode.FULL_POI;  // whether the poi are displayed in the add poi and
    // accessory menu or not
    public boolean addMode;                        // informs that the user is currently adding a poi to the detail
    // view
    public boolean removeMode;                     // informs that the user is currently removing a poi from the
    // detail view
    public boolean forceDisplay;
    public Array<PointOfInterestRepresentation> pois = new Array<>();
    public FurnitureNode pendingGroup;
    public Array<PointOfInterestRepresentation> pendingPois = new Array<>();
    public TweenManager tweenManager;
    public ModelPresenter accessoryTool;
    public ToolbarScreen overlayView;
    public ModelPlacer state;
    public boolean ready;
    public Rectangle focusArea;                    // the rect to be used when a poi is focused
    public Rectangle closeArea;                    // the rect to be used when a poi is closed
    public Rectangle focusBounds;
    CameraHolder scene;
    PoiMode previousMode;
    RenderModeManager.RenderMode renderMode;          // the current render mode
    private Map<FurnitureNode, OrientedBox> renderables;
    private final Vector2 rayPoint = new Vector2();

    /**
     * Creates the controller for the given engine and scene.
     *
     * @param engine the visualization engine
     * @param scene the scene holding the camera
     * @param renderMode the current render mode
     */
    public PoiController(VisualizationEngine engine,
                         CameraHolder scene, RenderModeManager.RenderMode renderMode)
    {
        this.scene = scene;
        this.state = engine.scene;
        this.engine = engine;

        tweenManager = new TweenManager();
        ready = true;
        frameCounter = 0;
        this.renderMode = renderMode;
        currentMode = PoiMode.POI_CLOSE;
        // The accessor is registered globally in the tween engine for FurnitureNode. Each new
        // controller registers it again.
        Tween.registerAccessor(FurnitureNode.class, new ModelListAccessor());

        // The UI rectangle starts as the full screen size at construction time.
        screenRect = new Rectangle(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        if (SceneListener.compactLayout) {
            debugRenderer = new NullInputHandler(scene);
        }
    }

    /**
     * Called when a finger touches the screen. Stores the touch position.
     *
     * @param screenX X touch position (in screen coordinates)
     * @param screenY Y touch position (in screen coordinates)
     * @param pointer the pointer for the event
     * @param button the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchDown (final int screenX, final int screenY, final int pointer, final int button)
    {
        // The touch point is stored, and false is returned so other input processors still receive
        // the event.
        rayPoint.set(screenX, screenY);
        return false;
    }

    /**
     * This method applies tweens on POIs attached to the currently selected {@link FurnitureNode}.
     * Tweens are applied according to the current mode of the renderer.
     */
    private void updateCurrentMode(final boolean isOpen)
    {
        // POI_CLOSE and POI_FOCUS both re-tween alphas. POI_UNVISIBLE only resets the UI
        // rectangle. POI_DEBUG falls into the error log.
        switch (currentMode) {
            case POI_CLOSE:
                applyPoiTweens(isOpen);
                break;
            case POI_FOCUS:
                applyPoiTweens(isOpen);
                break;
            case POI_UNVISIBLE:
                applyPoiMode(currentMode);
                break;
            default:
                Gdx.app.error(PoiController.class.getName().toUpperCase(),
                        "Unknown currentMode : " + (currentMode != null ? currentMode.toString() : "null"));
        }
    }

    /**
     * If there is one unique active config among the current POIs, this method will return it.
     */
    final ConfigPoint findActiveState()
    {
        // Returns null both when no POI is active and when two or more are. A config only counts
        // as active in the PLACED, FULL_POI or FULL_POI_WITH_ACCESSORY states.
        ConfigPoint toReturn = null;
        for (final PointOfInterestRepresentation poi : pois) {
            if (poi.asConfigPoint() != null &&
                    (poi.asConfigPoint().pointState == ConfigPoint.PointState.FULL_POI_WITH_ACCESSORY ||
                            poi.asConfigPoint().pointState == ConfigPoint.PointState.PLACED ||
                            poi.asConfigPoint().pointState == ConfigPoint.PointState.FULL_POI)) {
                // A second active config makes the result ambiguous, so the search stops with
                // null.
                if (toReturn != null) {
                    return null;
                } else {
                    toReturn = poi.asConfigPoint();
                }
            }
        }
        return toReturn;
    }

    private void applyPoiTweens(final boolean isOpen)
    {
        int i = 0;
        // One alpha per POI, in the same order as pois. The tween below receives this array as its
        // target values.
        final float[] values = new float[pois.size];
        for (final PointOfInterestRepresentation object : pois) {
            // don't apply tweens on focused POIs
            if (object.poiMode != PoiMode.POI_FOCUS) {
                if (!showPoiDetails) {
                    // Without detail computation, POIs with no config or a movable config are
                    // fully shown. Any other POI gets a near-zero alpha.
                    values[i++] = (object.asConfigPoint() == null || object.asConfigPoint().isMovable() ? 1.0f : 0.001f);
                } else { // compute visibility

                    // Occlusion is tested against the sub-object boxes of the selected group.
                    // selectedGroup must therefore be non-null when showPoiDetails is on.
                    final Map<FurnitureNode, OrientedBox> poiBoxes = selectedGroup.getSubObjects();
                    // The ray starts at the camera and points at the POI. Any box it crosses
                    // before reaching the POI can hide the POI.
                    pickRay.set(scene.perspectiveCamera.position,
                            object.getTranslation().cpy().sub(scene.perspectiveCamera.position).nor());

                    collectHitsAlongRay(pickRay, object, poiBoxes);

                    // what's behind it ?
                    // if the closest hit is not the point itself, we want the point to appear dimmed;
                    if (hitsByDistance.get(hitsByDistance.firstKey()) == null ||
                            hitsByDistance.get(hitsByDistance.firstKey()).getAttachment() != object ||
                            object.getPointPosition().equals(new Vector2())) // points without constraints
                    // should not be shown
                    {
                        values[i++] = 0.001f;
                    } else {
                        values[i++] = 1;
                    }
                }
            } else {
                // focused POIs stay fully visible
                values[i++] = 1;
            }
        }
        // The tween type depends on the display mode and on isOpen. In both modes, closing uses
        // the same type.
        if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
            Timeline.createParallel()
                    .push(Tween.to(selectedGroup, isOpen ? 1 : 3, 0.5f).target(values))
                    .start(tweenManager);
        } else {
            Timeline.createParallel()
                    .push(Tween.to(selectedGroup, isOpen ? 2 : 3, 0.5f).target(values))
                    .start(tweenManager);
        }
    }

    /**
     * This method marks the selected group as open, tweens the POIs according to the current mode and
     * deselects in the camera.
     */
    public final void closePoi()
    {
        selectedGroup.poiOpen = true;
        if (pois.size > 0) {
            if (currentMode != PoiMode.POI_FOCUS) {
                currentMode = PoiMode.POI_CLOSE;
            }
            updateCurrentMode(true);
        }

        // deselect
        if (engine.camera != null) {
            engine.camera.setInputLocked(false);
        }
    }

    /**
     * This method will make accessories disappear, and restore the UI mode to 'closed' state.
     */
    final void hideAccessories()
    {
        selectedGroup.mirrored = true;
        if (pois.size > 0) {
            updateCurrentMode(false);
        }
        engine.camera.setInputLocked(false);
    }

    private final Ray pickRay = new Ray();

    private SortedMap<Float, SceneNode> hitsByDistance = new TreeMap<>();

    /**
     * Collect hits within provided map.
     *
     * @param poiBoxes OrientedBox map to check against
     * @param ray the ray to check
     * @param poi POI to check against
     */
    private void collectHitsAlongRay(final Ray ray, final PointOfInterestRepresentation poi, Map<FurnitureNode,
            OrientedBox> poiBoxes)
    {
        // The map is a reused field, so hits from the previous POI's ray are cleared first.
        hitsByDistance.clear();
        // Every box test reuses one contact vector, so each hit distance is read before the next
        // test overwrites it.
        final Vector3 contactPoint = new Vector3();
        for (OrientedBox orientedBox : poiBoxes.values()) {
            if (orientedBox.intersectRay(ray, contactPoint)) {
                // Box hits all map to the selected group. Only the distance key matters for
                // deciding whether something lies in front of the POI. Two hits at the same
                // distance collapse into one entry.
                hitsByDistance.put(ray.origin.dst(contactPoint), selectedGroup);
            }
        }
        // The POI's own distance is shortened by 10 so it sorts ahead of box surfaces at about its
        // depth. Example: a POI 150 units away is keyed at 140, so a box face hit at 145 does not
        // hide it, but one at 130 does.
        hitsByDistance.put(ray.origin.dst(poi.getTranslation()) - 10, poi);
        hitsByDistance.remove(-1f);
    }

    /**
     * Expands or collapses the POIs of the given group.
     *
     * @param groupToExpand the group whose POIs are expanded or collapsed
     * @param expand true to expand the group, false to collapse it
     * @param emitEvent whether the matching add/close POI event should be sent
     */
    public final void setPoiExpanded(final FurnitureNode groupToExpand,
                                     final boolean expand,
                                     final boolean emitEvent)
    {
        // unfocus current POI
        setFocusedPoi((PointOfInterestRepresentation) null);

        // Expansion only applies to a collapsed group. Expanding an already expanded group does
        // nothing.
        if (expand && groupToExpand != null && !groupToExpand.mirrored) {
            if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                if (accessoryTool.isActive()) {
                    accessoryTool.hide();
                }
                ((FurnitureNode) SceneNode.getRoot(groupToExpand)).setSelected(false);
            } else {
                groupToExpand.poiOpen = false;
            }
            // The tween target is the group, and the alpha array is sized from its POI list.
            final Array<PointOfInterestRepresentation> poisToAnimate = groupToExpand.getPois();

            // expand each of them
            float[] ally = new float[poisToAnimate.size];
            int step = 0;
            for (int i = 0; i < ally.length; i++) {
                ally[i] = 1.0f;
                i += step;
            }

            Timeline.createParallel()
                    .push(Tween.to(groupToExpand, 2, 0.5f).target(ally))
                    .start(tweenManager);

            if (emitEvent) {
                addPoiEvent.setValue(false);
            }
        } else if (!expand) { // we want to make this thing collapse
            // Collapsing only acts on a group flagged as expanded. With a null group, nothing
            // happens and no event is sent.
            if ((groupToExpand != null && groupToExpand.mirrored)) {
                final Array<PointOfInterestRepresentation> model = groupToExpand.getPois();
                if (model.size == 0) {
                    // With no expanded POIs, only the flag is cleared and no tween starts. The
                    // close event is still emitted.
                    groupToExpand.mirrored = false;
                } else {
                    // move every poi back to its point position
                    // and change all the alphas
                    int i = 0;
                    float[] alphas = new float[model.size];
                    for (final PointOfInterestRepresentation poi : model) {
                        final Vector2 localPoiPosition = poi.getPointPosition();
                        // Each POI snaps back to its point position before its alpha is tweened to
                        // zero.
                        poi.screenPosition.set(localPoiPosition);
                        alphas[i++] = 0.0f;
                    }

                    Timeline.createParallel()
                            .push(Tween.to(groupToExpand, 3, 0.5f).target(alphas))
                            .start(tweenManager);
                }

                if (emitEvent) {
                    closePoiEvent.setValue(false);
                }
            }
        }
    }

    /**
     * Collapses the given group if it is open.
     *
     * @param group expanded/selected the group
     * @param emitEvent whether the add POI event should be sent
     */
    private void collapsePoi(final FurnitureNode group, boolean emitEvent)
    {
        // Only an open group is collapsed. Its poiOpen flag is cleared before the tween starts.
        if (group != null && group.poiOpen) {
            if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                if (accessoryTool.isActive()) {
                    accessoryTool.hide();
                }
            }

            final Array<PointOfInterestRepresentation> poiToHide = group.getPoiChildren();
            group.poiOpen = false;

            final float[] pois = new float[poiToHide.size];
            int step = 1;
            for (int i = 0; i < pois.length; i++) {
                pois[i] = 0.0f;
                i += step;
            }

            Timeline.createParallel()
                    .push(Tween.to(group, 1, 0.5f).target(pois))
                    .start(tweenManager);

            if (emitEvent) {
                addPoiEvent.setValue(false);
            }
        }
    }

    /**
     * Toggles the shown POIs of the node so that their visibility matches the given flag.
     */
    public static void refreshItemVisibility(FurnitureNode node, boolean visible)
    {

        // poiOpen takes precedence, so an open group never updates its expanded list here.
        if (node.poiOpen) {
            for (final PointOfInterestRepresentation poiRepresentation : node.getPois()) {
                // A POI is toggled only when its visibility differs from the requested one.
                // Repeated calls are therefore idempotent.
                if ((poiRepresentation.isActive() && !visible)
                        || (!poiRepresentation.isActive() && visible)) {
                    poiRepresentation.toggle();
                }
            }
        } else if (node.mirrored) {

            for (final PointOfInterestRepresentation poiRepresentation : node.getPois()) {
                if ((poiRepresentation.isActive() && !visible)
                        || (!poiRepresentation.isActive() && visible)) {
                    poiRepresentation.toggle();
                }
            }
        }
    }

    /**
     * Advances the tweens and, in AR mode, refreshes the POI visibility.
     */
    @Override
    public final void update()
    {
        // Tweens advance by the frame delta on every update, whatever the render mode.
        tweenManager.update(Gdx.graphics.getDeltaTime());

        // The occlusion refresh runs only in AR mode, with at least one placed item, and not while
        // a screenshot is being taken.
        if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_AR &&
                state.items.size > 0 &&
                engine.viewManager.state ==
                        ScreenshotRenderer.ScreenshotState.DEACTIVATED) {
            refreshAccessoryBuild();
        }
    }

    /**
     * On click the POI should get focused, and the focus area rect should be readied to then receive the
     * focused thing.
     *
     * @param poi the point of interest which shall be focused
     */
    public final boolean setFocusTarget(final PointOfInterestRepresentation poi)
    {

        // In debug mode the clicked POI is handed to debugRenderer. That renderer is only created
        // under a compact layout, so this path relies on it existing.
        if (currentMode == PoiMode.POI_DEBUG) {
            debugRenderer.objects = poi;
            if (poi != null) {
                debugRenderer.active = true;
                engine.trackingEngine.start();
            } else {
                debugRenderer.active = false;
                engine.trackingEngine.stop();
            }
        }

        // A POI is focused when it is not already focused. In accessory-menu mode, an anchored POI
        // is refocused even when it already is focused; this path needs a non-null config.
        if ((poi != null && poi.poiMode != PoiMode.POI_FOCUS) ||
                (poi != null && displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU
                        && poi.asConfigPoint().isAnchored())) {

            // Camera details are locked only when entering focus from another mode, and only in
            // viewer mode.
            if (currentMode != PoiMode.POI_FOCUS && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                engine.camera.setInputLocked(true);
            }

            // then focus
            setFocusedPoi(poi);
            // set UI states according to state
            applyPoiMode(currentMode);

            if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU &&
                    accessoryTool.isActive()) {
                accessoryTool.dispatch(ActionToolbar.ToolMode.FREE);
            }

            // Non-viewer modes or a locked group cannot move the camera, so the POIs are closed in
            // place instead.
            if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                    && !selectedGroup.locked) {
                engine.camera.focusOnPoi(poi, selectedGroup,
                        displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU);
            } else {
                closePoi();
            }

            return true;
        } else {
            if (selectedGroup != null) {
                if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                    // A null click in accessory-menu mode expands the selected group and emits the
                    // add event.
                    if (poi == null) {
                        setPoiExpanded(selectedGroup, true, true);
                    } else {
                        // Clicking a non-anchored POI while focused moves the focus to the group's
                        // root POI and resets the tool.
                        if (currentMode == PoiMode.POI_FOCUS &&
                                !poi.asConfigPoint().isAnchored()) {
                            setFocusedPoi(VisualizationEngine.findPoiFor(selectedGroup));
                            accessoryTool.dispatch(ActionToolbar.ToolMode.FREE);
                        }
                    }
                } else {
                    // Outside accessory-menu mode, a second click while focused drops the focus
                    // and shows the whole group.
                    if (currentMode == PoiMode.POI_FOCUS) {
                        setFocusedPoi((PointOfInterestRepresentation) null);

                        applyPoiMode(currentMode);

                        if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER && !selectedGroup
                                .locked) {
                            engine.camera.moveToView(true, displayMode == DisplayMode.FULL_POI);
                        } else {// whole model hierarchy will now be collapsed
                            setPoiExpanded(selectedGroup, true, true);
                        }
                    } else if (currentMode == PoiMode.POI_UNVISIBLE &&
                            selectedGroup.poiOpen) {
                        // The -1 argument is passed as the second value of the selection change.
                        engine.handleSelectionChange(selectedGroup.getFurnitureId(), -1, false, false);

                        if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER && !selectedGroup
                                .locked) {
                            engine.camera.moveToView(false, false);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Use this when the focused POIs change.
     */
    public final void applyPoiMode(final PoiMode state)
    {
        // POI_DEBUG leaves screenRect untouched. Rectangle.set copies values, so later changes to
        // focusArea, focusBounds or closeArea are not reflected until this runs again.
        switch (state) {
            case POI_FOCUS:
                if (isPoiFocused()) {
                    screenRect.set(focusArea);
                } else {
                    screenRect.set(focusBounds);
                }
                break;
            case POI_CLOSE:
            case POI_UNVISIBLE:
                screenRect.set(closeArea);
                break;
        }
    }

    @Override
    public final void onAccessorySelected(final SceneNode node)
    {
        // With exactly one placed item, that item becomes the selected group before the point
        // states are updated.
        if (state.items.size == 1) {
            this.selectedGroup = state.items.first();
        }

        final FurnitureNode group = (FurnitureNode) node;

        updatePointStates(group);
    }


    @Override
    public final void create()
    {

    }

    @Override
    public final void resize(int width, int height)
    {

    }

    @Override
    public final void render()
    {

    }

    @Override
    public final void pause()
    {

    }

    @Override
    public final void resume()
    {

    }

    @Override
    public final void hide()
    {

    }

    @Override
    public final void onAccessorySelected(final AnchoredPoint anchor)
    {
        final FurnitureNode parentGroup = (FurnitureNode) SceneNode.getRoot(anchor);

        // Order matters: configs are updated for the anchor's key first, then point states are
        // recomputed, then occlusion flags are set from those states.
        applyItemChange(parentGroup, anchor.label, ((FurnitureNode) anchor.parent).getFurnitureId(), anchor);

        updatePointStates((FurnitureNode) SceneNode.getRoot(anchor));

        markAccessoryVisibility((FurnitureNode) SceneNode.getRoot(anchor));

        if (selectedGroup != null && selectedGroup.poiOpen) {
            if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                // Only an unconfirmed anchor refreshes its parent's tool.
                if (!anchor.selected2 && engine.trackingEngine != null) {
                    engine.trackingEngine.refresh();
                }

                if (focusedPoi != null) {
                    // The accessory tool is re-targeted only when it is not already showing the
                    // focused POI's anchor.
                    if (focusedPoi.asConfigPoint().linkedPoint != accessoryTool.model) {
                        selectAccessory(focusedPoi.asConfigPoint(),
                                focusedPoi.asConfigPoint().linkedPoint, ActionToolbar.ToolMode.REPLACE);
                    }
                }
            } else {
                if (focusedPoi != null) {
                    // The occlusion boxes and POI list are rebuilt from the selected group before
                    // closing, so the alpha tween uses current data.
                    renderables = selectedGroup.getSubObjects();
                    setPoiList(selectedGroup.getPois());
                    // then collapse
                    closePoi();

                    if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                        engine.camera.focusOnPoi(focusedPoi, selectedGroup, false);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemChanged(final SceneNode node, final String keyInformation, final long furnitureId)
    {
        final FurnitureNode group = (FurnitureNode) node;

        // A furniture id of -1 means the group's own id is used.
        applyItemChange(group, keyInformation, furnitureId == -1L ? group.getFurnitureId() : furnitureId, null);

        if (selectedGroup != null && selectedGroup.poiOpen) {
            markAccessoryVisibility((FurnitureNode) SceneNode.getRoot(node));
            if (displayMode == DisplayMode.FULL_POI) {
                // update render data
                renderables = selectedGroup.getSubObjects();
                // refresh the current poi set
                setPoiList(selectedGroup.getPois());
                // Closes the POIs when there is no single active config, meaning zero or several.
                if (findActiveState() == null) {
                    closePoi();
                }
            }
        }
    }

    @Override
    public final void onItemRemoved(final SceneNode group)
    {

    }

    public static void markAccessoryVisibility(final FurnitureNode group)
    {
        // Visibility flags are only recomputed while accessories are shown. Otherwise they keep
        // their last values.
        if (group.accessoriesShown) {
            for (final PointOfInterestRepresentation poi : group.getPois()) {
                // Each config is reset to visible first. Only PLACED points can then be hidden.
                poi.asConfigPoint().visible = true;

                if (poi.asConfigPoint().pointState == ConfigPoint.PointState.PLACED) {
                    // check if part is shown and covered by another piece of furniture

                    final Vector3 poiTranslation = poi.getTranslation();

                    final FurnitureNode activeParent = (FurnitureNode) poi.parent;
                    boolean configVisible = true;
                    final Map<FurnitureNode, OrientedBox> siblings = group.getSubObjects();

                    for (final FurnitureNode furnitureNode : siblings.keySet()) {
                        // A placed point is hidden when its position lies inside the box of any
                        // sub-object other than its own parent.
                        if (activeParent != furnitureNode && siblings.get(furnitureNode).containsPoint(poiTranslation)) {
                            configVisible = false;
                            break;
                        }
                    }

                    if (!configVisible) {
                        poi.asConfigPoint().visible = false;
                    }
                }
            }
        }
    }

    private void applyItemChange(final FurnitureNode modelNode, final String keyReference,
                                 final long currentFurnitureId, final AnchoredPoint anchor)
    {
        final Array<PointOfInterestRepresentation> pois = modelNode.getPois();

        for (final PointOfInterestRepresentation poi : pois) {
            // an anchored poi is refreshed with its anchor
            if (anchor != null && poi.asConfigPoint().anchorIds.contains(keyReference)) {
                if (poi.parent != null && ((FurnitureNode) poi.parent).getFurnitureId() == currentFurnitureId) {
                    poi.asConfigPoint().attachTo(anchor, pois, forceDisplay, displayMode);
                }
            }

            // Without an anchor, the same update runs with a null anchor. This branch casts the
            // parent without a null check.
            if (anchor == null && poi.asConfigPoint().anchorIds.contains(keyReference)) {
                if (((FurnitureNode) poi.parent).getFurnitureId() == currentFurnitureId) {
                    poi.asConfigPoint().attachTo(null, pois, forceDisplay, displayMode);
                }
            }

            // With active configs known, a POI is hidden in two cases. One is when it has neither
            // keys nor linked items. The other is when its keys match no active config and its
            // anchor carries no items.
            if (poi.info.activeConfigs != null &&
                    ((poi.asConfigPoint().anchorIds.isEmpty() && poi.info.linkedItems.isEmpty()) ||
                            (!poi.asConfigPoint().anchorIds.isEmpty() &&
                                    !Geometry.containsAny(poi.info.activeConfigs,
                                            poi.asConfigPoint().anchorIds, poi.asConfigPoint().matchRule) &&
                                    (poi.asConfigPoint().linkedPoint == null ||
                                            poi.asConfigPoint().linkedPoint.tags.isEmpty())))) {
                poi.asConfigPoint().pointState = ConfigPoint.PointState.HIDDEN;
            }
        }
    }

    /**
     * Update the visible states of the points of interest according to the state of the scene / interface.
     *
     * @param selectedGroup the currently selected {@link FurnitureNode}
     */
    private void updatePointStates(FurnitureNode selectedGroup)
    {
        for (final PointOfInterestRepresentation poi : selectedGroup.getPois()) {
            // Null activeConfigs counts as containing an active config.
            boolean containsCurrentlyActivatedConfig = poi.info.activeConfigs == null || !poi
                    .info
                    .activeConfigs
                    .isEmpty();
            boolean isLinkedItemSelected;

            // anchored points take their items from their anchor
            if (poi.asConfigPoint().isAnchored()) {
                isLinkedItemSelected = !poi.asConfigPoint().linkedPoint
                        .tags
                        .isEmpty();
            } else {
                isLinkedItemSelected = !poi.info.linkedItems.isEmpty();
            }

            // get whether or not an accessory is currently displayed on the POI
            final ConfigPoint config = poi.asConfigPoint();
            boolean anAccessoryIsAlreadyOnPoi;
            // A standalone config without keys counts as occupied when it has any linked item.
            // Unanchored configs need a key match. Anchored ones need anchor items.
            if (config.standalone && config.anchorIds.isEmpty()) {
                anAccessoryIsAlreadyOnPoi = !config.info.linkedItems.isEmpty();
            } else if (!config.isAnchored()) {
                anAccessoryIsAlreadyOnPoi = Geometry.containsAny(config.info.linkedItems, config.anchorIds,
                        config.matchRule);
            } else {
                anAccessoryIsAlreadyOnPoi = !config.linkedPoint.tags.isEmpty();
            }

            // Standalone configs never belong to a default group.
            boolean existsADefaultGroupContainingTheCurrent = !poi.asConfigPoint().standalone && (
                    poi.asConfigPoint().info.activeConfigs == null
                            || Geometry.containsAny(poi.asConfigPoint().info.activeConfigs, poi.asConfigPoint().anchorIds,
                            poi.asConfigPoint().matchRule)
                            || Geometry.containsAny(poi.asConfigPoint().info.linkedItems, poi.asConfigPoint().anchorIds,
                            poi.asConfigPoint().matchRule)
            );

            // fix the visibility for a single POI
            if (poi.asConfigPoint().isAnchored()) {

                switch (displayMode) {
                    case ADD_POI_AND_ACCESSORY_MENU:
                        // In accessory-menu mode an anchored POI starts in the menu state. It
                        // falls back to HIDDEN below if its anchor offers no tool.
                        poi.asConfigPoint().pointState = ConfigPoint.PointState.ADD_POI_AND_ACCESSORY_MENU;
                        if (existsADefaultGroupContainingTheCurrent &&
                                containsCurrentlyActivatedConfig) {
                            poi.asConfigPoint().linkedPoint.state.showReplace = true;
                        } else {
                            poi.asConfigPoint().linkedPoint.state.showReplace = false;
                        }
                        // The anchor is selected when a default group matches and
                        // an item is linked. Otherwise it is deselected.
                        if (existsADefaultGroupContainingTheCurrent && isLinkedItemSelected) {
                            poi.asConfigPoint().linkedPoint.select();
                        } else {
                            poi.asConfigPoint().linkedPoint.deselect();
                        }
                        final ActionToolbar.ButtonVisibility tools = poi.asConfigPoint().linkedPoint.state;
                        // An anchor with no rotate, replace, shade or delete tool has nothing to
                        // offer, so its point is hidden.
                        if (!(tools.showRotate || tools.showReplace || tools.showColor || tools.showDelete)) {
                            poi.asConfigPoint().pointState = ConfigPoint.PointState.HIDDEN;
                        }
                        break;
                    default:
                        if (existsADefaultGroupContainingTheCurrent &&
                                containsCurrentlyActivatedConfig) {
                            poi.asConfigPoint().pointState = ConfigPoint.PointState.FULL_POI;
                        } else {
                            if (anAccessoryIsAlreadyOnPoi ||
                                    // if an anchored entry point does not match the current config just hide it
                                    (existsADefaultGroupContainingTheCurrent && isLinkedItemSelected)) {
                                poi.asConfigPoint().pointState = ConfigPoint.PointState.FULL_POI_WITH_ACCESSORY;
                            } else {
                                poi.asConfigPoint().pointState = ConfigPoint.PointState.HIDDEN;
                            }
                        }
                        break;
                }
            } else {
                // Unanchored points are hidden unless a default group matches or an accessory is
                // already on them.
                if (existsADefaultGroupContainingTheCurrent || anAccessoryIsAlreadyOnPoi) {
                    if (anAccessoryIsAlreadyOnPoi) {
                        switch (displayMode) {
                            case ADD_POI_AND_ACCESSORY_MENU:
                                // A pickable parent is an anchored point that represents these
                                // POIs itself. The POI hides and the anchor is selected or
                                // deselected instead.
                                if (poi.parent.isPickable()) {
                                    // mark those point as hidden, the parent anchor handles them
                                    poi.asConfigPoint().pointState = ConfigPoint.PointState.HIDDEN;
                                    if (isLinkedItemSelected) {
                                        ((AnchoredPoint) poi.parent).select();
                                    } else {
                                        ((AnchoredPoint) poi.parent).deselect();
                                    }
                                } else {
                                    // show as normal
                                    poi.asConfigPoint().pointState = ConfigPoint.PointState.FULL_POI_WITH_ACCESSORY;
                                }
                                break;
                            case FULL_POI:
                                poi.asConfigPoint().pointState = ConfigPoint.PointState.FULL_POI_WITH_ACCESSORY;
                                break;
                        }
                    } else {
                        // A matching default group with no accessory yet gives a PLACED point.
                        poi.asConfigPoint().pointState = ConfigPoint.PointState.PLACED;
                    }
                } else {
                    poi.asConfigPoint().pointState = ConfigPoint.PointState.HIDDEN;
                }
            }
        }
    }

    private int frameCounter;

    /**
     * In AR view, once no tween is running, periodically recomputes which POIs are hidden behind the model.
     */
    public final void refreshAccessoryBuild()
    {
        // Occlusion is only recomputed when no tween is running, in AR, with POIs focused or
        // expanded, and not during add or remove.
        if ((tweenManager.getObjects().isEmpty() &&
                renderMode == RenderModeManager.RenderMode.RENDER_MODE_AR) &&
                (isPoiFocused() || isPoiExpanded()) &&
                !(addMode || removeMode)) {
            ready = true;

            // if we have at least a poi ...
            if (pois.size > 0) {
                // if show POI details is on
                if (showPoiDetails) {
                    // refresh once every 10 calls
                    if (frameCounter == 0) {
                        // false sets alphas directly instead of tweening them.
                        animateDeselection(false);
                    }

                    frameCounter++;

                    if (frameCounter >= 10) {
                        frameCounter = 0;
                    }
                }
            }
        }
    }

    /**
     * @param poisVisible whether the alphas are tweened (in viewer mode only) instead of being set directly
     */
    private void animateDeselection(boolean poisVisible)
    {
        int i = 0;
        final float[] values = new float[pois.size];
        for (final PointOfInterestRepresentation object : pois) {
            // don't apply tweens on focused POIs
            if (object.poiMode != PoiMode.POI_FOCUS) {
                // compute visibility
                pickRay.set(scene.perspectiveCamera.position,
                        object.getTranslation().cpy().sub(scene.perspectiveCamera.position).nor());

                // Uses the cached renderables, set by setCurrentGroup or an item change. Unlike
                // applyPoiTweens, it does not use the selected group's sub-objects.
                collectHitsAlongRay(pickRay, object, renderables);

                // what's behind it ?
                // if the closest hit is not the point itself, we want the point to appear dimmed;
                if (hitsByDistance.get(hitsByDistance.firstKey()) == null ||
                        hitsByDistance.get(hitsByDistance.firstKey()).getAttachment() != object ||
                        object.getPointPosition().equals(new Vector2())) // points without constraints should not be
                // shown
                {
                    // Direct mode writes each alpha immediately. Tween mode only fills the array,
                    // and the array is applied below in viewer mode only.
                    if (!poisVisible) {
                        object.setAlpha(0.001f);
                    } else {
                        values[i] = 0.001f;
                    }
                } else {

                    if (!poisVisible) {
                        object.setAlpha(1);
                    } else {
                        values[i] = 1;
                    }
                }
            } else {
                // focused POIs stay fully visible
                values[i] = 1;
            }
            // i advances for every POI, so values stays aligned with pois even for focused
            // entries.
            i++;
        }
        if (poisVisible && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
            if (displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                Timeline.createParallel()
                        .push(Tween.to(selectedGroup, isPoiFocused() ? 1 : 3, 0.5f).target(values))
                        .start(tweenManager);
            } else {
                Timeline.createParallel()
                        .push(Tween.to(selectedGroup, isPoiFocused() ? 2 : 3, 0.5f).target(values))
                        .start(tweenManager);
            }
        }
    }

    /**
     * Shows or hides the accessories of the expanded group.
     */
    public final void setAccessoriesShown(final boolean show)
    {
        if (pois.size > 0) {
            if (selectedGroup != null) {
                if (selectedGroup.mirrored) {
                    if (show) {
                        // request upper panel to hide
                        if (state.session != null) {
                            state.session.deactivate();
                            engine.renderLayer.setMeasureVisible(false);
                        }

                        final FurnitureNode group = selectedGroup;

                        final Array<PointOfInterestRepresentation> poisToShow = group.getPois();

                        final float[] pois = new float[poisToShow.size];
                        int i = 0;
                        for (final PointOfInterestRepresentation poi : poisToShow) {
                            // Focused POIs stay opaque while the others drop to 5 % alpha.
                            // Example: three POIs with the middle one focused give {0.05, 1,
                            // 0.05}.
                            pois[i++] = (poi.poiMode == PoiMode.POI_FOCUS) ? 1.0f : 1.0f * 0.05f;
                        }

                        Timeline.createParallel()
                                .push(Tween.to(group, 3, 0.1f).target(pois))
                                .start(tweenManager);
                    } else { // hide
                        // request upper panel to show
                        if (state.session != null) {
                            state.session.deactivate();
                            engine.renderLayer.setMeasureVisible(true);
                        }

                        hideAccessories();
                    }
                }
            }

            // The deselection tween runs once, on the first hide after a show. firstPass then
            // follows the last show value.
            if (firstPass && !show && showPoiDetails) {
                firstPass = false;
                animateDeselection(true);
            }
            firstPass = show;
        }

    }

    private boolean firstPass = true;

    public final boolean isPoiFocused()
    {
        // POIs count as focused whenever the selected group is open, whether or not a POI is
        // actually focused.
        return selectedGroup != null && selectedGroup.poiOpen;
    }

    public final boolean isPoiExpanded()
    {
        return selectedGroup != null && selectedGroup.mirrored;
    }

    final void setPoiList(final Array<PointOfInterestRepresentation> shadowsList)
    {
        // The list is copied element by element into the existing pois array.
        pois.clear();
        pois.addAll(shadowsList);
    }

    final void startGroupTween(final FurnitureNode groupAddingStartedFor, final boolean addMode)
    {
        // Starting an add or remove keeps focus mode but otherwise forces the close mode. addMode
        // and removeMode are always opposite here.
        if (currentMode != PoiMode.POI_FOCUS) {
            currentMode = PoiMode.POI_CLOSE;
        }

        this.addMode = addMode;
        removeMode = !addMode;
        this.pendingGroup = groupAddingStartedFor;

        pendingPois.clear();
        // Adding in accessory-menu mode tracks accessory POIs. Adding otherwise tracks all POIs,
        // and removing tracks the expanded ones.
        pendingPois.addAll(addMode && displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU ?
                groupAddingStartedFor.getPoiChildren() :
                (addMode ? groupAddingStartedFor.getPois() :
                        groupAddingStartedFor.getPois()));
    }

    public final void stopAdding()
    {
        addMode = false;
        // The pending group and list replace the current ones only when present. An empty pending
        // list keeps the current POIs.
        if (pendingGroup != null) {
            setCurrentGroup(pendingGroup);
        }
        if (pendingPois.size > 0) {
            setPoiList(pendingPois);
        }
        // Adding ends by closing the POIs, while removing ends by hiding the accessories.
        closePoi();

        pendingGroup = null;
        pendingPois.clear();
    }

    public final void stopRemoving()
    {
        removeMode = false;
        if (pendingGroup != null) {
            setCurrentGroup(pendingGroup);
        }
        if (pendingPois.size > 0) {
            setPoiList(pendingPois);
        }
        hideAccessories();

        pendingGroup = null;
        pendingPois.clear();
    }

    public final void setCurrentGroup(final FurnitureNode group)
    {
        selectedGroup = group;
        // Occlusion boxes come from the root of the group and are only refreshed when detail
        // computation is on.
        if (showPoiDetails) {
            renderables = SceneNode.getRoot(group).getSubObjects();
        }
    }

    public final boolean selectAccessory(final ConfigPoint config, final AnchoredPoint anchoredAnchor,
                                         final ActionToolbar.ToolMode mode)
    {
        if (accessoryTool != null) {
            // A missing config or anchor collapses the current group and emits the add event.
            if (config == null || anchoredAnchor == null) {
                collapsePoi(selectedGroup, true);
            }

            if (anchoredAnchor != null && anchoredAnchor.state != null) {
                // An animating anchor, or one already owned by the tool, is only paused and not
                // re-targeted.
                if (!anchoredAnchor.isAnimating() && accessoryTool.model != anchoredAnchor) {
                    // The old group is collapsed silently before the anchor becomes the current
                    // group with its accessory POIs.
                    collapsePoi(selectedGroup, false);

                    setCurrentGroup(anchoredAnchor);
                    setPoiList(anchoredAnchor.getPoiChildren());

                    anchoredAnchor.poiOpen = true;

                    setFocusTarget(config);

                    if (mode == ActionToolbar.ToolMode.FREE) {
                        accessoryTool.dispatch(ActionToolbar.ToolMode.FREE);
                    }

                    // Replace and shade use the focus area. The other tool modes use the close
                    // area.
                    switch (mode) {
                        case REPLACE:
                        case SHADE:
                            screenRect.set(focusArea);
                            break;
                        case FREE:
                        case ROTATE:
                        case DELETE:
                            screenRect.set(closeArea);
                            break;
                    }

                    // hand the anchor over to the accessory tool
                    final ModelPresenter presenter = accessoryTool;
                    // The previous model is resumed before the tool takes the new anchor. The new
                    // one is paused just below while its toolbar is open.
                    if (presenter.model != null) {
                        presenter.model.setMode(SceneObject.ObjectState.ACTIVE);
                    }
                    presenter.model = anchoredAnchor;
                    presenter.modelData = config;
                    if (presenter.model != null) {
                        final ActionToolbar.ButtonVisibility anchorTools = presenter.model.state;
                        final ActionToolbar.ButtonVisibility toolbarTools = presenter.view.visibility;
                        // The toolbar copies the anchor's tool flags, so it offers only the tools
                        // the anchor allows.
                        toolbarTools.showRotate = anchorTools.showRotate;
                        toolbarTools.showReplace = anchorTools.showReplace;
                        toolbarTools.showColor = anchorTools.showColor;
                        toolbarTools.showDelete = anchorTools.showDelete;
                    }

                    final ModelPresenter activePresenter = accessoryTool;
                    if (activePresenter.model != null) {
                        activePresenter.model.setMode(SceneObject.ObjectState.PAUSED);
                        final ActionToolbar toolbar = activePresenter.view;
                        Gdx.input.getX();
                        Gdx.input.getY();
                        toolbar.placeNearSelection();
                        activePresenter.view.setMode(mode);
                    }
                } else{
                    anchoredAnchor.setMode(SceneObject.ObjectState.PAUSED);
                }
                return true;
            } else {
                if (accessoryTool.isActive()) {
                    accessoryTool.hide();
                }
            }
        }

        return false;
    }

    private void setFocusedPoi(PointOfInterestRepresentation focusedPoi)
    {
        // previousMode records the mode before any focus change.
        previousMode = currentMode;
        if (this.focusedPoi != null) {
            // The old focused POI gets its state back, so it no longer counts as focused in poiMode
            // checks.
            this.focusedPoi.poiMode = this.focusedPoi.previousState;
        }
        this.focusedPoi = focusedPoi;
        if (focusedPoi != null) {
            focusedPoi.setPoiMode(PoiMode.POI_FOCUS);
            currentMode = PoiMode.POI_FOCUS;
        }


        if (this.focusedPoi != null) {
            // close other POIs
            for (PointOfInterestRepresentation poi : pois) {
                // Every other POI is closed, so at most one POI of the list stays in focus.
                if (poi.poiMode != PoiMode.POI_FOCUS) {
                    poi.setPoiMode(PoiMode.POI_CLOSE);
                }
            }
        } else if (findActiveState() != null) {
            currentMode = PoiMode.POI_UNVISIBLE;
        } else {
            currentMode = PoiMode.POI_CLOSE;
        }
    }

    /**
     * Fires when the user releases a finger from the touch screen.
     *
     * @param screenX X touch position, in screen coordinates
     * @param screenY Y touch position, in screen coordinates.
     * @param pointer the pointer for the event
     * @param button the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button)
    {
        return false;
    }

    /**
     * Fires when the finger is dragged across the screen.
     *
     * @param screenX X touch position, in screen coordinates
     * @param screenY Y touch position, in screen coordinates.
     * @param pointer the pointer for the event.
     * @return whether the input was processed.
     */
    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer)
    {
        return false;
    }

    public enum PoiMode {
        POI_CLOSE,
        POI_FOCUS,
        POI_DEBUG,
        POI_UNVISIBLE
    }

    public enum DisplayMode {

        FULL_POI(null, false),
        ADD_POI_AND_ACCESSORY_MENU(ActionToolbar.ToolbarMode.VERTICAL, false);

        private ActionToolbar.ToolbarMode toolbarModeDisplay;
        private boolean enterConfigWithoutButton;

        DisplayMode(ActionToolbar.ToolbarMode toolbarModeDisplay, boolean enterConfigWithoutButton)
        {
            this.toolbarModeDisplay = toolbarModeDisplay;
            this.enterConfigWithoutButton = enterConfigWithoutButton;
        }

        public final ActionToolbar.ToolbarMode getToolbarModeDisplay()
        {
            return toolbarModeDisplay;
        }

        public final void setToolbarModeDisplay(final ActionToolbar.ToolbarMode toolbarModeDisplay)
        {
            this.toolbarModeDisplay = toolbarModeDisplay;
        }

        public final boolean isEnterConfigWithoutButton()
        {
            return enterConfigWithoutButton;
        }

        public final void setEnterConfigWithoutButton(final boolean enterConfigWithoutButton)
        {
            this.enterConfigWithoutButton = enterConfigWithoutButton;
        }


    }

}
