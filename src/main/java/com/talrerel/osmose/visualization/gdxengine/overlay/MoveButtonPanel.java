/*
 * A deprecated scene2d table of directional buttons, placed beside the UpPanel. Every placement
 * goes through setLayout. It clears the table, sizes it from buttonSize and 5-unit gaps, and
 * positions it from the UpPanel's tracked position. It then clamps it to the screen, re-adds the
 * buttons for the current Mode and animates it into place. setToolMode and setAnchor are the entry
 * points. Each button shows the shared MeasureLabel with a 5 mm text and calls the matching
 * ToolCallbacks method.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input.GdxInputController;

@Deprecated
public final class MoveButtonPanel extends Table implements Disposable {

  /**
   * Static, so every instance shares one value; the constructor overwrites it with
   * SceneListener.iconSize before the first layout.
   */
  private static int buttonSize = 60;

  /**
   * A GdxInputController.ToolMode value, 0 until setToolMode runs.
   */
  private int toolMode;

  /**
   * Layout modes as int constants; values() returns a copy so callers cannot change the shared
   * array.
   */
  public static final class Mode {
    public static final int FULL = 1;
    public static final int UPWARD = 2;
    public static final int DOWNWARD = 3;

    private static final int[] VALUES = {FULL, UPWARD, DOWNWARD};

    public static int[] values() {
      return VALUES.clone();
    }

    protected Mode() {}
  }

  private int layout;

  /**
   * Set by setLayout for screen clamping; with buttonSize 60, FULL is 190 square and narrow
   * layouts 60 by 125.
   */
  private int panelWidth;
  private int panelHeight;

  private Skin skin;
  private AssetManager assets;
  private final ToolCallbacks callbacks;
  public int anchorX;
  public int anchorY;

  private Button forwardButton;
  private Button backwardButton;
  private Button leftButton;
  private Button rightButton;

  private MeasureLabel measureLabel;

  /**
   * Public flags read by setLayout: each adds one button-plus-gap downward step in narrow layouts,
   * depending on toolMode.
   */
  public boolean upEnabled;
  public boolean downEnabled;

  /**
   * Chosen by setLayout's horizontal clamp; decides whether the table aligns left or right and
   * where the measure label appears.
   */
  private boolean alignLeft = true;
  private UpPanel upPanel;

  public MoveButtonPanel(
      AssetManager assets,
      Skin skin,
      ToolCallbacks callbacks,
      UpPanel upPanel,
      MeasureLabel label) {
    this.assets = assets;
    this.skin = skin;
    this.callbacks = callbacks;
    this.upPanel = upPanel;
    layout = Mode.FULL;
    this.measureLabel = label;
    setFillParent(true);
    buttonSize =
        com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconSize;
    // setLayout reads upPanel.position and fetches textures, so both must be ready before
    // construction.
    setLayout(layout);
    setVisible(false);
  }

  /**
   * up=true gives one column of forward, an empty cell and backward; up=false gives an empty cell,
   * then left, gap, right.
   */
  private void buildButtons(boolean up) {
    defaults().size(buttonSize, buttonSize);

    row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
        .width(buttonSize);

    if (up) {
      forwardButton = createForwardButton();
      add(forwardButton);
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      add();
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      backwardButton = createBackwardButton();
      add(backwardButton);
    } else {
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      add();
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      leftButton = createLeftButton();
      add(leftButton);
      add();
      rightButton = createRightButton();
      add(rightButton);
    }
  }

  private void setLayout(int newLayout) {
    this.reset();
    this.layout = newLayout;

    if (this.layout == MoveButtonPanel.Mode.FULL) {
      panelHeight = panelWidth = 3 * buttonSize + 2 * 5;
    } else {
      panelWidth = buttonSize;
      panelHeight = 2 * buttonSize + 5;
    }

    // Counts extra stacked buttons that push narrow layouts down: place counts both up and down,
    // move only up, idle and other modes none.
    int additionalPanels = 0;

    switch (toolMode) {
    case GdxInputController.ToolMode.place:
      additionalPanels += (upEnabled ? 1 : 0) + (downEnabled ? 1 : 0);
      break;

    case GdxInputController.ToolMode.move:
      additionalPanels += upEnabled ? 1 : 0;
      break;

    case GdxInputController.ToolMode.idle:
      break;
    }

    // Negative to move the panel down; two extra panels with buttonSize 60 give -130.
    float shiftY = -(float) (additionalPanels * (buttonSize + 5));
    int size = buttonSize;

    float stageWidth = Gdx.graphics.getWidth();
    float stageHeight = Gdx.graphics.getHeight();

    // The same Vector2 that UpPanel updates in its setX, setY and setPosition overrides, so it
    // holds the up panel's last placement.
    Vector2 position = this.upPanel.position;

    Vector2 targetPosition;

    // FULL targets one button plus gap right of the up panel, narrow layouts two steps right and
    // shifted down. Up panel at (100, -200), size 60, shiftY -65: FULL (165, -200), narrow (230,
    // -265).
    if (this.layout == Mode.FULL) {
      targetPosition = new Vector2(position.x + size + 5, position.y);
    } else {
      targetPosition =
          new Vector2(position.x + (size + 5) * 2, position.y + shiftY);
    }

    // Keep the panel inside the screen
    if (targetPosition.x < size / 2) {
      alignLeft = true;
      targetPosition.x = size / 2;
    } else {
      final float panelWidth =
          this.layout == Mode.FULL ? this.panelWidth : this.panelWidth + size;

      if (targetPosition.x > stageWidth - panelWidth) {
        alignLeft = false;

        // Flips to the up panel's left: its x minus this table's current width and a gap, plus
        // panelWidth in narrow layouts.
        float anchor =
            position.x - getWidth()
                - (this.layout == Mode.FULL ? 5 : (5 + this.panelWidth));

        targetPosition.x = anchor;
      } else {
        alignLeft = true;
      }
    }

    // Keeps y between panelHeight - stageHeight - size/2 and -size/2; with a 720-pixel-tall
    // screen, FULL and size 60, that range is -560 to -30.
    if (targetPosition.y > -size / 2) {
      targetPosition.y = -size / 2;
    } else if (targetPosition.y < this.panelHeight - stageHeight - size / 2) {
      targetPosition.y = this.panelHeight - stageHeight - size / 2;
    }

    // The table snaps to the up panel's x now; the final moveTo slides it to targetPosition.x over
    // 0.3 s.
    if (alignLeft) {
      left().top();
      setX(this.upPanel.getX());
    } else {
      right().top();
      setX(this.upPanel.getX() - getWidth() + this.upPanel.getMinWidth());
    }
    setY(targetPosition.y);

    // FULL builds a 3x3 cross: forward top-centre, left and right around an empty centre, backward
    // bottom-centre.
    switch (layout) {
    case Mode.FULL:
      defaults().size(buttonSize, buttonSize);

      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      add();
      forwardButton = createForwardButton();
      add(forwardButton);
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);

      // Left and right are reused once created; forward and backward are recreated so their icons
      // follow toolMode.
      leftButton = leftButton == null ? createLeftButton() : leftButton;
      add(leftButton);
      add();
      rightButton = rightButton == null ? createRightButton() : rightButton;
      add(rightButton);
      row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
          .width(buttonSize);
      add();
      backwardButton = createBackwardButton();
      add(backwardButton);
      break;

    case Mode.UPWARD:
      buildButtons(true);
      break;

    case Mode.DOWNWARD:
      buildButtons(false);
      break;
    }

    this.addAction(Actions.parallel(
        Actions.fadeIn(0.3f),
        Actions.moveTo(
            targetPosition.x, targetPosition.y, 0.3f)));
  }

  /**
   * In place mode forward shows the counter-clockwise icon, otherwise the forward arrow;
   * AssetManager.get throws if the texture is not loaded.
   */
  private Button createForwardButton() {
    Texture buttonTex = assets.get(
        toolMode == GdxInputController.ToolMode.place
            ? ToolbarScreen.ICON_PRECISE_COUNTER_CLOCKWISE
            : ToolbarScreen.ICON_PRECISE_FORWARD);
    TextureRegion buttonReg = new TextureRegion(buttonTex);
    Image buttonImg = new Image(buttonReg);

    Button button =
        new Button(buttonImg, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(new InputListener() {
      @Override
      public boolean touchDown(
          InputEvent event, float x, float y, int pointer, int button) {
        // Only pointer 0 shows the label and fires the callback; other pointers just mark the
        // button checked and return false.
        if (pointer == 0) {
          measureLabel.setText("+5 mm");
          // FULL puts the label one button right of the panel's left edge (right-aligned, of an
          // edge derived from width differences); narrow layouts use the edge itself; y is 5 above
          // the middle. E.g. left-aligned FULL, x 100, size 60: label x 160.
          measureLabel.showAt(
              (int) (MoveButtonPanel.this.layout == Mode.FULL
                  ? ((alignLeft
                      ? getX()
                      : getX() + buttonSize + getWidth()
                          - upPanel.getMinWidth() - getMinWidth())
                      + buttonSize)
                  : (alignLeft
                      ? getX()
                      : getX() + getWidth() - upPanel.getMinWidth())),
              (int) (getY() + getHeight() / 2f + 5));
          // button is touchDown's int parameter, which shadows the local Button, so the callback
          // gets the mouse-button index.
          callbacks.moveForward(button);
          return true;
        } else {
          forwardButton.setChecked(true);
          return false;
        }
      }

      // Runs only for pointer 0, the only touch this listener accepts; it also clears a checked
      // state left by other pointers.
      @Override
      public void touchUp(
          InputEvent event, float x, float y, int pointer, int button) {
        forwardButton.setChecked(false);
      }
    });

    return button;
  }

  /**
   * Mirror of the forward button: the clockwise icon in place mode, '-5 mm' and moveBackward.
   */
  private Button createBackwardButton() {
    Texture buttonTex = assets.get(
        toolMode == GdxInputController.ToolMode.place
            ? ToolbarScreen.ICON_PRECISE_CLOCKWISE
            : ToolbarScreen.ICON_PRECISE_BACKWARD);
    TextureRegion buttonReg = new TextureRegion(buttonTex);
    Image buttonImg = new Image(buttonReg);

    Button button =
        new Button(buttonImg, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(new InputListener() {
      @Override
      public boolean touchDown(
          InputEvent event, float x, float y, int pointer, int button) {
        if (pointer == 0) {
          measureLabel.setText("-5 mm");
          measureLabel.showAt(
              (int) (MoveButtonPanel.this.layout == Mode.FULL
                  ? ((alignLeft
                      ? getX()
                      : getX() + buttonSize + getWidth()
                          - upPanel.getMinWidth() - getMinWidth())
                      + buttonSize)
                  : (alignLeft
                      ? getX()
                      : getX() + getWidth() - upPanel.getMinWidth())),
              (int) (getY() + getHeight() / 2f + 5));
          callbacks.moveBackward(button);
          return true;
        } else {
          backwardButton.setChecked(true);
          return false;
        }
      }

      @Override
      public void touchUp(
          InputEvent event, float x, float y, int pointer, int button) {
        backwardButton.setChecked(false);
      }
    });

    return button;
  }

  /**
   * Same rules as forward, with '-5 mm' and moveLeft; the icon never depends on toolMode.
   */
  private Button createLeftButton() {
    Texture buttonTex = assets.get(ToolbarScreen.ICON_PRECISE_LEFT);
    TextureRegion buttonReg = new TextureRegion(buttonTex);
    Image buttonImg = new Image(buttonReg);

    Button button =
        new Button(buttonImg, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(new InputListener() {
      @Override
      public boolean touchDown(
          InputEvent event, float x, float y, int pointer, int button) {
        if (pointer == 0) {
          measureLabel.setText("-5 mm");
          measureLabel.showAt(
              (int) (MoveButtonPanel.this.layout == Mode.FULL
                  ? ((alignLeft
                      ? getX()
                      : getX() + buttonSize + getWidth()
                          - upPanel.getMinWidth() - getMinWidth())
                      + buttonSize)
                  : (alignLeft
                      ? getX()
                      : getX() + getWidth() - upPanel.getMinWidth())),
              (int) (getY() + getHeight() / 2f + 5));
          callbacks.moveLeft(button);
          return true;
        } else {
          leftButton.setChecked(true);
          return false;
        }
      }

      @Override
      public void touchUp(
          InputEvent event, float x, float y, int pointer, int button) {
        leftButton.setChecked(false);
      }
    });
    return button;
  }

  private Button createRightButton() {
    Texture buttonTex = assets.get(ToolbarScreen.ICON_PRECISE_RIGHT);
    TextureRegion buttonReg = new TextureRegion(buttonTex);
    Image buttonImg = new Image(buttonReg);

    Button button =
        new Button(buttonImg, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(new InputListener() {
      @Override
      public boolean touchDown(
          InputEvent event, float x, float y, int pointer, int button) {
        if (pointer == 0) {
          measureLabel.setText("+5 mm");
          measureLabel.showAt(
              (int) (MoveButtonPanel.this.layout == Mode.FULL
                  ? ((alignLeft
                      ? getX()
                      : getX() + buttonSize + getWidth()
                          - upPanel.getMinWidth() - getMinWidth())
                      + buttonSize)
                  : (alignLeft
                      ? getX()
                      : getX() + getWidth() - upPanel.getMinWidth())),
              (int) (getY() + getHeight() / 2f + 5));
          callbacks.moveRight(button);
          return true;
        } else {
          rightButton.setChecked(true);
          return false;
        }
      }

      @Override
      public void touchUp(
          InputEvent event, float x, float y, int pointer, int button) {
        rightButton.setChecked(false);
      }
    });
    return button;
  }

  /**
   * Enables touch, shows the panel and rebuilds it with the current layout, repositioning against
   * the up panel.
   */
  public void setAnchor(int x, int y) {
    anchorX = x;
    anchorY = y;
    setTouchable(Touchable.enabled);
    if (!isVisible()) {
      setVisible(true);
    }
    setLayout(layout);
  }

  /**
   * Both branches disable touch; true starts a 0.3 s fade-out but leaves the actor visible, false
   * hides it at once.
   */
  public void setShown(boolean visible) {
    setTouchable(Touchable.disabled);
    if (visible) {
      addAction(Actions.fadeOut(0.3f));
    } else {
      setVisible(false);
    }
  }

  public void setToolMode(int toolMode) {
    // Stored before the layout call so the shift and icon choice use the new mode.
    this.toolMode = toolMode;
    this.reset();

    // idle maps to FULL, move and place to UPWARD, rotate to DOWNWARD; any other value leaves the
    // table emptied by reset().
    switch (toolMode) {
    case GdxInputController.ToolMode.idle:
      setLayout(MoveButtonPanel.Mode.FULL);
      break;

    case GdxInputController.ToolMode.move:
      setLayout(MoveButtonPanel.Mode.UPWARD);
      break;

    case GdxInputController.ToolMode.place:
      setLayout(MoveButtonPanel.Mode.UPWARD);
      break;

    case GdxInputController.ToolMode.rotate:
      setLayout(MoveButtonPanel.Mode.DOWNWARD);
      break;
    }
  }

  public static void initStatics() {}

  @Override
  public void dispose() {
    // Only clears references; setLayout and the button listeners must not run afterwards.
    upPanel = null;
    skin = null;
    assets = null;
    forwardButton = null;
    backwardButton = null;
    leftButton = null;
    rightButton = null;
    measureLabel = null;
  }
}
