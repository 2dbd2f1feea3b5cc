/*
 * Draws an overlay and captures screenshots while its state is not DEACTIVATED. setState pauses
 * the scene's furniture, hides POIs and pauses tracking, and on DEACTIVATED undoes all three and
 * restores the saved camera view. render draws the TextPanel, then, if screenshotPending is set,
 * reads the back buffer into a Pixmap, publishes it and deactivates itself. State changes are
 * published only from render, by comparing with previousState. `scene` must be assigned before
 * setState, because setState reads scene.scene.items without a null check.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator.CameraLimits;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraVectors;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextPanel;
import com.talrerel.reactive.PublishSubject;

/**
 * Screenshot renderer.
 */
public final class ScreenshotRenderer implements OverlayScreen {
  public VisualizationEngine scene;

  /**
   * Screenshot state.
   */
  public enum ScreenshotState {
    DEACTIVATED, SCREENSHOT, PROJECT_SCREENSHOT
  }

  /**
   * Graphics.
   */
  public SpriteBatch batch = new SpriteBatch();
  public ShapeRenderer shapeRenderer = new ShapeRenderer();

  /**
   * drawable pieces.
   */
  public TextPanel drawables;
  public ImageOverlay imageOverlay;

  /**
   * Results.
   */
  public PublishSubject<Pixmap> screenshots;
  private final CameraInputHandler context;
  public boolean screenshotPending;
  public final PublishSubject<ScreenshotState> stateChanges;
  private ScreenshotState previousState;

  private CameraVectors pendingHandle;

  /**
   * State.
   */
  public ScreenshotState state;

  public ScreenshotRenderer(CameraInputHandler context) {
    super();
    this.context = context;
    this.screenshots = new PublishSubject<>();
    this.stateChanges = new PublishSubject<>();
    state = ScreenshotState.DEACTIVATED;
    previousState = ScreenshotState.DEACTIVATED;
  }

  /**
   * Set screenshot state; add a drawable content and save camera parameters.
   * @param newState the new state
   * @param content to draw
   * @param limits camera limits to capture
   */
  public final void setState(ScreenshotState newState, LabelContent content,
                             CameraLimits limits) {
    // pendingHandle is the view saved by an earlier activation that had limits. It is null if no
    // activation has supplied limits, and it is passed to restoreState as it stands.
    if (newState == ScreenshotState.DEACTIVATED) {
      if (context.tweenController != null) {
        context.tweenController.restoreState(pendingHandle);
      }
      // reset the visibility of every node
      if (scene.interactionState != null) {
        for (FurnitureNode n : scene.scene.items) {
          PoiController.refreshItemVisibility(n, true);
        }
      }
      // resume the furniture
      for (FurnitureNode furniture : scene.scene.items) {
        if (furniture.visible) {
          furniture.setMode(SceneObject.ObjectState.ACTIVE);
        }
      }
      // reenable selection
      if (scene.trackingEngine != null && scene.trackingEngine.running &&
          (scene.interactionState == null || (!scene.interactionState.isPoiFocused() &&
          !scene.interactionState.isPoiExpanded()))) {
        scene.trackingEngine.resume();
      }
    } else {
      // remove poi from scene
      if (scene.interactionState != null) {
        for (FurnitureNode n : scene.scene.items) {
          PoiController.refreshItemVisibility(n, false);
        }
      }
      // pause the furniture
      for (FurnitureNode furniture : scene.scene.items) {
        if (furniture.visible) {
          furniture.setMode(SceneObject.ObjectState.PAUSED);
        }
      }
      // disable selection
      if (scene.trackingEngine != null && scene.trackingEngine.running) {
        scene.trackingEngine.pause(true);
      }
    }

    // The state is assigned only after the scene side effects above have run.
    state = newState;

    // A null content keeps whatever the panel already holds. The panel is created lazily once and
    // then reused for later activations.
    if (content != null && newState != ScreenshotState.DEACTIVATED) {
      if (drawables == null) {
        drawables = new TextPanel();
      }
      drawables.setContent(content);
    }

    // Without limits, pendingHandle keeps the earlier value, and that value is what deactivation
    // restores.
    if (limits != null && newState != ScreenshotState.DEACTIVATED) {
      pendingHandle = context.tweenController != null ? context
          .tweenController.computeView(limits) : null;
    }

    // The image is shown only while the overlay is active, so it appears in captured screenshots.
    if (imageOverlay != null) {
      imageOverlay.view.visible = (newState != ScreenshotState.DEACTIVATED);
    }
  }

  /**
   * The lifecycle hooks below do nothing; all the work is done in setState and render.
   */
  @Override
  public final void create() {
  }

  @Override
  public final void resize(int width, int height) {
  }

  @Override
  public final void update() {
  }

  @Override
  public final void pause() {
  }

  @Override
  public final void resume() {
  }

  /**
   * Render the content if active.
   * Publish a pixmap if a screenshot is pending.
   */
  @Override
  public final void render() {
    if (state != ScreenshotState.DEACTIVATED) {
      if (drawables != null) {
        // Filled shapes are drawn first and sprites second, so text and images land on top of the
        // shapes.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        drawables.drawShapes(shapeRenderer);
        shapeRenderer.end();
        batch.begin();
        drawables.drawSprites(batch);
        batch.end();
      }

      // render a screenshot if one is pending
      if (screenshotPending) {
        // The capture runs after the drawables are drawn in this frame, so the overlay is part of
        // the image. It covers the whole back buffer from the origin.
        screenshots.publish(Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight()));
        // The flag is cleared before deactivating, so each request yields exactly one Pixmap.
        screenshotPending = false;
        // deactivate rendering immediately after
        setState(ScreenshotState.DEACTIVATED, null, null);
      }
    }

    // publish state changes
    if (previousState != state) {
      stateChanges.publish(state);
      previousState = state;
    }
  }

  @Override
  public final void hide() {
  }
}
