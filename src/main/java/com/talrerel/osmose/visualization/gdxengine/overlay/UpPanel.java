/*
 * A table holding one toggle button that starts or stops rising through ToolCallbacks, placed near
 * a screen point and clamped to a bounds rectangle. Its setX, setY and setPosition overrides
 * mirror every move into position, which MoveButtonPanel reads to place itself beside it. While
 * rising, checked-state changes outside the syncing window are cancelled, and scene2d reverts
 * them; touchUp then sets the state to match rising.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Disposable;

public final class UpPanel extends Table implements Disposable {

  /**
   * Static and shared; the constructor overwrites it with SceneListener.iconSize before layout.
   */
  private static int buttonSize = 60;

  private Skin skin;
  private final ToolCallbacks callbacks;
  public int anchorX;
  public int anchorY;

  private Button upButton;
  private final Rectangle bounds;
  final Vector2 position;
  public boolean rising;
  /**
   * True only while touchUp applies rising to the button, letting that change through the change
   * listener.
   */
  private boolean syncing;

  public UpPanel(Skin skin, ToolCallbacks callbacks, Rectangle bounds) {
    this.skin = skin;
    this.callbacks = callbacks;
    this.bounds = bounds;
    Button button = new Button(this.skin, "buttonUpSel");
    button.setName("up");
    button.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (!syncing && rising) {
          event.cancel();
        }
      }
    });
    button.addListener(new InputListener() {
      @Override
      public boolean touchDown(
          InputEvent event, float x, float y, int pointer, int button) {
        // Pointer 0 toggles: an unchecked button starts rising, a checked one stops it; other
        // pointers are declined.
        if (pointer == 0) {
          if (!upButton.isChecked()) {
            callbacks.startRising();
            rising = true;
            upButton.setChecked(true);
          } else {
            callbacks.stopRising();
            rising = false;
            upButton.setChecked(false);
          }
          return true;
        }
        return false;
      }

      @Override
      public void touchUp(
          InputEvent event, float x, float y, int pointer, int button) {
        if (pointer == 0) {
          syncing = true;
          upButton.setChecked(rising);
          syncing = false;
        } else {
          event.cancel();
        }
      }
    });
    upButton = button;
    buttonSize =
        com.talrerel.osmose.visualization.gdxengine.app.SceneListener.iconSize;
    // Must be assigned before layoutButtons, whose setX and setY calls write into it.
    position = new Vector2(0, 0);
    layoutButtons();
    setVisible(false);
  }

  /**
   * Adds cells without reset(), so calling it again appends more rows.
   */
  public void layoutButtons() {
    setFillParent(true);
    left().top();
    defaults().size(buttonSize, buttonSize);

    add();

    row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
        .width(buttonSize);
    add(upButton);

    row().pad(2.0f, 0.0f, 2.0f, 0.0f).space(5.0f).height(buttonSize)
        .width(buttonSize);

    setOriginX(0f);
    setOriginY(0f);

    setX(0f);
    setY(0f);
  }

  public void showAt(int x, int y) {
    anchorX = x;
    anchorY = y;
    setTouchable(Touchable.enabled);
    if (!isVisible()) {
      setVisible(true);
    }

    float width = bounds.getWidth();
    float height = bounds.getHeight();
    float panelWidth = getMinWidth() + buttonSize;
    float panelHeight = getMinHeight() + buttonSize;

    // Flips y from top-origin to bottom-origin and lifts it by panelHeight. E.g. bounds 720 tall,
    // y 100, panelHeight 200 gives 420. With bounds.y 0 and buttonSize 60 that exceeds -120, so y
    // becomes -120.
    Vector2 targetPosition = new Vector2(x, (height - y) - panelHeight);

    if (targetPosition.x < bounds.getX() + buttonSize / 2) {
      targetPosition.x = bounds.getX() + buttonSize / 2;
    } else if (targetPosition.x > width - panelWidth / 2) {
      targetPosition.x = width - panelWidth;
    }

    if (targetPosition.y > (-bounds.getY() - buttonSize * 2)) {
      targetPosition.y = (-buttonSize * 2) - bounds.getY();
    } else if (targetPosition.y < panelHeight - height - buttonSize / 2) {
      targetPosition.y = panelHeight - height - buttonSize / 2;
    }

    setX(targetPosition.x);
    setY(targetPosition.y);

    this.addAction(Actions.fadeIn(0.3f));
  }

  /**
   * Both branches disable touch; true starts a 0.3 s fade-out but leaves it visible, false hides
   * it at once.
   */
  public void setShown(boolean visible) {
    setTouchable(Touchable.disabled);
    if (visible) {
      addAction(Actions.fadeOut(0.3f));
    } else {
      setVisible(false);
    }
  }

  /**
   * Each setter override keeps position equal to the actor's coordinates.
   */
  @Override
  public void setPosition(float x, float y) {
    super.setPosition(x, y);
    position.set(x, y);
  }

  @Override
  public void setX(float x) {
    super.setX(x);
    position.x = x;
  }

  @Override
  public void setY(float y) {
    super.setY(y);
    position.y = y;
  }

  public static void prepareStatics() {}

  public static void releaseStatics() {}

  @Override
  public void dispose() {
    // Only clears references; the listeners and layout must not run afterwards.
    skin = null;
    upButton = null;
  }
}
