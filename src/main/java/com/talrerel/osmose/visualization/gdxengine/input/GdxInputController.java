/*
 * Routes touch input and on-screen move buttons to one of three scene tools, chosen by a mode
 * number, and keeps two overlays positioned over the selected models. startAt reads the
 * selection's flag bits and orientation to pick a mode, binds the matching tool through setMode
 * and begins the selection. After that, touch events reach activeTool only while running is true
 * and paused is false, and a second finger can switch to objectTool. Move buttons hand an action
 * to DragRepeatTask, which applies one step at once and, while the button stays down, repeats it
 * every frame after a half-second hold.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.controllers.RotationController;
import com.talrerel.osmose.visualization.gdxengine.controllers.SceneController;
import com.talrerel.osmose.visualization.gdxengine.controllers.StepController;
import com.talrerel.osmose.visualization.gdxengine.controllers.TranslationController;
import com.talrerel.osmose.visualization.gdxengine.helpers.ElapsedTimer;
import com.talrerel.osmose.visualization.gdxengine.helpers.TouchController;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectedModels;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.overlay.MoveButtonPanel;
import com.talrerel.osmose.visualization.gdxengine.overlay.ToolCallbacks;
import com.talrerel.osmose.visualization.gdxengine.overlay.UpPanel;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

/**
 * Primary place item selection is managed.
 */
