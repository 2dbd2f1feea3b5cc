/*
 * Turns mouse, touch, scroll and keyboard input into orbit, pan and dolly motion of a camera
 * around a target point, with inertia that decays frame by frame. The input handlers only record
 * button state, pointer positions, velocities and key flags. update() runs once per frame: it
 * rotates, zooms and pans the camera position around target, damps the velocities, and may start
 * an automatic refocus through the CameraAnimator. Every proposed position passes through
 * constrainPosition, which keeps the camera above a floor height, within distance limits, out of
 * furniture bounds and under a pitch limit before applying it. Speed factors are static and shared
 * by all instances.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import static com.badlogic.gdx.math.Vector3.X;
import static com.badlogic.gdx.math.Vector3.Y;
import static com.badlogic.gdx.math.Vector3.Z;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity;
import com.talrerel.osmose.visualization.gdxengine.helpers.ElapsedTimer;
import com.talrerel.osmose.visualization.gdxengine.helpers.Geometry;
import com.talrerel.osmose.visualization.gdxengine.helpers.TouchController;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

import java.util.Map;

/**
 * Camera controller that orbits about target; it is created in FIRST_PERSON mode of the base class
 * and owns a CameraAnimator that it must dispose.
 */
public class TrackballManipulator extends CameraController implements Disposable {
    /**
     * Lowest per-frame decay for yaw and pitch velocity, so slow spins still stop within a few
     * frames.
     */
    private static final float minDamping = 0.2f;
    /**
     * Lowest per-frame decay for pan velocity.
     */
    private static final float panDamping = 1.0f;

    /**
     * Speeds set by display density and sensitivity level; static, so each new instance replaces
     * the values for all instances.
     */
    private static Sensitivity baseSpeeds;
    /**
     * Speeds read by the drag, pinch and scroll handlers; applySensitivity copies them from
     * baseSpeeds.
     */
    private static Sensitivity currentSpeeds;

    /**
     * Runs the tweened camera transitions used by reset(true) and the idle refocus; its
     * tweenManager is advanced at the end of update().
     */
    public final CameraAnimator animator;

    /* Time since the last user interaction */
    final ElapsedTimer idleTimer;
    /**
     * Integer levels accepted by applySensitivity; values outside LOW to HIGH fall back to a
     * multiplier of 1.
     */
    public final static class SensitivityLevel {
        /** low sensitivity **/
        public final static int LOW = 1;
        /** medium sensitivity **/
        public final static int MEDIUM = 2;
        /** high sensitivity **/
        public final static int HIGH = 3;
        /** array of all possible levels **/
        private static final int[] LEVELS = {LOW, MEDIUM, HIGH};

        /** @return a copy of all possible levels */
        public static int[] values() {
            // A clone is returned so callers cannot change LEVELS.
            return LEVELS.clone();
        }

        /**
         * Protected constructor; the class is used only for its constants.
         */
        protected SensitivityLevel() {
        }
    }
    
    private boolean dragging; // true while the first pointer is down
    /**
     * Time of the last tap that started a new double-tap window; touchDown compares against it
     * with a 500 ms limit.
     */
    private long lastTouchTime;
    
    
    /* Applied velocities */
    private float yawVelocity;
    /**
     * Degrees of rotation about the target that update() applies each frame; set by rotateView and
     * reduced by the matching damping.
     */
    private float pitchVelocity;

    /* Applied directions */
    private int yawSign = 1;
    /**
     * Sign each velocity had when it was set; update() subtracts sign times damping and zeroes the
     * velocity once it changes sign.
     */
    private int pitchSign = 1;

    /* Dampings */
    private float yawDamping = 0.2f;
    /**
     * Per-frame decrease of yaw and pitch velocity, recomputed on every drag as one tenth of the
     * velocity but never below minDamping.
     */
    private float pitchDamping = 0.2f;

    /* Last recorded times */
    private long lastFrameTime;

    /* Zoom keys down */
    private boolean zoomInKeyDown;
    /**
     * Set by the zoom keys; while set, update() moves the camera 60 units per 16 ms along the view
     * direction.
     */
    private boolean zoomOutKeyDown;

    /**
     * True when the last constrainPosition call applied a new camera state and no reorientation
     * was pending; used to decide when the idle timer starts.
     */
    boolean moveApplied;
    /**
     * Set when an automatic refocus has been triggered; while true, update() calls
     * animator.followTarget each frame until reset clears it.
     */
    boolean reorientPending;
    /**
     * When true, the idle refocus and the idle timer start are suppressed.
     */
    boolean lockedOrientation;
    
    /* Is motion mode enabled? */
    private boolean motionModeEnabled;
    /**
     * One of the MotionMode constants; it decides what a single-pointer drag does while
     * motionModeEnabled is set.
     */
    private int motionMode;
    
    /**
     * Last position accepted or rejected by constrainPosition; it is the reference for the
     * too-small-move check, the collision movement and hasMoved().
     */
    private final Vector3 lastPosition = new Vector3();

    /**
     * Mouse button flags: left rotates, right or middle pans, and while middle is down update()
     * drops pan inertia at once.
     */
    private boolean leftButtonDown;
    private boolean rightButtonDown;
    private boolean middleButtonDown;
    
    /**
     * Receives accessory visibility and POI focus changes; it is also read to decide whether idle
     * time refocuses or collapses the POI view.
     */
    private final PoiController sceneController;

