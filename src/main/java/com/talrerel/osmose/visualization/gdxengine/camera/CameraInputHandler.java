/*
 * Routes libGDX input to one of two camera controllers and drives the scripted camera moves on the
 * trackball's animator. Render-mode changes call enable() or disable(); enable() builds the
 * trackball and first-person controllers when missing and makes the trackball active, while
 * disable() drops both. Key, touch and scroll events reach the active controller only while
 * enabled and while its active flag is set; touch and scroll are also blocked while inputs are
 * locked. focusOnPoi, moveToView and focusOnNode build parallel two-second tween timelines on the
 * trackball animator's camera; switchView jumps to a saved state with no animation.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.helpers.AngleTweenPath;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;

/**
 * The camera manipulators manager
 * Holds all available controllers and select one to receive input depending on various events
 */
public final class CameraInputHandler
    implements InputProcessor, ModeListener, OverlayScreen {

  /**
   * Touch pointer lastly pressed pointer position, X and Y fields
   */
  private final Vector2 lastTouch = new Vector2();
  /**
   * The current camera manipulated by this manipulator
   */
  public final PerspectiveCamera camera;
  /**
   * The active controller
   */
  public CameraController activeController;
  /**
   * Gates all forwarding of input, update and reset; enable() sets it in the same call that
   * assigns activeController.
   */
  public boolean enabled;
  protected CameraFocus scene;
  /**
   * The controller used for first person camera manipulation
   */
  public FirstPersonController firstPerson;
  /**
   * The controller used for tween camera manipulation
   */
  public TrackballManipulator tweenController;
  /**
   * Handed to the TrackballManipulator when it is built, so a new value takes effect only once
   * setViewConfig rebuilds the controllers.
   */
  public PoiController viewConfig;
  /**
   * Whether the inputs are locked
   */
  private boolean inputLocked;

  /**
   * Starts disabled with no controllers. setScene must come before enable() or setViewConfig,
   * because each controller's constructor reads the scene's position, target and up.
   */
  public CameraInputHandler(final PerspectiveCamera camera) {
    this.camera = camera;
    activeController = null;
    enabled = false;
    inputLocked = false;
  }

  /**
   * Compute the angle of visibility for given parameters
   *
   * @param distance the distance between the eye and the screen plane
   * @param diameter diameter of the object of interest
   * @param fov      field of view
   * @return the angle in degrees
   */
  public static double computeAngle(
      final float distance, final float diameter, final float fov
  ) {
    // Converts half the fov from degrees to radians and divides the diameter by its tangent; a
    // zero fov uses 3000 instead. Example: diameter 2 and fov 90 give 2 / tan(45°) = 2, then
    // distance 2 gives atan(1) = 45°, and doubling returns 90 degrees.
    final float screenDiameter =
        fov == 0 ? 3000f : (float) (diameter / Math.tan((fov / 2f) * 0.017453292f));
    final double planExtent = Math.atan(distance / screenDiameter);
    return planExtent * 57.2957763671875 * 2;
  }

  /**
   * Allow the manipulators to lock inputs
   *
   * @param inputLocked whether or not the inputs should be locked
   */
  public final void setInputLocked(final boolean inputLocked) {
    this.inputLocked = inputLocked;
    // The trackball holds its own copies of the lock, so they are updated here. They are skipped
    // while the handler is disabled and the controller does not exist.
    if (tweenController != null) {
      tweenController.lockedOrientation = inputLocked;
      tweenController.moveApplied = !inputLocked;
    }
  }

  /**
   * Set the nodes that can be manipulated by the controllers
   *
   * @param scene world description
   */
  public final void setScene(final CameraFocus scene) {
    this.scene = scene;
  }

  public final void resetActiveCamera(final boolean imediate) {
    if (enabled && activeController != null) {
      activeController.reset(imediate);
    }
  }

  @Override
  public final boolean keyDown(final int keycode) {
    // On non-Android platforms S copies the current camera pose into the controller chosen by the
    // active controller's mode. The pose is read first and reapplied after the swap, so the camera
    // does not jump.
    if (
        Input.Keys.S == keycode &&
        Application.ApplicationType.Android != Gdx.app.getType() &&
        enabled) {
      final Vector3 savedState = new Vector3();
      final Vector3 savedDirection = new Vector3();
      final Vector3 savedUp = new Vector3();
      activeController.readState(savedState, savedDirection, savedUp);
      switch (activeController.getMode()) {
        case CameraController.ControllerMode.TWEEN_CONTROLLER:
          activeController = tweenController;
          break;
        case CameraController.ControllerMode.FIRST_PERSON:
          activeController = firstPerson;
          break;
        default:
          break;
      }
      activeController.applyState(savedState, savedDirection, savedUp);
    }
    // Keys are forwarded even while inputs are locked; only touch and scroll check inputLocked.
    if (enabled && activeController.active) {
      activeController.keyDown(keycode);
    }
    return false;
  }

  @Override
  public final boolean keyUp(final int keycode) {
    if (enabled && activeController.active) {
      activeController.keyUp(keycode);
    }
    return false;
  }

  @Override
  public final boolean touchDown(
      final int screenX, final int screenY, final int pointer, final int button
  ) {
    // The press position is stored in lastTouch before the controller sees the event.
    if (enabled && activeController.active && !inputLocked) {
      lastTouch.set(screenX, screenY);
      activeController.touchDown(screenX, screenY, pointer, button);
    }
    return false;
  }

  @Override
  public final boolean touchUp(
      final int screenX, final int screenY, final int pointer, final int button
  ) {
    if (enabled && activeController.active && !inputLocked) {
      activeController.touchUp(screenX, screenY, pointer, button);
    }
    return false;
  }

  @Override
  public final boolean touchDragged(
      final int screenX, final int screenY, final int pointer
  ) {
    if (enabled && activeController.active && !inputLocked) {
      activeController.touchDragged(screenX, screenY, pointer);
    }
    return false;
  }

  @Override
  public final boolean mouseMoved(final int screenX, final int screenY) {
    return false;
  }

  @Override
  public final boolean scrolled(final float amountX, final float amountY) {
    // The vertical scroll is cast to int, which truncates toward zero: 0.5 becomes 0 and -1.7
    // becomes -1.
    final int amount = (int) amountY;
    if (enabled && activeController.active && !inputLocked) {
      activeController.scrolled(amount);
    }
    return false;
  }

  @Override
  public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
    // A cancelled touch is handled like a release, so a controller that began a drag ends it.
    return touchUp(screenX, screenY, pointer, button);
  }

  public final void enable() {
    enabled = true;
    // Controllers are created only when missing, so those built by setViewConfig are kept.
    // Whatever existed before, the trackball becomes the active controller.
    if (tweenController == null) {
      tweenController =
          new TrackballManipulator(
              camera, scene, viewConfig, VisualizationEngine.sensitivity
          );
    }
    if (firstPerson == null) {
      firstPerson = new FirstPersonController(camera, scene);
    }
    activeController = tweenController;
  }

  public final void disable() {
    enabled = false;
    // The controllers are dropped, so the next enable() builds new ones from the current scene and
    // viewConfig.
    firstPerson = null;
    tweenController = null;
    activeController = null;
  }

  @Override
  public final void update() {
    if (enabled && activeController != null) {
      activeController.update();
    }
  }

  @Override
  public final void onModeChangedWithOptions(
      final RenderModeManager.RenderMode oldMode,
      final RenderModeManager.RenderMode mode,
      final Callback onModeChanged
  ) {
    // Editing, AR and freeze modes turn camera control off, and the viewer mode turns it on. Any
    // other mode leaves the current state unchanged.
    switch (mode) {
      case RENDER_MODE_AR:
      case RENDER_MODE_FREEZE:
      case RENDER_MODE_EDITOR:
      case RENDER_MODE_LINE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_EDITOR:
      case RENDER_MODE_WHITE_PAGE_VIEWER:
      case RENDER_MODE_Y_UP_EDITION:
        disable();
        break;
      case RENDER_MODE_VIEWER:
        enable();
        break;
      default:
        break;
    }
  }

  @Override
  public final void onModeChanged(
      final RenderModeManager.RenderMode oldMode,
      final RenderModeManager.RenderMode mode
  ) {
    // Entering viewer mode snaps the active controller back to the scene's pose at once.
    if (mode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
      resetActiveCamera(true);
    }
  }

  @Override
  public final void render() {}

  public final void setViewConfig(final PoiController viewConfig) {
    this.viewConfig = viewConfig;
    // Both controllers are always rebuilt here, which replaces any existing instances even while
    // enabled. activeController keeps pointing at the old instance until enable() runs again.
    firstPerson = new FirstPersonController(camera, scene);
    tweenController =
        new TrackballManipulator(camera, scene, viewConfig, VisualizationEngine.sensitivity);
  }

  public final void focusOnPoi(
      final PointOfInterestRepresentation poi,
      final FurnitureNode node,
      final boolean alternateCamera
  ) {
    final CameraAnimator animator = tweenController.animator;
    // Animates only in two cases: a full point of interest seen in FOLLOW mode, or an anchored
    // config point in the add menu outside OVERVIEW. Otherwise the branches below end any focus,
    // add or remove state.
    if (
        (animator.poi.displayMode == PoiController.DisplayMode.FULL_POI &&
            poi != null &&
            animator.mode == CameraAnimator.CameraMode.FOLLOW) ||
            (animator.poi.displayMode == PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU &&
                poi != null &&
                poi.asConfigPoint() != null &&
                poi.asConfigPoint().isAnchored() &&
                animator.mode != CameraAnimator.CameraMode.OVERVIEW)) {
      animator.stop();
      final OrientedBox boundingBox;
      if (alternateCamera) {
        // With the alternate camera the whole root hierarchy's bounds are framed, which needs node
        // to be a SceneNode.
        boundingBox = SceneNode.getRoot((SceneNode) node).getMinBounds();
      } else {
        boundingBox = node.getMinBounds();
      }
      final Vector3 center = boundingBox.updateSimplex(new Vector3());
      final Vector3 up = new Vector3(animator.scene.up);
      final Vector3 poiRegister = poi.getTranslation();

      final Vector3 direction;
      if (alternateCamera) {
        direction = boundingBox.axisZ.cpy();
      } else {
        direction = poi.getWorldDirection();
      }

      // A direction more than about 37° from vertical (dot with Y above 0.8) gets a half Z push,
      // is rotated by the root's rotation and is normalised, so the orbit angle is not taken from
      // a near-vertical vector.
      if (direction.dot(Vector3.Y) > 0.8f) {
        direction
            .add(Vector3.Z.cpy().scl(0.5f))
            .mul(SceneNode.getRoot(poi).getRotation())
            .nor();
      }

      // The distance scales the bounding-box diagonal by the orbit zoom. Example: a 3×4×0 box
      // gives a diagonal of 5, and a zoom of 1.5 gives 1.5 times the world distance of 5.
      final float maxExtent = boundingBox.getDimensions(new Vector3()).len();
      final float distance =
          animator.scene.toWorldDistance(maxExtent) *
          animator.scene.orbit.zoom;

      Vector3 endPosRegister = poiRegister;
      // For an anchored config point the camera aims at the centre of the linked point's box, but
      // only when that box has volume; otherwise it keeps the point's translation.
      if (poi.asConfigPoint() != null && poi.asConfigPoint().isAnchored()) {
        final OrientedBox freeBound = poi.asConfigPoint().linkedPoint.getBoundingBox();
        if (freeBound.hasVolume()) {
          endPosRegister = freeBound.updateSimplex(new Vector3());
        }
      }
      // The horizontal angle must be read before the height step below, because rotate and
      // setLength change direction in place.
      final float angleY = CameraAccessor.horizontalAngle(direction);
      final float endHeight =
          endPosRegister
              .cpy()
              .add(
                  direction
                      .rotate(
                          Vector3.Y.cpy().crs(direction).nor(),
                          animator.scene.orbit.pitch
                      )
                      .setLength(distance)
              )
              .y;

      float endAngle = angleY;
      // When the target angle is 0 and the camera currently sits past 180°, the target becomes
      // 360, which is the same heading.
      if (angleY == 0f) {
        if (
            CameraAccessor.horizontalAngle(
                animator.camera.getCamera().position.cpy().sub(center)
            ) >
            180) {
          endAngle = 360f;
        }
      }

      CameraAccessor.setAnchor(center);
      // All tweens in the timeline start together and share the two-second duration and the expo
      // ease. The TransitionCallback is attached with closeup set to true.
      Timeline timeline = Timeline.createParallel();
      final Tween positionTween = Tween
          .to(animator.camera, 4, 2f)
          .target(endPosRegister.x, endPosRegister.y, endPosRegister.z);
      positionTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(positionTween);
      final Tween upTween = Tween.to(animator.camera, 5, 2f).target(up.x, up.y, up.z);
      upTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(upTween);
      final Tween angleTween = Tween.to(animator.camera, 6, 2f).target(endAngle).build();
      angleTween.path(new AngleTweenPath());
      angleTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(angleTween);
      final Tween distanceTween = Tween.to(animator.camera, 7, 2f).target(distance);
      distanceTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(distanceTween);
      final Tween heightTween = Tween.to(animator.camera, 2, 2f).target(endHeight);
      heightTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(heightTween);
      // callback trigger flags
      timeline.setCallbackTriggers(9);
      timeline.setCallback(
          new CameraAnimator.TransitionCallback(
              animator.camera,
              animator.scene.scene,
              animator.poi,
              true
          ));
      timeline.start(animator.tweenManager);
    } else if (animator.poi.isPoiFocused() || animator.poi.addMode) {
      animator.poi.stopAdding();
    } else if (animator.poi.isPoiExpanded() || animator.poi.removeMode) {
      animator.poi.stopRemoving();
    }
  }

  /**
   * Animates the camera to one of its preset states
   *
   * @param readPositionState whether the position state is used rather than the look state
   * @param closeup           value handed to the transition callback
   */
  public final void moveToView(final boolean readPositionState, final boolean closeup) {
    final CameraAnimator animator = tweenController.animator;
    // The position state is used only in FOLLOW mode, and the look state in any mode but OVERVIEW.
    // Otherwise the selected group, if there is one, is expanded instead.
    if (
        (readPositionState &&
            animator.mode == CameraAnimator.CameraMode.FOLLOW) ||
            (!readPositionState &&
                animator.mode != CameraAnimator.CameraMode.OVERVIEW)) {
      final Vector3 endLookAt;
      final Vector3 endLookFrom;
      final Vector3 endUp;
      final Vector3 endAnchor;

      if (readPositionState) {
        endAnchor = animator.positionState.target;
        endLookAt = animator.positionState.target;
        endLookFrom = animator.positionState.position;
        endUp = animator.positionState.up;
      } else {
        endAnchor = animator.lookState.target;
        endLookAt = animator.lookState.target;
        endLookFrom = animator.lookState.position;
        endUp = animator.lookState.up;
      }
      // The distance and horizontal angle come from the vector between the stored eye and the
      // stored target.
      final float endDistance = endLookAt.dst(endLookFrom);
      final float endAngle =
          CameraAccessor.horizontalAngle(
              endLookFrom.cpy().sub(endLookAt)
          );

      // A zero target vector means no state has been stored, so nothing is stopped or animated.
      if (!endAnchor.isZero()) {
        animator.stop();
        CameraAccessor.setAnchor(endAnchor);
        Timeline timeline = Timeline.createParallel();
        final Tween positionTween =
            Tween.to(animator.camera, 4, 2f).target(endLookAt.x, endLookAt.y, endLookAt.z);
        positionTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(positionTween);
        final Tween upTween = Tween.to(animator.camera, 5, 2f).target(endUp.x, endUp.y, endUp.z);
        upTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(upTween);
        final Tween distanceTween = Tween.to(animator.camera, 7, 2f).target(endDistance);
        distanceTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(distanceTween);
        final Tween heightTween = Tween.to(animator.camera, 2, 2f).target(endLookFrom.y);
        heightTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(heightTween);
        Tween angleTween = Tween.to(animator.camera, 1, 2f).target(endAngle);
        angleTween.path(new AngleTweenPath());
        angleTween = angleTween.build();
        angleTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(angleTween);
        // callback trigger flags
        timeline.setCallbackTriggers(9);
        timeline.setCallback(
            new CameraAnimator.TransitionCallback(
                animator.camera,
                animator.scene.scene,
                animator.poi,
                closeup
            ));
        timeline.start(animator.tweenManager);
      }
    } else if (animator.poi.selectedGroup != null) {
      animator.poi.setPoiExpanded(animator.poi.selectedGroup, true, true);
    }
  }

  /**
   * Sets the camera directly to one of its preset states
   *
   * @param readPositionState whether the position state is used rather than the look state
   */
  public final void switchView(final boolean readPositionState) {
    final CameraAnimator animator = tweenController.animator;
    // The stored state is applied at once with no tween, and any running animation is not stopped.
    animator.camera.restoreState(
        readPositionState ? animator.positionState : animator.lookState
    );
  }

  public final void focusOnNode(final FurnitureNode node, final boolean alternateCamera) {
    final CameraAnimator animator = tweenController.animator;
    if (animator.mode != CameraAnimator.CameraMode.OVERVIEW) {
      // Every running tween is killed, unlike focusOnPoi, which stops only the animator.
      animator.tweenManager.killAll();
      final OrientedBox boundingBox = node.getMinBounds();
      final Vector3 up = new Vector3(animator.scene.up);
      final Vector3 lookFrom = new Vector3();
      final Vector3 center = boundingBox.updateSimplex(new Vector3());
      final Vector3 buildAxis =
          Vector3.Z.cpy().mul(node.getTransform());
      // The node's transformed Z axis is tilted toward Z when it points nearly up and toward Y
      // otherwise. Normalising then gives a slanted viewing direction.
      if (buildAxis.dot(Vector3.Y) > 0.8f) {
        buildAxis.add(Vector3.Z.cpy().scl(0.5f)).nor();
      } else {
        buildAxis.add(Vector3.Y.cpy().scl(0.5f)).nor();
      }
      final float maxExtent = boundingBox.getDimensions(new Vector3()).len();
      // The distance never drops below the scene's minimum distance, even for very small boxes.
      final float distance = Math.max(
          animator.scene.toWorldDistance(maxExtent) *
          animator.scene.orbit.zoom,
          animator.scene.minDistance
      );
      lookFrom.set(
          buildAxis.cpy().setLength(distance).add(center)
      );
      final float endAngle = CameraAccessor.horizontalAngle(buildAxis);

      final float duration;
      // When the camera is already within 10 units of the computed eye, a zero duration applies
      // the final values almost at once.
      if (animator.camera.getCamera().position.dst(lookFrom) < 10) {
        duration = 0;
      } else {
        duration = 2f;
      }
      CameraAccessor.setAnchor(center);
      Timeline timeline = Timeline.createParallel();
      final Tween positionTween =
          Tween.to(animator.camera, 4, duration).target(center.x, center.y, center.z);
      positionTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(positionTween);
      final Tween upTween = Tween.to(animator.camera, 5, duration).target(up.x, up.y, up.z);
      upTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(upTween);
      final Tween distanceTween = Tween.to(animator.camera, 7, duration).target(distance);
      distanceTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(distanceTween);
      final Tween heightTween = Tween.to(animator.camera, 2, duration).target(lookFrom.y);
      heightTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(heightTween);
      final Tween angleTween = Tween.to(animator.camera, 6, duration).target(endAngle).build();
      angleTween.path(new AngleTweenPath());
      angleTween.ease(TweenEquations.easeInOutExpo);
      timeline = timeline.push(angleTween);
      // callback trigger flags
      timeline.setCallbackTriggers(9);
      timeline.setCallback(
          new CameraAnimator.TransitionCallback(
              animator.camera,
              animator.scene.scene,
              animator.poi,
              alternateCamera
          ));
      timeline.start(animator.tweenManager);
    }
  }

  /**
   * Pauses or resumes the trackball's refocus on the selection after an idle delay.
   */
  public final void setAutoRotate(final boolean autoRotate) {
    if (tweenController != null) {
      // This writes the same flag as setInputLocked, so whichever of the two is called last
      // decides its value.
      tweenController.lockedOrientation = !autoRotate;
    }
  }

  @Override
  public final void resize(final int width, final int height) {/* Nothing to do here*/}

  @Override
  public final void create() {/* Nothing to do here*/}

  @Override
  public final void pause() {/* Nothing to do here*/}

  @Override
  public final void resume() {/* Nothing to do here*/}

  @Override
  public final void onReset() {/* Nothing to do here*/}

  @Override
  public final void hide() {/* Nothing to do here*/}

  @Override
  public final boolean keyTyped(final char character) {
    return false;
  }
}