public final class GdxInputController
    implements
    InputProcessor,
    Disposable,
    ToolCallbacks
{
    /**
     * Values stored in mode. setMode maps idle and rotate to floorTool, place to objectTool, move
     * to wallTool, and any other value to no tool. The field's default of zero is treated by
     * dragTo as no mode.
     */
    public static final class ToolMode {
        public static final int idle = 1;
        public static final int place = 2;
        public static final int move = 3;
        public static final int rotate = 4;
        @SuppressWarnings ("unused")
        public static final int scale = 5;
    }
    /**
     * Action codes that the four move callbacks pass to DragRepeatTask: forward gives pressed,
     * backward dragged, left released, right held, so the names do not describe button states.
     */
    public static final class ButtonAction {
        public static final int pressed = 1;
        public static final int dragged = 2;
        public static final int released = 3;
        public static final int held = 4;
    }

    /**
     * One instance is reused by every move callback; a new schedule call while it is still queued
     * only replaces its action, tool and button.
     */
    private final DragRepeatTask dragTask = new DragRepeatTask();
    /**
     * Read for flags and orientation; when hasModels() is false the code uses 7, so the 1, 2 and 4
     * bits all count as set.
     */
    public SelectedModels settings;
    /**
     * Changed only through setMode, which ignores calls while running is false.
     */
    private int mode;
    public RotationController objectTool;
    public TranslationController floorTool;
    public StepController wallTool;

    /**
     * Null until setMode picks a tool; every touch path checks it or relies on a mode having been
     * set.
     */
    private SceneController activeTool;
    public boolean running;
    /**
     * (-1,-1) means no start point is recorded; touchUp skips its tap test while either coordinate
     * is negative, and cancel restores this value.
     */
    private final Vector2 touchStart = new Vector2(-1f, -1f);
    private final Vector2 dragPoint = new Vector2(-1f, -1f);
    private final Vector2 currentPoint = new Vector2(-1f, -1f);
    private final CameraHolder context;
    protected final ModelPlacer scene;
    public boolean hasSelection;
    /**
     * Reset by DragRepeatTask.schedule and started when the first repeat is deferred; HoldTask
     * only starts repeating once it reports more than 0.5 seconds.
     */
    private final ElapsedTimer holdTimer;
    public boolean paused;
    private int button;
    public UpPanel handleOverlay;
    public MoveButtonPanel panelOverlayState;
    /**
     * Set only in startAt, from canCenter; every other overlay call is gated on it.
     */
    private boolean overlayVisible;
    public boolean usePanel;

    /**
     * Starts running and unpaused. The tools, settings and overlays are public fields left null
     * here, so they must be assigned before startAt, which dereferences them.
     */
    public GdxInputController(final ModelPlacer scene,
        final CameraHolder context)
    {
        this.context = context;
        this.running = true;
        this.paused = false;
        this.scene = scene;
        this.holdTimer = new ElapsedTimer();
    }

    public final void start() {
        this.running = true;
        this.paused = false;
    }

    /**
     * endSelection runs first because it only hides the tool while running is still true; clearing
     * running afterwards turns setMode, beginSelection, pause and resume into no-ops.
     */
    public final void stop() {
        endSelection();
        if (overlayVisible) {
            handleOverlay.setShown(true);
            if (usePanel) {
                panelOverlayState.setShown(true);
            }
        }
        this.running = false;
    }

    /**
     * While not running, mode and activeTool both keep their previous values.
     */
    private void setMode(final int tool) {
        if (running) {
            this.mode = tool;
            switch (tool) {
            case ToolMode.idle:
            case ToolMode.rotate:
                activeTool = floorTool;
                break;
            case ToolMode.place:
                activeTool = objectTool;
                break;
            case ToolMode.move:
                activeTool = wallTool;
                break;
            default:
                activeTool = null;
                break;
            }
        }
    }

    /**
     * Invoke when selection Begins.
     * <p>
     * Shows the active tool and marks the selection as started.
     */
    private void beginSelection() {
        // The hasSelection guard keeps onShow from running twice for one selection. If activeTool
        // is null, hasSelection stays false and paused is left as it was.
        if (running) {
            if (!hasSelection) {
                for (final FurnitureNode i : this.scene.items) {
                    i.onTransformChanged(false, true);
                }
                if (activeTool != null) {
                    activeTool.onShow();
                    hasSelection = true;
                    paused = false;
                }
            }
        }
    }

    /**
     * Invoke when selection Ends.
     * <p>
     * Hides the active tool and clears the selection state.
     */
    private void endSelection() {
        // Items are notified even when nothing is selected or input is stopped; the tool is hidden
        // only when running with a selection.
        for (final FurnitureNode i : this.scene.items) {
            i.onTransformChanged(false, true);
        }
        if (activeTool != null && running && hasSelection) {
            activeTool.onHide();
            hasSelection = false;
        }
    }

    @Override
    public final boolean touchDown(final int screenX, final int screenY,
            final int pointer, final int button)
    {
        if (running && !paused) {
            // The first finger records touchStart for the tap test in touchUp and the slop test in
            // touchDragged. It returns false so other processors still receive it.
            if (pointer == 0) {
                if (hasSelection) {
                    this.currentPoint.set(screenX, screenY);
                    this.touchStart.set(screenX, screenY);
                    if (activeTool != null) {
                        activeTool.touchDown(screenX, screenY, pointer);
                    }
                }
                return false;
            }
            // Here the 4 bit decides whether a second finger may switch tools. Flags 7 allow it
            // unless the orientation is floor_and_wall; flags 3 leave the second finger ignored.
            final boolean canCenter = ((this.settings.hasModels() ?
                    this.settings.flags : 7) & 4) == 4 &&
                this.settings.orientation != Model3D.Orientation.floor_and_wall;
            if (canCenter && pointer == 1) {
                // Switching to objectTool: hide the current tool, set place mode, then replay the
                // first finger's last point as pointer 0 and the new finger as pointer 1, so the
                // tool starts with both touches.
                if (hasSelection && activeTool != objectTool) {
                    this.dragPoint.set(screenX, screenY);
                    if (overlayVisible) {
                        if (handleOverlay.isVisible()) {
                            handleOverlay.setShown(true);
                        }
                        if (usePanel && panelOverlayState.isVisible()) {
                            panelOverlayState.setShown(true);
                        }
                    }
                    if (activeTool != null) {
                        activeTool.onHide();
                    }
                    setMode(ToolMode.place);
                    activeTool.onShow();
                    activeTool.setTarget(this.scene.allBounds);
                    activeTool.touchDown((int) currentPoint.x,
                            (int) currentPoint.y, 0);
                    activeTool.touchDown((int) dragPoint.x, (int) dragPoint.y,
                            1);
                } else if (hasSelection && activeTool == objectTool) {
                    this.dragPoint.set(screenX, screenY);
                    activeTool.touchDown((int) dragPoint.x, (int) dragPoint.y,
                            1);
                }
            }
            // Multi-touch events are consumed only while a selection exists.
            return hasSelection;
        }
        return false;
    }

    @Override
    public final boolean touchUp(final int screenX,
        final int screenY,
        final int pointer,
        final int button)
    {
        if (running && !paused) {
            if (pointer == 0) {
                // A release within tapSlop of touchStart counts as a tap and returns before the
                // tool's touchUp. For example, with start (100,100) and release (103,104) the
                // distance is 5, a tap whenever tapSlop is at least 5.
                if (activeTool != objectTool) {
                    if (hasSelection &&
                        this.touchStart.x >= 0 &&
                        this.touchStart.y >= 0 &&
                        Vector2.dst(this.touchStart.x, this.touchStart.y,
                            screenX, screenY) <= TouchController.tapSlop)
                    {
                        return false;
                    }
                    if (hasSelection && this.scene.group.models.size > 0) {
                        // project writes into the vector it is given, hence cpy, so the model's
                        // own position is not overwritten. Its y is measured from the bottom,
                        // while the overlays take y from the top: at height 800 a projected y of
                        // 300 becomes 500.
                        final Vector3 coord = this.context.perspectiveCamera
                            .project(this.scene.group.models.first().position.cpy());
                        if (overlayVisible) {
                            handleOverlay.showAt((int) coord.x,
                                (int) (Gdx.graphics.getHeight() - coord.y));
                            if (usePanel) {
                                panelOverlayState.setAnchor((int) coord.x,
                                    (int) (Gdx.graphics.getHeight() - coord.y));
                            }
                        }
                    }
                    if (activeTool != null) {
                        activeTool.touchUp();
                    }
                }
            }
            // When the last finger lifts on objectTool, the rotation ends and the mode returns to
            // move or idle depending on handleOverlay.rising. hasSelection is tested again below
            // because startRising and stopRising end the selection and leave it false if the new
            // tool is null.
            if (hasSelection && !Gdx.input.isTouched()) {
                if (activeTool == objectTool) {
                    activeTool.touchUp();
                    if (overlayVisible) {
                        if (handleOverlay.rising) {
                            startRising();
                        } else {
                            stopRising();
                        }
                    } else {
                        stopRising();
                    }
                    if (hasSelection && this.scene.group.models.size > 0) {
                        final Vector3 coord = this.context.perspectiveCamera
                            .project(this.scene.group.models.first().position.cpy());
                        if (overlayVisible) {
                            handleOverlay.showAt((int) coord.x,
                                (int) (Gdx.graphics.getHeight() - coord.y));
                            if (usePanel) {
                                panelOverlayState.setAnchor((int) coord.x,
                                    (int) (Gdx.graphics.getHeight() - coord.y));
                            }
                        }
                    }
                }
            }
            if (activeTool != null) {
                // The second finger lifting on objectTool also ends the rotation gesture in the
                // tool.
                if (activeTool == objectTool && pointer == 1) {
                    activeTool.touchUp();
                }
            }
            return hasSelection;
        }
        return false;
    }

    @Override
    public final boolean touchDragged(final int screenX, final int screenY,
            final int pointer)
    {
        if (running && !paused) {
            if (pointer == 0) {
                if (hasSelection) {
                    // Drags inside tapSlop of the start are ignored. currentPoint is updated only
                    // beyond it, so a later second-finger touchDown replays the last point that
                    // actually moved.
                    if (this.touchStart.dst(screenX, screenY) >
                        TouchController.tapSlop)
                    {
                        this.currentPoint.set(screenX, screenY);
                        if (overlayVisible) {
                            if (handleOverlay.isVisible()) {
                                handleOverlay.setShown(true);
                            }
                            if (usePanel && panelOverlayState.isVisible()) {
                                panelOverlayState.setShown(true);
                            }
                        }
                        if (activeTool != null) {
                            activeTool.touchDragged(screenX, screenY, pointer);
                        }
                    }
                }
                return false;
            }
            // Second-finger drags reach only objectTool, the one tool fed two pointers.
            if (pointer == 1 && hasSelection) {
                if (activeTool == objectTool) {
                    activeTool.touchDragged(screenX, screenY, pointer);
                }
            }
            return hasSelection;
        }
        return false;
    }

    /**
     * Keyboard, mouse-move and scroll events are not used; returning false passes them to the next
     * processor.
     */
    @Override
    public final boolean keyDown(final int keycode) {
        return false;
    }

    @Override
    public final boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public final boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public final boolean mouseMoved(final int screenX, final int screenY) {
        return false;
    }

    @Override
    public final boolean scrolled(final float amountX, final float amountY) {
        return false;
    }

    @Override
    public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
      // A cancelled touch goes through the same tap, overlay and tool-release logic as a release.
      return touchUp(screenX, screenY, pointer, button);
    }

    /**
     * Like stop, but running stays true, so startAt can begin a new selection. Clearing touchStart
     * keeps a stale point out of the next tap test.
     */
    public final void cancel() {
        endSelection();
        if (overlayVisible) {
            handleOverlay.setShown(true);
            if (usePanel) {
                panelOverlayState.setShown(true);
            }
        }
        this.touchStart.set(-1f, -1f);
        // Only this input is paused: the selection controller stays enabled for the next tap.
        this.paused = true;
    }

    /**
     * Decides the mode from the flags, which fall back to 7: the 1 bit allows dragging, the 2 bit
     * allows centring unless the orientation is floor_and_wall. Example: flags 3, another
     * orientation, rising false gives idle and floorTool. Flags 2 with rising false returns early,
     * after the overlays have already been reset or hidden.
     */
    public final void startAt(final int screenX, final int screenY) {
        final int flags = this.settings.hasModels() ? this.settings.flags : 7;
        final boolean canDrag = (flags & 1) == 1;
        final boolean canCenter = (flags & 2) == 2 &&
            this.settings.orientation != Model3D.Orientation.floor_and_wall;
        overlayVisible = canCenter;
        if (overlayVisible) {
            if (canCenter) {
                handleOverlay.reset();
                handleOverlay.layoutButtons();
            } else {
                handleOverlay.setShown(true);
            }
            if (usePanel) {
                panelOverlayState.downEnabled = !canCenter;
                panelOverlayState.upEnabled = canCenter;
            }
        } else {
            handleOverlay.setShown(true);
            panelOverlayState.setShown(true);
        }
        int tool;
        if (canCenter && handleOverlay.rising) {
            tool = ToolMode.move;
        } else {
            if (!canDrag) {
                return;
            }
            if (this.settings.orientation == Model3D.Orientation.floor_and_wall) {
                tool = ToolMode.rotate;
            } else {
                tool = ToolMode.idle;
            }
        }
        if (overlayVisible) {
            UpPanel.prepareStatics();
            if (usePanel) {
                panelOverlayState.setToolMode(tool);
            }
        }
        // setMode must come first because updateBounds, updateToolVisibility and beginSelection
        // read mode and activeTool. If no selection was active, updateToolVisibility passes false
        // to all three tools here, since beginSelection has not yet set hasSelection.
        setMode(tool);
        this.scene.updateBounds();
        updateToolVisibility();
        beginSelection();
        if (overlayVisible) {
            handleOverlay.showAt(screenX, screenY);
            if (usePanel) {
                panelOverlayState.setAnchor(screenX, screenY);
            }
        }
        this.scene.stackManager.setEnabled(true);
        // The starting point goes to the tool as pointer 0, the same way touchDown forwards the
        // first finger.
        activeTool.touchDown(screenX, screenY, 0);
    }

    /**
     * Checks that the current mode is still allowed by the flags: place needs the 4 bit, move
     * needs the 2 bit, and both fail for floor_and_wall. Example: in move mode with flags 5,
     * canCenter is false, so the mode falls back to idle, or to rotate for floor_and_wall. Mode 0
     * skips everything, including the overlay move.
     */
    public final void dragTo(final int screenX, final int screenY) {
        final int flags = this.settings.hasModels() ? this.settings.flags : 7;
        final boolean canCenter = (flags & 2) == 2 &&
            this.settings.orientation != Model3D.Orientation.floor_and_wall;
        final boolean canDrag = (flags & 4) == 4 &&
            this.settings.orientation != Model3D.Orientation.floor_and_wall;
        if (this.mode != 0) {
            switch (this.mode) {
            case ToolMode.idle:
                break;
            case ToolMode.place:
                if (!canDrag) {
                    setMode(this.settings.orientation == Model3D.Orientation.floor_and_wall
                                ? ToolMode.rotate
                                : ToolMode.idle);
                }
                break;
            case ToolMode.move:
                if (!canCenter) {
                    setMode(this.settings.orientation == Model3D.Orientation.floor_and_wall
                            ? ToolMode.rotate
                            : ToolMode.idle);
                }
                break;
            }
            if (overlayVisible) {
                handleOverlay.showAt(screenX, screenY);
                if (usePanel) {
                    panelOverlayState.setToolMode(this.mode);
                    if (!panelOverlayState.isVisible()) {
                        panelOverlayState.setAnchor(screenX, screenY);
                    }
                }
            }
        }
    }

    /**
     * A tool gets true only when it belongs to the current mode and a selection exists; idle and
     * rotate share floorTool.
     */
    public final void updateToolVisibility() {
        if (this.objectTool != null) {
            this.objectTool.resetRotation(mode == ToolMode.place &&
                hasSelection);
        }
        if (this.floorTool != null) {
            this.floorTool.resetPosition((mode == ToolMode.idle ||
                    mode == ToolMode.rotate) &&
                hasSelection);
        }
        if (this.wallTool != null) {
            this.wallTool.restoreSelection(mode == ToolMode.move &&
                hasSelection);
        }
    }

    @Override
    public final void stopRising() {
        endSelection();
        setMode(ToolMode.idle);
        refresh();
        if (usePanel) {
            panelOverlayState.setToolMode(ToolMode.idle);
            if (!panelOverlayState.isVisible()) {
                panelOverlayState.setAnchor(Gdx.input.getX(),
                    Gdx.input.getY());
            }
        }
        beginSelection();
    }

    @Override
    public final void startRising() {
        endSelection();
        setMode(ToolMode.move);
        refresh();
        if (usePanel) {
            panelOverlayState.setToolMode(ToolMode.move);
            if (!panelOverlayState.isVisible()) {
                panelOverlayState.setAnchor(Gdx.input.getX(),
                    Gdx.input.getY());
            }
        }
        beginSelection();
    }

    @Override
    public final boolean moveForward(final int button) {
        this.button = ButtonAction.pressed;
        dragTask.schedule(this.button, mode, button);
        return Gdx.input.isButtonPressed(button);
    }

    @Override
    public final boolean moveBackward(final int button) {
        this.button = ButtonAction.dragged;
        dragTask.schedule(this.button, mode, button);
        return Gdx.input.isButtonPressed(button);
    }

    @Override
    public final boolean moveLeft(final int button) {
        this.button = ButtonAction.released;
        dragTask.schedule(this.button, mode, button);
        return Gdx.input.isButtonPressed(button);
    }

    @Override
    public final boolean moveRight(final int button) {
        this.button = ButtonAction.held;
        dragTask.schedule(this.button, mode, button);
        return Gdx.input.isButtonPressed(button);
    }

    /**
     * Fires 0.5 seconds after the first step. It starts the repeat only if the button is still
     * down and holdTimer shows more than 0.5 seconds; a newer schedule call resets the timer, so
     * this check then fails and the old hold is dropped.
     */
    private final class HoldTask
        extends
        Timer.Task
    {
        int button;

        @Override
        public final void run() {
            if (Gdx.input.isButtonPressed(this.button)) {
                final DragRepeatTask repeat = dragTask;
                if (holdTimer.elapsed() > 0.5f) {
                    if (!repeat.isScheduled()) {
                        Timer.schedule(repeat, Math.min(Gdx.graphics.getDeltaTime(),1/30f));
                    }
                }
            }
        }
    }

    /**
     * The first run after schedule applies one step with active true and arms a HoldTask. Later
     * runs have active false and reschedule themselves each frame until the button is released.
     */
    private final class DragRepeatTask
        extends
        Timer.Task
    {
        private int action;
        private int button;
        private int tool;
        /**
         * True only for the first step after schedule; the floorTool and wallTool calls receive
         * it, so they can tell the first step from repeats.
         */
        private boolean active;
        private HoldTask holdTask;

        /**
         * Resetting holdTimer here invalidates any pending HoldTask. The task is posted only if it
         * is not already queued, so rapid presses do not stack runs.
         */
        public final void schedule(final int action, final int tool, final int button) {
            holdTimer.reset();
            this.action = action;
            this.tool = tool;
            this.button = button;
            this.active = true;
            if (!this.isScheduled()) {
                Timer.post(this);
            }
        }

        @Override
        public final void run() {
            // Each step moves 5 units. In idle or rotate mode, held gives (+5,0), released (-5,0),
            // dragged (0,+5) and pressed (0,-5). In place mode only pressed and dragged rotate; in
            // move mode only pressed and dragged move up or down. Other combinations do nothing.
            final float dist = 5f;
            switch (this.tool) {
            case ToolMode.idle:
            case ToolMode.rotate:
                switch (this.action) {
                case ButtonAction.held:
                    floorTool.moveSelection(new Vector2(dist, 0), active);
                    break;
                case ButtonAction.released:
                    floorTool.moveSelection(new Vector2(-dist, 0), active);
                    break;
                case ButtonAction.dragged:
                    floorTool.moveSelection(new Vector2(0, dist), active);
                    break;
                case ButtonAction.pressed:
                    floorTool.moveSelection(new Vector2(0, -dist), active);
                    break;
                }
                break;
            case ToolMode.place:
                switch (this.action) {
                case ButtonAction.pressed:
                    objectTool.rotateClockwise();
                    break;
                case ButtonAction.dragged:
                    objectTool.rotateCounterClockwise();
                    break;
                }
                break;
            case ToolMode.move:
                switch (this.action) {
                case ButtonAction.pressed:
                    wallTool.moveUp(active);
                    break;
                case ButtonAction.dragged:
                    wallTool.moveDown(active);
                    break;
                }
                break;
            }
            // Repeats continue only while the same button stays pressed; releasing it ends the
            // chain.
            if (Gdx.input.isButtonPressed(this.button)) {
                if (active) {
                    // First repeat waits for a long press before repeating every frame.
                    active = false;
                    holdTask = new HoldTask();
                    holdTask.button = this.button;
                    holdTimer.start();
                    if (!holdTask.isScheduled()) {
                        Timer.schedule(holdTask, .5f);
                    }
                } else {
                    // The delay is the frame time capped at 1/30 s: at 60 fps about 0.0167 s, at
                    // 20 fps 0.05 s capped to about 0.0333 s.
                    Timer.schedule(this, Math.min(Gdx.graphics.getDeltaTime(),1/30f));
                }
            }
        }
    }

    /**
     * Bounds are always recomputed, but the tool is retargeted only for an active, unpaused
     * selection. dragTo with the current pointer then re-checks the mode against the flags and
     * moves the overlays.
     */
    public final void refresh() {
        this.scene.updateBounds();
        if (activeTool != null && hasSelection && !paused) {
            if (overlayVisible) {
                dragTo(Gdx.input.getX(), Gdx.input.getY());
            }
            activeTool.setTarget(this.scene.allBounds);
        }
    }

    /**
     * Each tool is disposed, then destroyed, and nulled so that the null checks in
     * updateToolVisibility and dispose skip it later.
     */
    @Override
    public final void dispose() {
        if (floorTool != null) {
            floorTool.dispose();
            floorTool.destroy();
        }
        if (wallTool != null) {
            wallTool.dispose();
            wallTool.destroy();
        }
        if (objectTool != null) {
            objectTool.dispose();
            objectTool.destroy();
        }
        floorTool = null;
        wallTool = null;
        objectTool = null;
    }

    /**
     * Leaves hasSelection and mode unchanged so that resume can show the same tool again. The
     * overlays take the caller's shown state.
     */
    public final void pause(final boolean handlesShown) {
        if (running && activeTool != null) {
            activeTool.onHide();
            if (overlayVisible) {
                handleOverlay.setShown(handlesShown);
                if (usePanel) {
                    panelOverlayState.setShown(handlesShown);
                }
            }
            this.paused = true;
        }
    }

    /**
     * The overlays return to the anchors they last stored, not to the current pointer.
     */
    public final void resume() {
        if (running && activeTool != null) {
            activeTool.onShow();
            if (overlayVisible) {
                handleOverlay.showAt(handleOverlay.anchorX,
                    handleOverlay.anchorY);
                if (usePanel) {
                    panelOverlayState.setAnchor(panelOverlayState.anchorX,
                        panelOverlayState.anchorY);
                }
            }
            this.paused = false;
        }
    }
}