    /**
     * creates a new TrackballManipulator for the given camera.
     * 
     * @param camera the camera to manipulate
     * @param scene the CameraFocus holding the target and the distance limits
     * @param sceneController the sceneController in charge of displaying selected POI
     * @param sensitivity SensitivityLevel.LOW|MEDIUM|HIGH
     */
    public TrackballManipulator(
            final Camera camera,
            final CameraFocus scene,
            final PoiController sceneController,
            final int sensitivity) {
        // The base class is assumed to store camera and scene, which readState, applyState and the
        // later code read.
        super(CameraController.ControllerMode.FIRST_PERSON,
                camera,
                scene);
        // These static objects are created before applySensitivity runs, so applySensitivity
        // cannot be called before any instance exists.
        baseSpeeds = new Sensitivity();
        currentSpeeds = new Sensitivity();
        this.sceneController = sceneController;

        // Working copy, so constrainPosition can adjust it without touching camera.position
        // directly.
        Vector3 c = camera.position.cpy();
        lastPosition.set(c);
        // target must be set before constrainPosition, which measures all distances and directions
        // against it.
        target = scene.target.cpy();
        motionMode = MotionMode.ROTATE;
        
        constrainPosition(c);

        // Stores the scene's own position, the unit direction toward its target and its up vector
        // as the starting state.
        saveState(scene.position,
                scene.target.cpy().sub(scene.position).nor(),
                scene.up);
        dragging = false;
        dragging2 = false;
        touchDown0 = new Vector2();
        touchDown1 = new Vector2();
        active = true;

        // Starts the double-tap window now, so a tap within 500 ms of construction at (0, 0)
        // counts as a second tap.
        lastTouchTime = TimeUtils.millis();
        lastTapPosition = new Vector2(0, 0);
        animator = new CameraAnimator(this, sceneController);
        idleTimer = new ElapsedTimer();
        // -1 turns off the idle refocus until setAutoFocusDelay is called; 0 would instead make
        // the touch and scroll handlers ignore input.
        autoFocusDelay = -1;
        // Fills baseSpeeds and currentSpeeds, which were just created with zero speeds.
        applySensitivity(sensitivity);
    }

    /**
     * The higher level, the higher the sensitivity.
     * @param level SensitivityLevel.LOW, SensitivityLevel.MEDIUM, SensitivityLevel.HIGH,
     */
    public static void applySensitivity(int level) {
      
        /* base sensitivities for each screen density */
        final int density = SceneListener.displayDensity;
        // Picks base speeds by the screen density recorded in SceneListener; for a density that
        // matches no branch, baseSpeeds keeps its previous values.
        if (density == DisplayDensity.DENSITY_1 || density == DisplayDensity.DENSITY_2) {
            baseSpeeds.panSpeed = 1.1f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        } else if (density == DisplayDensity.DENSITY_3) {
            baseSpeeds.panSpeed = 1.0f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        } else if (density == DisplayDensity.DENSITY_4) {
            baseSpeeds.panSpeed = 1.0f;
            baseSpeeds.dollySpeed = 1.5f;
            baseSpeeds.rotateSpeed = 10.0f;
        } else if (density == DisplayDensity.DENSITY_5) {
            baseSpeeds.panSpeed = 0.8f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        } else if (density == DisplayDensity.DENSITY_6) {
            baseSpeeds.panSpeed = 0.8f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        } else if (density == DisplayDensity.DENSITY_7) {
            baseSpeeds.panSpeed = 0.7f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        } else if (density == DisplayDensity.DENSITY_8) {
            baseSpeeds.panSpeed = 3.0f;
            baseSpeeds.dollySpeed = 1.0f;
            baseSpeeds.rotateSpeed = 1.0f;
        }
 
        /* adjustements based on sensitivity level */
        final float multiplier;
        // For example, at DENSITY_4 with HIGH the speeds become pan 2.0, dolly 3.0 and rotate
        // 20.0.
        switch(level) {
            case SensitivityLevel.LOW:
                multiplier = 1f;
                break;
            case SensitivityLevel.MEDIUM:
                multiplier = 1.5f;
                break;
            case SensitivityLevel.HIGH:
                multiplier = 2f;
                break;
            default:
                multiplier = 1f;
        }
        baseSpeeds.panSpeed *= multiplier;
        baseSpeeds.dollySpeed *= multiplier;
        baseSpeeds.rotateSpeed *= multiplier;
        
        /* Update the settings */
        currentSpeeds.panSpeed = baseSpeeds.panSpeed;
        currentSpeeds.dollySpeed = baseSpeeds.dollySpeed;
        currentSpeeds.rotateSpeed = baseSpeeds.rotateSpeed;
    }

