/*
 * Builds and runs the 2D overlay used for precise editing. create() loads every icon texture
 * synchronously and builds the skin and a stage on the orthographic camera. It puts the stage
 * first in the input multiplexer and adds the measure label, up panel and move panel. It then
 * hands both panels to the GdxInputController, which is also their ToolCallbacks, and to the
 * optional NullInputHandler. update advances the stage's actions and render draws it; both use
 * stage unchecked, so create must run first.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFocus;
import com.talrerel.osmose.visualization.gdxengine.input.GdxInputController;
import com.talrerel.osmose.visualization.gdxengine.input.NullInputHandler;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.input2.ToolbarOverlay;
import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;
import com.talrerel.osmose.visualization.gdxengine.render.poi.PoiMarker;

/**
 * Overlay screen for precise movement / rotation
 */
public final class ToolbarScreen
    extends
      com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer
    implements
      com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen {

  /**
   * Icon paths under SceneListener.iconPath; create() preloads them and MoveButtonPanel fetches
   * the PRECISE ones from the same AssetManager.
   */
  public static final String ICON_MOVE =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "move.png";
  public static final String ICON_UP =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "up.png";
  public static final String ICON_ROTATE =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "rotate.png";
  public static final String ICON_PRECISE_FORWARD =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_forward.png";
  public static final String ICON_PRECISE_LEFT =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_left.png";
  public static final String ICON_PRECISE_RIGHT =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_right.png";
  public static final String ICON_PRECISE_BACKWARD =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_backward.png";
  public static final String ICON_PRECISE_CLOCKWISE =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_clockwise.png";
  public static final String ICON_PRECISE_COUNTER_CLOCKWISE =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "precise_counter_clockwise.png";
  public static final String ICON_MOVE_SELECTED =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "move_selected.png";
  public static final String ICON_UP_SELECTED =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "up_selected.png";
  public static final String ICON_ROTATE_SELECTED =
      com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconPath
          + "rotate_selected.png";

  /**
   * The libgdx stage
   */
  public Stage stage;

  /**
   * The panel with the up button
   */
  public UpPanel upPanel;

  /**
   * The panel (old) for precise movement and rotation
   */
  private MoveButtonPanel toolbar;

  /**
   * The measurement label
   */
  public MeasureLabel measureLabel;

  /**
   * The action toolbar
   */
  public ActionToolbar precisePanel;

  /**
   * The skin
   */
  public Skin skin;

  /**
   * The input multiplexer
   */
  private final InputMultiplexer inputMux;
  /**
   * Acts as ToolCallbacks for both panels and receives them as handleOverlay and
   * panelOverlayState.
   */
  private final GdxInputController toolState;
  /**
   * Supplies orthoCamera for the stage's viewport.
   */
  public final CameraHolder config;
  /**
   * Passed to UpPanel, which clamps its placement to this rectangle.
   */
  public final Rectangle bounds;
  /**
   * May be null; when set, create() also gives it both panels.
   */
  private final NullInputHandler panelRefs;
  public CameraFocus listener;

  public ToolbarScreen(
      InputMultiplexer multiplexer,
      GdxInputController tools,
      CameraHolder camera,
      Rectangle bounds,
      NullInputHandler panelRefs,
      CameraFocus listener) {
    inputMux = multiplexer;
    toolState = tools;
    config = camera;
    this.bounds = bounds;
    this.panelRefs = panelRefs;
    this.listener = listener;
  }

  @Override
  public void create() {
    // Textures are only queued here; finishLoading() below blocks until all are loaded.
    mainAssets.load(ToolbarScreen.ICON_MOVE, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_UP, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_ROTATE, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_PRECISE_FORWARD, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_PRECISE_BACKWARD, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_PRECISE_LEFT, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_PRECISE_RIGHT, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_PRECISE_CLOCKWISE, Texture.class);
    mainAssets
        .load(ToolbarScreen.ICON_PRECISE_COUNTER_CLOCKWISE, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_MOVE_SELECTED, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_UP_SELECTED, Texture.class);
    mainAssets.load(ToolbarScreen.ICON_ROTATE_SELECTED, Texture.class);

    mainAssets.load(ActionToolbar.REPLACE_ICON, Texture.class);
    mainAssets.load(ActionToolbar.REPLACE_SELECTED_ICON, Texture.class);
    mainAssets.load(ActionToolbar.COLOR_ICON, Texture.class);
    mainAssets.load(ActionToolbar.COLOR_SELECTED_ICON, Texture.class);
    mainAssets.load(ActionToolbar.DELETE_ICON, Texture.class);
    mainAssets.load(ActionToolbar.DELETE_SELECTED_ICON, Texture.class);
    mainAssets.load(ActionToolbar.ROTATE_ICON, Texture.class);
    mainAssets.load(ActionToolbar.ROTATE_SELECTED_ICON, Texture.class);

    mainAssets.load(PointOfInterestRepresentation.primaryIconPath, Texture.class);
    mainAssets
        .load(PointOfInterestRepresentation.secondaryIconPath, Texture.class);

    mainAssets.load(PoiMarker.CONFIG_ICON_PATH, Texture.class);
    mainAssets.load(PoiMarker.COLOR_ICON_PATH, Texture.class);
    mainAssets.load(PoiMarker.SELECTED_ICON_PATH, Texture.class);

    mainAssets.load(DimensionLabels.horsToutTexturePath, Texture.class);
    mainAssets.load(DimensionLabels.normalTexturePath, Texture.class);

    // Must finish before the panels are built: MoveButtonPanel's constructor lays out its buttons
    // and fetches their textures with get().
    mainAssets.finishLoading();

    // The skin must supply the 'default' label style and the 'toolbarbutton' and 'buttonUpSel'
    // button styles the panels look up.
    skin = ToolbarOverlay.createSkin();

    // ScreenViewport uses one world unit per pixel, on the CameraHolder's orthographic camera.
    stage = new Stage(new ScreenViewport(config.orthoCamera));
    // Index 0 puts the stage ahead of existing processors, so touches the UI handles stop there.
    inputMux.addProcessor(0, stage);

    // upPanel must exist first, since the move panel's constructor reads upPanel.position.
    upPanel = new UpPanel(skin, toolState, bounds);
    measureLabel = new MeasureLabel(skin);
    toolbar =
        new MoveButtonPanel(mainAssets, skin, toolState, upPanel, measureLabel);

    // Stage draws actors in insertion order, so the move panel is on top and the label at the
    // bottom.
    stage.addActor(measureLabel);
    stage.addActor(upPanel);
    stage.addActor(toolbar);

    upPanel.setTransform(true);
    toolbar.setTransform(true);

    // setShown(true) disables touch and starts a fade-out; the move panel gets the same only when
    // usePanel is set.
    toolState.handleOverlay = upPanel;
    toolState.handleOverlay.setShown(true);
    toolState.panelOverlayState = toolbar;

    if (toolState.usePanel) {
      toolState.panelOverlayState.setShown(true);
    }

    if (panelRefs != null) {
      panelRefs.selectionOverlay = upPanel;
      panelRefs.panelOverlay = toolbar;
    }
  }

  /**
   * Updates the viewport with the camera centred and calls static hooks of the panels that exist.
   * If a selection is held and not paused, it re-applies dragTo at the pointer position.
   */
  @Override
  public void resize(int w, int h) {
    if (stage != null) {
      stage.getViewport().update(w, h, true);
    }

    if (upPanel != null) {
      UpPanel.releaseStatics();
    }

    if (toolbar != null) {
      MoveButtonPanel.initStatics();
    }

    if (precisePanel != null) {
      ActionToolbar.resetHook();
    }

    if (toolState.hasSelection && !toolState.paused) {
      toolState.dragTo(Gdx.input.getX(), Gdx.input.getY());
    }
  }

  /**
   * Draws only; actions advance in update, so render without update shows a frozen overlay.
   */
  @Override
  public void render() {
    stage.draw();
  }

  /**
   * stage.act also runs the panels' fade and move actions, so their animations advance only
   * through update.
   */
  @Override
  public void update() {
    // Caps the frame delta at 1/30 s
    stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30.0f));
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public void hide() {}
}
