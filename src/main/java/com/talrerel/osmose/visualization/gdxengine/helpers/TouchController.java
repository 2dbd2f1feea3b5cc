/*
 * Turns first-pointer left-button touches into picks. touchDown records the origin and arms a tap,
 * touchDragged cancels it once movement leaves tapSlop, and touchUp picks if the touch is still
 * armed and within slop; in idle edit mode the pick happens on touchDown instead. In buttonless
 * mode a LongPressTask scheduled for half a second picks at the press point if exactly one finger
 * remains, and sets longPressed so pick marks furniture as selected. pick tests visible 2D objects
 * first, falls back to a 3D pick ray, updates the viewer's selection, then offers the hit index to
 * registered handlers.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry.ObjectIndex;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.input2.HandlerRegistry;
import com.talrerel.osmose.visualization.gdxengine.input2.HandlerRegistry.InputHandler;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController.DisplayMode;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController.PoiMode;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectedModels;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

import static com.talrerel.osmose.visualization.gdxengine.helpers.DisplayDensity.*;

public final class TouchController implements InputProcessor, Disposable {

  public SelectedModels scene;

  /**
   * Pixel tolerance for a tap on each axis; it is static, so every constructor call overwrites the
   * value that all instances share.
   */
  public static int tapSlop = 5;
  private final LongPressTask longPressTask;
  private final Camera camera;
  private final Vector2 touchOrigin = new Vector2();
  private final HandlerRegistry listeners;
  /**
   * Faux si le touch courant a déjà déclenché un pick.
   */
  private boolean tapArmed = true;
  /**
   * True from a first-pointer touchDown until a drag leaves tapSlop; touchUp picks only while it
   * holds.
   */
  private boolean touching;
  /**
   * Set by LongPressTask just before it calls pick, and reset by pick so that only that one pick
   * is treated as a long press.
   */
  private boolean longPressed;
  private RenderModeManager renderConfig;
  private VisualizationEngine viewer;

  public TouchController(final Camera camera, final RenderModeManager renderConfig, final VisualizationEngine viewer) {
    this.renderConfig = renderConfig;
    this.viewer = viewer;
    // For example, XHDPI gives a 20-pixel slop; a density not listed here leaves the previous
    // static value in place.
    switch (SceneListener.displayDensity) {
      case LDPI:
        tapSlop = 5;
        break;
      case MDPI:
        tapSlop = 10;
        break;
      case HDPI:
      case DESKTOP:
        tapSlop = 15;
        break;
      case XHDPI:
        tapSlop = 20;
        break;
      case XXHDPI:
        tapSlop = 30;
        break;
      case XXXHDPI:
        tapSlop = 30;
        break;
    }
    listeners = new HandlerRegistry();
    this.camera = camera;
    longPressTask = new LongPressTask();
  }

  public static boolean isWithin(final int a, final int b, final int tolerance) {
    // The bound is inclusive: isWithin(105, 100, 5) is true, and isWithin(106, 100, 5) is false.
    return Math.abs(a - b) <= tolerance;
  }

  private boolean isButtonlessMode() {
    return viewer.interactionState.displayMode.isEnterConfigWithoutButton();
  }

  private boolean isAddPoiMenu() {
    return viewer.interactionState.displayMode == DisplayMode.ADD_POI_AND_ACCESSORY_MENU;
  }

  private boolean isIdleEditMode() {
    // No models are selected and the mode is not the viewer mode; here picks fire on press, and
    // touchUp skips picking.
    return scene.models.size == 0 && !(renderConfig.mode == RenderMode.RENDER_MODE_VIEWER);
  }

  public final void addListener(final InputHandler handler) {
    listeners.handlers.add(handler);
  }

  @Override
  public final boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
    if (pointer == 0 && button == Input.Buttons.LEFT) {
      tapArmed = true;
      touchOrigin.set(screenX, screenY);
      touching = true;
      if (isButtonlessMode()) {
        longPressTask.pressX = screenX;
        longPressTask.pressY = screenY;
        // While the task is already scheduled only its coordinates are refreshed, because run
        // reads pressX and pressY when it fires.
        if (!longPressTask.isScheduled()) {
          Timer.schedule(longPressTask, 1f / 2f); // 0.5s.
        }
      }
      if (isIdleEditMode()) {
        pick(screenX, screenY);
        // Disarms the tap so this touch cannot pick a second time when it is released.
        tapArmed = false;
      }
    }

    // Invalidate the LongPressTask as soon as any other pointer is down.
    if (pointer == 1) {
      // A second finger means a gesture, not a long press.
      longPressTask.cancel();
    }
    // touchDown never consumes the event, so later processors still receive it.
    return false;
  }

  @Override
  public final boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    if (isButtonlessMode()) {
      // Releasing before the half second passes cancels the long press, so a short tap never fires
      // it.
      longPressTask.cancel();
    }
    // Licit click: not lost after a drag, never disabled and at the same position.
    final boolean isLeftClick = tapArmed
        && touching
        && pointer == 0
        && button == Input.Buttons.LEFT
        && isWithin(screenX, (int) touchOrigin.x, tapSlop)
        && isWithin(screenY, (int) touchOrigin.y, tapSlop);
    // In idle edit mode the pick already ran on touchDown.
    if (isLeftClick && !isIdleEditMode()) {
      pick(screenX, screenY);
      return true;
    }
    return false;
  }

  public final void pick(final int x, final int y) {
    /**
     * Le dispatch en 2 étages: on tente d'abord de picker sur les couches en 2D.
     * <p>
     * S'il n'y a rien de couché, on envoie alors un rayon à la scène 3D.
     */
    NodeGroup hit;

    // Input y grows downward from the top; subtracting it from the height gives the bottom-origin
    // y passed to containsScreenPoint.
    final Vector2 screenPoint = new Vector2(x, Gdx.graphics.getHeight() - y);
    ObjectIndex index = new ObjectIndex();
    for (final SceneObject object : ObjectRegistry.getInstance().objects) {
      if (object.visible && object.containsScreenPoint(screenPoint)) {
        if (object instanceof NodeGroup) {
          // 2D hits are keyed at distance 0f, so they rank ahead of any 3D hit.
          index.singlesByDistance.put(0f, (NodeGroup) object);
          continue;
        }
        if (object instanceof SceneGroup) {
          index.groupsByDistance.put(0f, (SceneGroup) object);
        }
      }
    }

    // Rien en 2D : lancer un rayon dans la scène 3D et trier les résultats par distance.
    if (index.groupsByDistance.isEmpty() && index.singlesByDistance.isEmpty()) {
      final ObjectRegistry registry = ObjectRegistry.getInstance();
      final Ray pickRay = camera.getPickRay(x, y);
      // A fresh index replaces the empty 2D one before the ray results are added.
      index = new ObjectIndex();
      for (final SceneObject object : registry.objects) {
        // Point-of-interest representations are left out of the 3D ray test.
        if (object.visible && !(object instanceof PointOfInterestRepresentation)) {
          final float distance = object.pickDistance(pickRay);
          // Only non-negative distances are recorded as hits.
          if (distance >= 0f) {
            if (object instanceof NodeGroup) {
              index.singlesByDistance.put(distance, (NodeGroup) object);
              continue;
            }
            if (object instanceof SceneGroup) {
              index.groupsByDistance.put(distance, (SceneGroup) object);
            }
          }
        }
      }
    }

    if (isButtonlessMode()) {
      hit = index.getNearest();
      // True only when the call came from LongPressTask.
      if (longPressed) {
        // The LongPressTask picked: a long press on a furniture marks it as selected.
        if (hit != null && SceneNode.getRoot((SceneNode) hit) instanceof FurnitureNode) {
          viewer.scene.helper.setEnabled(true);
          ((FurnitureNode) SceneNode.getRoot((SceneNode) hit)).selected = true;
          viewer.pending = true;
        }
        // Cleared whether or not furniture was hit, so the next pick is handled as an ordinary
        // tap.
        longPressed = false;
      }
      else if (hit == null) {
        // Clicking the void clears the selection.
        viewer.scene.stackManager.clearAll();
        viewer.handleSelectionChange(-1, -1, false, false);
      }
    }
    else {
      hit = index.getNearest();

      final FurnitureNode furn = hit != null && SceneNode.getRoot((SceneNode) hit) instanceof FurnitureNode
          ? (FurnitureNode) SceneNode.getRoot((SceneNode) hit) : null;
      // A furniture is selected by its id only if it is not already selected, the add-POI menu is
      // open, and the viewer is not in viewer mode.
      if (hit != null && furn != null && !furn.selected && isAddPoiMenu() && !viewer.viewerMode) {
        viewer.handleSelectionChange(furn.getFurnitureId(), -1, true, false);
      }
      else if (hit == null && isAddPoiMenu()
          // Clicking the void clears the selection, except in POI focus mode.
          || hit == null && !isAddPoiMenu()
          && !(viewer.interactionState.currentMode == PoiMode.POI_FOCUS)) {
        // This runs when nothing was hit: always while the add-POI menu is open, and otherwise
        // only outside POI_FOCUS mode.
        viewer.scene.stackManager.clearAll();
        viewer.handleSelectionChange(-1, -1, false, false);
      }
    }

    // Handlers run in registration order after the selection update, even when the index is empty;
    // disabled ones are skipped, and the first that returns true stops the rest.
    for (final InputHandler h : listeners.handlers) {
      if (h.enabled && h.handle(index)) {
        break;
      }
    }
  }

  @Override
  public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    // Track whether a drag is occurring - if so, the touch is cancelled and not seen as a click.
    if (touching
        && pointer == 0
        && (isWithin(screenX, (int) touchOrigin.x, tapSlop) == false
        || isWithin(screenY, (int) touchOrigin.y, tapSlop) == false)) {
      // Moving past tapSlop on either axis ends the tap for good; in buttonless mode it also
      // cancels the pending long press.
      touching = false;
      if (isButtonlessMode()) {
        longPressTask.cancel();
        longPressed = false;
      }
    }

    // Drags are never consumed, so other processors still see them.
    return false;
  }

  @Override
  public final void dispose() {
    if (listeners != null) listeners.dispose();
  }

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
    // A cancelled touch is handled like a release, so it can still pick if it stayed armed and
    // within slop.
    return touchUp(screenX, screenY, pointer, button);
  }

  /**
   * Clic long : pick à la position d'appui si un seul doigt est toujours posé.
   */
  public final class LongPressTask extends Timer.Task {

    /**
     * Overwritten by each touchDown in buttonless mode, so the task picks at the latest press
     * point.
     */
    int pressX, pressY;

    @Override
    public final void run() {
      // Requires pointer 0 to be down and pointer 1 to be up when the timer fires.
      if (Gdx.input.isTouched(0) && Gdx.input.isTouched(1) == false) {
        longPressed = true;
        pick(pressX, pressY);
        // Disarms the tap so that lifting the finger after a long press does not pick again.
        tapArmed = false;
      }
    }
  }
}