    /**
     * Animates the camera back to the selected furniture when {@code ignorePitch} is set,
     * otherwise resets the controller.
     */
    @Override
    public final void reset(boolean ignorePitch) {
        // With ignorePitch set, it first stops every running camera tween, then animates back
        // toward the focused selection.
        if (ignorePitch) {
            animator.tweenManager.killAll();
            Vector3 position = new Vector3();
            Vector3 direction = new Vector3();
            Vector3 up = new Vector3();
            // Reads the live camera state; position is compared below against the scene's resting
            // position and yaw.
            animator.camera.readState(position, direction, up);
            OrientedBox selectionBounds = animator.scene.getFocus();
            // With no focus or a focus box without volume, no animation starts, though
            // reorientPending is still cleared.
            if (selectionBounds != null && selectionBounds.hasVolume()) {
                Vector3 dimensions = new Vector3();
                Vector3 center = new Vector3();
                selectionBounds.updateSimplex(center);
                selectionBounds.getDimensions(dimensions);
                // The scene's orbit.distance is used here as the yaw to return to.
                float targetYaw = animator.scene.orbit.distance;
                float currentYaw = CameraAccessor.horizontalAngle(position.cpy().sub(center));
                // Picks the shorter turn: with orbit.distance at 10 and the current yaw at 350,
                // the target becomes 370, a 20-degree turn instead of 340.
                if (currentYaw > animator.scene.orbit.distance + 180.0f) {
                    // Turn the short way round
                    targetYaw = 360.0f + animator.scene.orbit.distance;
                }
                // POI fading runs only when the camera is more than 1 unit from the resting
                // position and a model is selected.
                if (!position.epsilonEquals(animator.scene.position, 1.0f)
                        && animator.scene.scene.stackManager.selectedModels.hasModels()) {
                    FurnitureNode node = animator.scene.scene.stackManager.selectedModels.models.first();
                    // Builds one alpha per POI of the first selected model: 1.0 for the focused
                    // POI, 0.001 for the others, so all but the focused POI fade out.
                    if (node != null && node.poiOpen) {
                        PoiController poiController = animator.poi;
                        Array pois = node.getPois();
                        float[] alphas = new float[pois.size];
                        int index = 0;
                        for (PointOfInterestRepresentation poi : (Array<PointOfInterestRepresentation>) pois) {
                            if (poi.poiMode == PoiController.PoiMode.POI_FOCUS) {
                                alphas[index++] = 1.0f;
                            } else if (!poi.isActive()) {
                                alphas[index++] = 0.001f;
                            } else {
                                float alpha = poi.alpha;
                                alphas[index++] = 0.001f;
                            }
                        }
                        // The tween type passed to Tween.to depends on the controller's display
                        // mode; both fades take 0.5 seconds on the POI tween manager.
                        if (poiController.displayMode == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU) {
                            Timeline.createParallel().push(Tween.to(node, 1, 0.5f).target(alphas)).start(poiController.tweenManager);
                        } else {
                            Timeline.createParallel().push(Tween.to(node, 2, 0.5f).target(alphas)).start(poiController.tweenManager);
                        }
                    } else if (node != null && node.accessoriesShown) {
                        // When accessories rather than POIs are shown, the accessory children fade
                        // the same way, focused at 1.0 and the rest at 0.001.
                        PoiController poiController = animator.poi;
                        Array accessories = node.getPoiChildren();
                        // With no accessories no tween is built, since the alpha array would be
                        // empty.
                        if (accessories.size > 0) {
                            float[] alphas = new float[accessories.size];
                            int index = 0;
                            for (PointOfInterestRepresentation poi
                                    : (Array<PointOfInterestRepresentation>) accessories) {
                                if (poi.poiMode == PoiController.PoiMode.POI_FOCUS) {
                                    alphas[index++] = 1.0f;
                                } else {
                                    alphas[index++] = 0.001f;
                                }
                            }
                            Timeline.createParallel().push(Tween.to(node, 3, 0.5f).target(alphas)).start(poiController.tweenManager);
                        }
                    }
                }
                // The camera animates back only when it is more than 100 units from the resting
                // position or its yaw is more than 5 degrees off.
                if (position.cpy().sub(animator.scene.position).len() > 100.0f
                        || Math.abs(currentYaw - targetYaw) > 5.0f) {
                    // Distance the camera should end at, taken from the scene's resting position
                    // and target.
                    float distance = animator.scene.position.dst(animator.scene.target);
                    // Sets the anchor that CameraAccessor is assumed to rotate around for the yaw
                    // tween.
                    CameraAccessor.setAnchor(center);
                    // Each push returns this same parallel timeline, so the target, up, yaw,
                    // distance and height tweens all run together for 2 seconds.
                    Timeline timeline = Timeline.createParallel();
                    Tween targetTween = Tween.to(animator.camera, 4, 2.0f)
                            .target(animator.scene.target.x, animator.scene.target.y, animator.scene.target.z);
                    targetTween.ease(TweenEquations.easeInOutExpo);
                    Timeline upTimeline = timeline.push(targetTween)
                            .push(Tween.to(animator.camera, 5, 2.0f)
                                    .target(animator.scene.up.x, animator.scene.up.y, animator.scene.up.z));
                    Tween yawTween = Tween.to(animator.camera, 6, 2.0f).target(targetYaw);
                    yawTween.ease(TweenEquations.easeInOutExpo);
                    Timeline yawTimeline = upTimeline.push(yawTween);
                    Tween distanceTween = Tween.to(animator.camera, 7, 2.0f).target(distance);
                    distanceTween.ease(TweenEquations.easeInOutExpo);
                    Timeline distanceTimeline = yawTimeline.push(distanceTween);
                    Tween heightTween = Tween.to(animator.camera, 2, 2.0f).target(animator.scene.position.y);
                    heightTween.ease(TweenEquations.easeInOutExpo);
                    BaseTween focusTween = distanceTimeline.push(heightTween);
                    // The callback goes on the whole timeline, and TransitionCallback receives the
                    // camera, scene and POI controller.
                    focusTween.setCallbackTriggers(9);
                    focusTween.setCallback( new CameraAnimator.TransitionCallback(animator.camera,
                            animator.scene.scene, animator.poi, true));
                    ((Timeline) focusTween).start(animator.tweenManager);
                }
            }
            // Clears any idle refocus in progress, so update() stops calling followTarget.
            reorientPending = false;
        } else {
            // Without ignorePitch the base controller's reset is used instead.
            super.reset(false);
        }
    }

