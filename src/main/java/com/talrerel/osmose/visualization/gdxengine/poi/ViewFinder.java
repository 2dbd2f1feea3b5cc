/*
 * Pick marker whose child depends on its mode. BOX loads an alarm clock model, scaled to a third
 * and turned -90 degrees about Y. SPRITE loads a square model with the same turn. PANEL uses a
 * ViewFinderPointer built from the camera and the option's name. As an input processor, PANEL mode
 * turns a short first-pointer tap into one call to the listener with the group's translation, but
 * only while the group is active and a listener is set. Every handler returns false, so input
 * always continues to other processors.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.helpers.TouchController;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.AlarmClock;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.SquareModel;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.ViewFinderPointer;

public final class ViewFinder extends SceneGroup implements InputProcessor {

  private final PerspectiveCamera camera;
  private final Vector2 touchStart = new Vector2();
  /**
   * Holds one of the Mode constants; any other value leaves the group with no child.
   */
  private int mode;
  /**
   * Cleared after a pick and on deactivate, so a caller must set it again to get another pick.
   */
  public PickListener listener;

  public ViewFinder(final Options options, final PerspectiveCamera camera) {
    super();
    this.setNameFromPath("viewFinder");
    this.camera = camera;
    this.visible = false;

    // An unset mode falls back to the box representation
    if (options.mode == 0) {
      // The fallback is written back into the caller's Options, which therefore reads BOX
      // afterwards.
      options.mode = Mode.BOX;
    }
    this.mode = options.mode;
    // Mode values outside BOX, SPRITE and PANEL match no case and add nothing.
    switch (this.mode) {
      case Mode.BOX:
        final AlarmClock clock = new AlarmClock();
        clock.setScene(this);
        clock.loadModel();
        this.addChild(clock);
        this.setScale(new Vector3(0.33f, 0.33f, 0.33f));
        this.rotateAxis(Vector3.Y, -90f, false);
        break;
      case Mode.SPRITE:
        final SquareModel sprite = new SquareModel();
        sprite.setScene(this);
        sprite.loadModel();
        this.addChild(sprite);
        this.rotateAxis(Vector3.Y, -90f, false);
        break;
      case Mode.PANEL:
        final ViewFinderPointer panel = new ViewFinderPointer(camera, options.name);
        panel.setScene(this);
        this.addChild(panel);
        break;
    }
  }

  @Override
  public final void deactivate() {
    super.deactivate();
    // Clearing the listener makes later touches do nothing until a new one is set.
    this.listener = null;
  }

  @Override
  public final boolean touchDown(
      final int screenX, final int screenY, final int pointer, final int button) {
    if (!this.active) return false;
    if (pointer == 0 && this.listener != null) {
      if (this.mode == Mode.PANEL) {
        // Only the start point is recorded here; touchUp compares the release point against it.
        this.touchStart.set(screenX, screenY);
      }
    }
    return false;
  }

  @Override
  public final boolean touchUp(
      final int screenX, final int screenY, final int pointer, final int button) {
    if (!this.active) return false;
    if (pointer == 0 && this.listener != null) {
      if (this.mode == Mode.PANEL) {
        // A tap counts only if both axes stay within tapSlop of the touch-down point. For example,
        // with a slop of 10, a touch down at (100,100) and up at (104,130) fails on y.
        if (TouchController.isWithin(screenX, (int) this.touchStart.x, TouchController.tapSlop)
            && TouchController.isWithin(screenY, (int) this.touchStart.y, TouchController.tapSlop)) {
          // The listener gets a copy, so changing the vector does not move the group. The listener
          // is then cleared, so one setting yields at most one pick.
          this.listener.onPick(this.getTranslation().cpy());
          this.listener = null;
        }
      }
    }
    return false;
  }

  @Override
  public final boolean keyDown(final int keycode) {
    return false;
  }

  @Override
  public final boolean keyUp(final int keycode) {
    return false;
  }

  @Override
  public final boolean keyTyped(final char character) {
    return false;
  }

  @Override
  public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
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
    // A cancelled touch goes through the same tap check, so it can still report a pick.
    return touchUp(screenX, screenY, pointer, button);
  }

  /**
   * The no-argument constructor leaves mode at 0, which the ViewFinder constructor replaces with
   * BOX.
   */
  public static final class Options {

    public String name;
    public int mode;

    public Options(final int mode) {
      super();
      this.mode = mode;
    }

    public Options() {
      super();
    }
  }

  /**
   * The value 0 is not a mode; the ViewFinder constructor treats it as unset.
   */
  public static final class Mode {

    public static final int BOX = 1;
    public static final int SPRITE = 2;
    public static final int PANEL = 3;

    protected Mode() {
      super();
    }
  }

  /**
   * Called with a copy of the group's translation when a tap completes in PANEL mode.
   */
  public interface PickListener {

    void onPick(Vector3 translation);
  }
}