    /**
     * Moves the camera to the given position while keeping it above the floor,
     * within the distance limits and below the pitch limit.
     * 
     * @param v the requested camera position, adjusted in place
     * @return true if the camera state was applied
     */
    private boolean constrainPosition(Vector3 v) {
        
        /* Is this a valid update? */
        if (lastPosition.cpy().sub(target).nor().dot(v.cpy().sub(target).nor()) < 0.0) {
            // The new position lies on the other side of the target
            lastPosition.set(v);
            // Returning false here still leaves lastPosition at the rejected point, so the next
            // call compares against it.
            return false;
        } else  if (lastPosition.epsilonEquals(v, 0.1f)) {
            // Camera movement is too small
            return false;
        }
        
        // Distance to the target before any change; the floor clamp below keeps it while raising
        // the camera.
        final float distance = target.dst(v);
        
        // Compute the direction from the position to the target
        Vector3 natDir = target.cpy().sub(v.cpy()).nor();
        
        // Compute the right vector
        Vector3 r = Y.cpy().crs(natDir.cpy()).nor();
        
        // Compute the up vector
        Vector3 u = natDir.cpy().crs(r.cpy().nor());
        
        /* Is our y position too low? */
        if (v.y < CameraFocus.cameraSpeed) {
            // Below the floor height the camera is lifted, then pushed back to the same distance
            // from the target, and its up becomes world Y.
            v.y = CameraFocus.cameraSpeed;
            v.set(target.cpy().add(v.cpy().sub(target).setLength(distance)));
            natDir = target.cpy().sub(v.cpy()).nor();
            u.set(Y);
        }

        /* Compute the direction from the target to the position */
        Vector3 d = v.cpy().sub(target.cpy());
        // dist and d are measured after the floor clamp but before the collision push, and the
        // max-distance check uses them.
        float dist = d.len();
        d.nor();
 
        /* Push the camera out of the furniture bounds, or keep it away from the target */
        if (scene.avoidCollisions && scene.scene.items.size == 1) {
            // Collision is tested only with exactly one scene item; the camera is a 500-unit box
            // centred on v and is pushed back out of each sub-object box it overlaps.
            Map<FurnitureNode, OrientedBox> bounds = scene.scene.items.first().getSubObjects();
            OrientedBox cameraBox = new OrientedBox(v, Z, new Vector3(500.0f, 500.0f, 500.0f));
            // Movement since the last position guides computePenetration toward the side the
            // camera came from.
            Vector3 movement = v.cpy().sub(lastPosition);
            for (OrientedBox box : bounds.values()) {
                if (cameraBox.intersects(box, false)) {
                    v.add(cameraBox.computePenetration(movement, box).scl(-1.0f));
                }
            }
        } else if (dist <= scene.minDistance) {
            // Without collision handling, a camera nearer than minDistance is pushed outward along
            // d; at 80 units with a minimum of 100 it moves 20 units away.
            v.add(d.scl(scene.minDistance - dist));
        }

        /* Only accept positions below the pitch limit (about 85 degrees) */
        if (Math.acos(Y.cpy().dot(u)) < 1.483529806137085) {
            /* Ensure camera is within max distance */
            if (dist <= scene.maxDistance) {
                // The new state is applied only when the angle between world Y and the camera up
                // is under the pitch limit; if the view is straight up or down, r and u are zero,
                // acos(0) is about 1.571, and the position is rejected.
                applyState(v, natDir, u);
                lastPosition.set(v);
            } else {
                // Beyond maxDistance the camera is pulled back along d; at 1200 units with a
                // maximum of 1000 it moves 200 units toward the target.
                v.add(d.nor().scl(scene.maxDistance - dist));
                applyState(v, natDir, u);
                lastPosition.set(v);
            }
            return true;
        }
        return false;
    }

    /**
     * Orients the camera along the direction from the given position to the target.
     * @param position the point in world space to look from.
     */
    public final void orientTowards(final Vector3 position) {

        // Compute the direction from the position to the target
        Vector3 natDir = target.cpy().sub(position.cpy()).nor();
        
        // Compute the right vector
        Vector3 r = Y.cpy().crs(natDir.cpy()).nor();
        
        // Compute the up vector
        Vector3 u = natDir.cpy().crs(r.cpy().nor());

        // Apply the state
        applyState(null, natDir, u);
    }


    /**
     * Keys only set flags, except SPACE, which resets at once; update() turns the flags into
     * motion each frame.
     */
    @Override
    public final void keyDown(int keycode) {
        switch (keycode) {
            case Keys.SPACE:
                reset(true);
                break;
            case Keys.UP:
                movingForward = true;
                break;
            case Keys.DOWN:
                movingBackward = true;
                break;
            case Keys.LEFT:
                movingLeft = true;
                break;
            case Keys.RIGHT:
                movingRight = true;
                break;
            case Keys.PAGE_UP:
            case Keys.PLUS:
                zoomInKeyDown = true;
                break;
            case Keys.MINUS:
                zoomOutKeyDown = true;
                break;
            case Keys.PAGE_DOWN:
                zoomOutKeyDown = true;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the flags set in keyDown; PAGE_DOWN and MINUS both clear zoomOutKeyDown.
     */
    @Override
    public final void keyUp(int keycode) {
        switch (keycode) {
            case Keys.UP:
                movingForward = false;
                break;
            case Keys.DOWN:
                movingBackward = false;
                break;
            case Keys.LEFT:
                movingLeft = false;
                break;
            case Keys.RIGHT:
                movingRight = false;
                break;
            case Keys.PAGE_UP:
            case Keys.PLUS:
                zoomInKeyDown = false;
                break;
            case Keys.MINUS:
                zoomOutKeyDown = false;
                break;
            case Keys.PAGE_DOWN:
                zoomOutKeyDown = false;
                break;
            default:
                break;
        }
    }

    
    /**
     * Last screen position of pointers 0 and 1; touchDragged updates them after each event, so
     * drag deltas are per event, not from the first touch.
     */
    private final Vector2 touchDown0, touchDown1;
    /**
     * Unit drag directions of pointers 0 and 1 in a pinch; they keep their last value while a
     * finger does not move.
     */
    private Vector2 previousDragDirection = new Vector2(0, 0);
    private Vector2 currentDragDirection = new Vector2(0, 0);
    /**
     * Screen position of the tap that opened the double-tap window; also used as the tap-slop
     * origin in touchUp and touchDragged.
     */
    private final Vector2 lastTapPosition;
    
    private boolean dragging2; // true while the second pointer is down
    private float panVelocityX;
    private float panVelocityY;
    
    private int panSignX;
    private int panSignY;
    /**
     * The orbit point: update() rotates about it, and panning moves it together with the camera.
     */
    Vector3 target;
    /**
     * Pan decay per frame; recomputed on drag as one tenth of the pan velocity, but never below
     * panDamping.
     */
    private float panDampingX = 5.0f;
    private float panDampingY;
    
    @Override
    public final void touchDown(int screenX, int screenY, int pointer, int button) {
        // Any touch restarts idle time and cancels a pending refocus when the auto-focus is
        // enabled.
        if (autoFocusDelay >= 0) {
            idleTimer.reset();
            reorientPending = false;
        }
        // A delay of 0 makes the controller ignore touches after the idle timer reset.
        if (autoFocusDelay == 0) return;
        if (button == Buttons.LEFT || button == Buttons.RIGHT || button == Buttons.MIDDLE) {
            if (button == Buttons.LEFT) {
                leftButtonDown = true;
            } else if (button == Buttons.RIGHT) {
                rightButtonDown = true;
            } else if (button == Buttons.MIDDLE) {
                middleButtonDown = true;
            }
            
            // Only pointers 0 and 1 are tracked; others update button flags and the double-tap
            // state only.
            if (pointer == 0) {
                touchDown0.set(screenX, screenY);
                if (!dragging) {
                    dragging = true;
                }
            } else if (pointer == 1) {
                touchDown1.set(screenX, screenY);
                if (!dragging2) {
                    dragging2 = true;
                }
            }
            // double tap code
            long lastTouchTimeSaved = lastTouchTime;
            // A second tap within 500 ms returns early when it falls inside the tap slop on
            // Android or iOS, or at the exact same pixel elsewhere; a tap inside 500 ms at another
            // spot leaves the window unchanged.
            if (TimeUtils.millis() - lastTouchTimeSaved < 500) {
                if (Gdx.app.getType() == Application.ApplicationType.Android || 
                        Gdx.app.getType() == Application.ApplicationType.iOS) {
                   if (TouchController.isWithin(screenX, (int) lastTapPosition.x, TouchController.tapSlop) &&
                           TouchController.isWithin(screenY, (int) lastTapPosition.y, TouchController.tapSlop)) {
                       return;
                   }
                } else if (screenX == (int) lastTapPosition.x && screenY == (int) lastTapPosition.y) {
                    return;
                }
            } else {
                // tap was too far ago
                lastTouchTime = TimeUtils.millis();
                lastTapPosition.set(screenX, screenY);
            }

        }
    }

    @Override
    public final void touchUp(int screenX, int screenY, int pointer, int button) {
        // A delay of 0 ignores releases the same way touchDown ignores presses.
        if (autoFocusDelay == 0) return;
        // Hides accessories when releasing without the camera having moved more than 0.1 from
        // lastPosition.
        if (active && !hasMoved()) {
            sceneController.setAccessoriesShown(false);
        }
        if (button == Buttons.LEFT || button == Buttons.RIGHT || button == Buttons.MIDDLE) {
            if (button == Buttons.LEFT) {
                leftButtonDown = false;
            } else if (button == Buttons.RIGHT) {
                rightButtonDown = false;
            } else if (button == Buttons.MIDDLE) {
                middleButtonDown = false;
            }
            if (pointer == 0) {
                
                /*
                 * if there is a tap inside the touch slop: make the view stop if it is moving
                 */

                if (lastTapPosition.dst(screenX, screenY) < TouchController.tapSlop) {
                    // A release within the tap slop of the last tap stops all rotation and pan
                    // inertia.
                    yawVelocity = 0;
                    pitchVelocity = 0;
                    panVelocityX = 0;
                    panVelocityY = 0;
                    if (active) {
                        sceneController.setAccessoriesShown(false);
                    }
                }
                // Clearing dragging ends single-pointer handling; update() also clears both flags
                // when nothing touches the screen.
                dragging = false;
            } else if (pointer == 1) {
                dragging2 = false;
            }
        }
    }

    @Override
    public final void touchDragged(int screenX, int screenY, int pointer) {
        // A delay of 0 ignores drags; the damping and pointer tracking below are then skipped too.
        if (autoFocusDelay == 0) return;
        if (motionModeEnabled) {
                // In motion mode, only pointer 0 drives motion, and the chosen MotionMode decides
                // what the drag does.
                if (dragging && pointer == 0) {
                    switch (motionMode) {
                    case MotionMode.ROTATE:
                        rotateView(screenX, screenY);
                        break;
                    case MotionMode.PAN:
                        panView(screenX, screenY);
                        break;
                    case MotionMode.DOLLY: {
                        Vector3 current_position = new Vector3();
                        Vector3 direction = new Vector3();
                        Vector3 normal_up = new Vector3();
                        readState(current_position, direction, normal_up);
                        // diff is the distance moved since the last drag event; a downward drag
                        // makes it negative and moves the camera away, so dragging up 10 pixels at
                        // dolly speed 1 moves it 50 units forward.
                        float diff = touchDown0.dst(screenX, screenY);

                        if (screenY - touchDown0.y > 0) {
                            diff *= -1;
                        }

                        current_position.add(direction.cpy().nor().scl(diff * 5f * currentSpeeds.dollySpeed));
                        moveApplied = constrainPosition(current_position);

                        break;
                    }
                    default: {
                        // An unknown motion mode only logs an error; no motion is applied.
                        Gdx.app.error("TRACKBALLMANIP", "unkown motion mode");
                        } // end case
                    } // end switch
                }
        } else {
            if (dragging) {
                if (!dragging2) {
                        // With one pointer, the left button rotates, and the right or middle
                        // button pans.
                        if (leftButtonDown) {
                            rotateView( screenX,  screenY);
                        } else if (rightButtonDown || middleButtonDown) {
                            panView( screenX,  screenY);
                        }
                } else { // two pointers down
                    // Only the pointer reported in this event moves; the other keeps its last
                    // position.
                    Vector2 touchDown0Intermediate = touchDown0.cpy();
                    Vector2 touchDown1Intermediate = touchDown1.cpy();

                    if (pointer == 0) {
                        touchDown0Intermediate.set(screenX, screenY);
                    } else if (pointer == 1) {
                        touchDown1Intermediate.set(screenX, screenY);
                    }

                    Vector3 current_position = new Vector3();
                    Vector3 direction = new Vector3();
                    Vector3 normal_up = new Vector3();
                    readState(current_position, direction, normal_up);

                    // Finger spacing before and after this event; its change drives the pinch
                    // dolly.
                    float previousTouchDiagonal = touchDown1.cpy().sub(touchDown0).len();
                    float currentTouchDiagonal = touchDown1Intermediate.cpy().sub(touchDown0Intermediate).len();

                    Vector2 vector0 = touchDown0Intermediate.cpy().sub(touchDown0);
                    Vector2 vector1 = touchDown1Intermediate.cpy().sub(touchDown1);
                    
                    // If there was finger movement, store the new direction
                    if ((((int) vector0.x != 0) || ((int) vector0.y != 0))) {
                        previousDragDirection = vector0.cpy().nor();
                    }
                    if ((((int) vector1.x != 0) || ((int) vector1.y != 0))) {
                        currentDragDirection = vector1.cpy().nor();
                    }
                    // Average movement of both fingers; add changes vector0 in place, which is
                    // safe because its direction was already stored.
                    Vector2 avgDistanceVector = (vector0.add(vector1)).scl(0.5f);
                    double touchDirAngle = previousDragDirection.dot(currentDragDirection);
                    // both fingers moving the same way pan, otherwise pinch to dolly
                    if (touchDirAngle < 1.1f && touchDirAngle > 0.9f) {
                        float diff;
                        // Pan is scaled by the camera's distance from the origin relative to the
                        // target's.
                        diff = (current_position.len() / target.len());

                        float pxf = avgDistanceVector.x * currentSpeeds.panSpeed;
                        float pyf = avgDistanceVector.y * currentSpeeds.panSpeed;

                        pxf *= 1f * diff;
                        pyf *= 1f * diff;

                        panVelocityX = pxf;
                        panSignX = (panVelocityX < 0) ? -1 : 1;
                        panVelocityY = pyf;
                        panSignY = (panVelocityY < 0) ? -1 : 1;
                    } else if (!(panVelocityX != 0 || panVelocityY != 0)) {

                        current_position.add(
                                direction.cpy().nor().scl((currentTouchDiagonal - previousTouchDiagonal) * 5f * currentSpeeds.dollySpeed));
                        moveApplied = constrainPosition(current_position);
                    }

                }
            }
        }

        // Pan decay is one tenth of the velocity, so a velocity of 30 stops in about ten frames;
        // small velocities use panDamping as the floor.
        if (panVelocityX != 0) {
            panDampingX = Math.abs(panVelocityX) / 10;
            if (panDampingX < panDamping) {
                panDampingX = panDamping;
            }
        }

        if (panVelocityY != 0) {
            panDampingY = Math.abs(panVelocityY) / 10;
            if (panDampingY < panDamping) {
                panDampingY = panDamping;
            }
        }

        // Same rule for rotation with floor minDamping: a yaw of 5 decays 0.5 per frame, while 0.3
        // goes to 0.1 and then is clamped to zero.
        if (yawVelocity != 0) {
            yawDamping = Math.abs(yawVelocity) / 10;
            if (yawDamping < minDamping) {
                yawDamping = minDamping;
            }
        }

        if (pitchVelocity != 0) {
            pitchDamping = Math.abs(pitchVelocity) / 10;
            if (pitchDamping < minDamping) {
                pitchDamping = minDamping;
            }
        }
        // Stores this event's position, so the next drag measures from here.
        if (pointer == 0) {
            touchDown0.set(screenX, screenY);
        } else if (pointer == 1) {
            touchDown1.set(screenX, screenY);
        }
        // Showing accessories on a drag needs a move more than 5 pixels beyond the tap slop.
        if (active && lastTapPosition.dst(screenX, screenY) > TouchController.tapSlop + 5) {
            sceneController.setAccessoriesShown(true);
        }
    }

    /*
     * Private methods
     */

    private void panView(int screenX, int screenY) {
        Vector3 current_position = new Vector3();
        {
            Vector3 direction = new Vector3();
            Vector3 normal_up = new Vector3();
            readState(current_position, direction, normal_up);
        }
        // Pan is the pixel offset from the last event, scaled by the camera's distance from the
        // origin relative to the target's.
        float diff = (current_position.len() / target.len());
        float pxf = (screenX - touchDown0.x) * diff;
        float pyf = (screenY - touchDown0.y) * diff;
        // Apply motion to pan velocity if non-null
        if (pxf != 0) {
            panVelocityX = pxf;
            panSignX = (panVelocityX < 0) ? -1 : 1;
        }
        if (pyf != 0) {
            panVelocityY = pyf;
            panSignY = (panVelocityY < 0) ? -1 : 1;
        }
    }

    private void rotateView(int screenX, int screenY) {
        // Pixels divided by pixels per inch, times 25.4, gives the screen size in millimetres.
        final float screenWidthMm = Gdx.graphics.getWidth() / Gdx.graphics.getPpiX() * 25.4f;
        final float screenHeightMm = Gdx.graphics.getHeight() / Gdx.graphics.getPpiY() * 25.4f;

        // Get dx and dy
        float dx = currentSpeeds.rotateSpeed * 360f * (screenX - touchDown0.x) / screenWidthMm / Gdx.graphics.getFramesPerSecond();
        float dy = currentSpeeds.rotateSpeed * 360f * (screenY - touchDown0.y) / screenHeightMm / Gdx.graphics.getFramesPerSecond();
        dx *= -1.0f;
        dy *= 1.0f;
        
        // On WebGL a zero delta keeps the previous velocity; elsewhere each event replaces both
        // velocities, zeros included.
        switch(Gdx.app.getType()) {
            case WebGL:
                // Apply motion to the velocities if non-null
                if(dx != 0) {
                    yawVelocity = dx;
                    yawSign = (yawVelocity < 0) ? -1 : 1;
                }
                if(dy != 0) {
                    pitchVelocity = dy;
                    pitchSign = (pitchVelocity < 0) ? -1 : 1;
                }
                break;
            default:
                // Apply velocity and direction
                yawVelocity = dx;
                yawSign = (yawVelocity < 0) ? -1 : 1;
                pitchVelocity = dy;
                pitchSign = (pitchVelocity < 0) ? -1 : 1;
                break;
        }
    }

    /**
     * Idle seconds before a refocus; -1 turns refocus off, and 0 also blocks touch and scroll
     * input.
     */
    private float autoFocusDelay;
    @Override
    public final void scrolled(int amount) {
        if (autoFocusDelay == 0) return;
        // Scrolling dollies unless motion mode is on with a mode other than DOLLY.
        if (!motionModeEnabled || (motionModeEnabled && motionMode == MotionMode.DOLLY)) {
            Vector3 current_position = new Vector3();
            Vector3 direction = new Vector3();
            Vector3 normal_up = new Vector3();
            readState(current_position, direction, normal_up);
            
            // One scroll step is 150 units times the dolly speed; a positive amount moves away
            // from the target.
            float factor =  -amount * 0.6f * 250f * currentSpeeds.dollySpeed;
            current_position.add(direction.cpy().nor().scl(factor));
            moveApplied = constrainPosition(current_position);
        }
    }
    
    @Override
    public final void update() {
        // Reset all motion flags if no pointer active
        if (!Gdx.app.getInput().isTouched()) {
            dragging = false;
            dragging2 = false;
        }

        // Record time
        long currentTime = TimeUtils.millis();

        // On the first frame the elapsed time is zero, so key motion starts on the next frame.
        if (lastFrameTime == 0) {
            lastFrameTime = currentTime;
        }
        // Scales key motion to 16 ms frames: 32 ms gives 2, so an arrow key turns 1.2 degrees that
        // frame.
        float timeScale = (currentTime - lastFrameTime) / 16f;

        Vector3 current_position = new Vector3();
        Vector3 direction = new Vector3();
        Vector3 normal_up = new Vector3();
        readState(current_position, direction, normal_up);
        // Camera right vector; pitch and horizontal pan move along it.
        Vector3 right = normal_up.cpy().crs(direction.cpy()).nor();

        /* Compute the position update */
        if (movingRight) { // right arrow
            // Arrow keys turn the position about the camera's own up and right axes through the
            // origin, not about target.
            current_position.rotate(normal_up.cpy(), 0.6f * timeScale);
        }
        if (movingLeft) { // left arrow
            current_position.rotate(normal_up.cpy(), 0.6f * timeScale * -1f);
        }
        if (movingForward) { // up arrow
            current_position.rotate(right.cpy(), 0.6f * timeScale);
        }
        if (movingBackward) { // down arrow
            current_position.rotate(right.cpy(), 0.6f * timeScale * -1f);
        }
        if (zoomInKeyDown) { // Plus or page up key is pressed
            current_position.add(direction.cpy().nor().scl(0.6f * timeScale * 100));
        }
        if (zoomOutKeyDown) { // Minus or page down key is pressed
            current_position.add(direction.cpy().nor().scl(0.6f * timeScale * -100));
        }

        // Apply rotation
        current_position.sub(target);
        current_position.rotate(Y.cpy(), yawVelocity);
        current_position.rotate(right.cpy(), pitchVelocity);
        current_position.add(target);

       
        // On WebGL, while dragging, each event's velocity is applied once and then cleared, so
        // there is no inertia until release.
        if (dragging && (Gdx.app.getType() == Application.ApplicationType.WebGL)) { // you have finger down
            yawVelocity = 0.0f;
            pitchVelocity = 0.0f;
        } else {
            /*
             * if finger was previously down, velocities now go to 0
             * the geometry EASES in to stopping
             */
            yawVelocity -= (yawSign * yawDamping);
            pitchVelocity -= (pitchSign * pitchDamping);

            if (yawSign * yawVelocity < 0) {
                yawVelocity = 0;
            }
            if (pitchSign * pitchVelocity < 0) {
                pitchVelocity = 0;
            }
        }
        // Pan moves the target and the camera by the same offset, so the orbit distance and view
        // angle stay the same.
        target.add(normal_up.cpy().nor().scl(panVelocityY));
        target.add(right.cpy().nor().scl(panVelocityX));
        
        current_position.add(normal_up.cpy().nor().scl(panVelocityY)).add(right.cpy().nor().scl(panVelocityX));
        
        // With the middle button down, pan has no inertia: the velocity is used for one frame and
        // dropped.
        if (middleButtonDown) {
            panVelocityX = 0;
            panVelocityY = 0;
        } else {
            panVelocityX -= (panSignX * panDampingX);
            panVelocityY -= (panSignY * panDampingY);
                if (panSignX * panVelocityX < 0) {
                    panVelocityX = 0;
                 }
            if (panSignY * panVelocityY < 0) {
                panVelocityY = 0;
            }
        }
        
        // Hides accessories after an applied move that left the camera within 0.1 of lastPosition,
        // once no pointer is down.
        if (active && moveApplied && !hasMoved() && !dragging && !dragging2) {
            sceneController.setAccessoriesShown(false);
        }
        
        if (autoFocusDelay >= 0) {
            // Starts the idle timer when a move settled or the timer is not running; a touch
            // resets it in touchDown.
            if (active && !lockedOrientation && (moveApplied && !hasMoved() || !idleTimer.running)) {
                    idleTimer.start();
            }
        }
        
        // Refocus on the furniture once the idle delay has elapsed
        if (!sceneController.isPoiFocused() && !sceneController.isPoiExpanded()
                && autoFocusDelay >= 0 && active && !lockedOrientation && idleTimer.elapsed() >= autoFocusDelay && scene.scene.items.size > 0) {
            // The trigger fires when the elapsed time is near the delay, or, with a delay of 0,
            // once animator.time reaches 4; it restarts animator.time and marks a refocus pending.
            if (Geometry.isNear(idleTimer.elapsed(), autoFocusDelay, 0.1f) 
                    || (autoFocusDelay == 0 && (animator.time / 4.0f) >= 1.f)) {

                animator.time = 0.f;
                reorientPending = true;
            }

            // Once pending, followTarget runs every frame until a touch or reset clears the flag.
            if (reorientPending) {

                animator.followTarget(
                        current_position, 
                        direction);

            }
        } else if ((sceneController.isPoiFocused() || sceneController.isPoiExpanded())
                && idleTimer.elapsed() >= 30.f && Gdx.app.getType() != Application.ApplicationType.WebGL) {
            if (Geometry.isNear(idleTimer.elapsed(), 30.f, 0.1f) 
                    || (autoFocusDelay == 0 && (animator.time / 4.0f) >= 1.f)) {
                /* Auto collapse selection */
                sceneController.setPoiExpanded(sceneController.selectedGroup, sceneController.isPoiFocused(), true);
                animator.time = 0.f;
                reorientPending = true;
            }

            if (reorientPending) {

                animator.followTarget(
                        current_position, 
                        direction);

            }
        } 
        
        
        // Apply the new position and record time again
        lastFrameTime = currentTime;
        // A pending refocus keeps moveApplied false, so the idle timer is not restarted by the
        // animator's own moves.
        moveApplied = constrainPosition(current_position) && !reorientPending;
        
        float deltaTime = Gdx.graphics.getDeltaTime();
        // Tweens advance by the frame delta in seconds; animator.time counts the same seconds for
        // the refocus checks.
        animator.tweenManager.update(deltaTime);
        animator.time += deltaTime;
    }

    private boolean hasMoved() {
        // True when the camera is more than 0.1 units from the last position seen by
        // constrainPosition.
        return !Geometry.isNear(lastPosition.dst(camera.position), 0, 0.1f);
    }

    /**
     * Copies the current camera position, direction, up vector and target into the given vectors.
     */
    public final void saveState(CameraVectors orientation) {
        // Pickup the current orientation
        orientation.position.set(camera.position);
        orientation.target.set(camera.direction);
        orientation.up.set(camera.up);
        orientation.direction.set(target);
    }

    /**
     * Releases all resources of this object.
     */
    @Override
    public void dispose() {
        // Disposes the animator this controller created.
        if (animator != null) {
            animator.dispose();
        }
    }

    /**
     * Configure idle time. 
     * @param seconds the number of seconds to wait before triggering a refocus event,
     * or -1 to prevent any automatic refocusing of the camera.
     */
    public final void setAutoFocusDelay(float seconds) {
        // Restarting the idle timer makes the new delay count from now.
        this.autoFocusDelay = seconds;
        idleTimer.reset();
    }
    
    

    /**
     * Places the camera according to the specified limits.
     * @return the camera state before the change.
     */
    public final CameraVectors computeView(final CameraAnimator.CameraLimits cameraLimits) {

        /* Record the current state */
        CameraVectors orientation = new CameraVectors();
        // The saved state is returned so the caller can hand it to restoreState later.
        saveState(orientation);
        
        /* First we determine where the camera is */
        float distance = scene.distance * cameraLimits.zoom;
        camera.direction.set(Z.cpy().scl(-1));
        camera.up.set(Y);
        camera.position.set(scene.target.cpy().add(
                Z
                    .cpy()
                    .rotate(X, cameraLimits.pitch) /* Altitude */
                    .rotate(Y, cameraLimits.distance) /* azimuth */
                    .setLength(distance)
                ));
       
        return orientation;
    }

    /** 
     * Restore the camera specified view 
     * @param orientation the view if specified
     */
    public final void restoreState(final CameraVectors orientation) {
        // A null orientation leaves the camera unchanged.
        if (orientation != null) {
            /* Return to the orientation state */
            target = orientation.direction;
            applyState(
                    orientation.position,
                    orientation.target,
                    orientation.up);

        }
    }
    
    /** Speed factors of the trackball */
    public final static class Sensitivity {
        /**
         * scales how fast the view will be rotated in a drag action
         */
        public float rotateSpeed;
        /**
         * scales how fast the view will be panned in a drag action
         */
        public float panSpeed;
        /**
         * scales how fast the view will be dollied in a scroll or pinch action
         */
        public float dollySpeed;
    }
    
    /** motion modes used when motion mode is enabled */
    public static final class MotionMode {
        /** rotate the orientation */
        public static final int ROTATE = 1;
        /** pan the camera target */
        public static final int PAN = 2;
        /** move the camera towards or away from the target */
        public static final int DOLLY = 3;

        /** array of all motion modes */
        private static final int[] MODES = { ROTATE, PAN, DOLLY };

        /** @return a copy of all motion modes */
        public static int[] values() {
            // A clone is returned so callers cannot change MODES.
            return MODES.clone();
        }

        /**
         * Protected constructor; the class is used only for its constants.
         */
        protected MotionMode() {
        }
    }
    
 }
