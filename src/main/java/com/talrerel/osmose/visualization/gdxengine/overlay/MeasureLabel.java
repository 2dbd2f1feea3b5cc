/*
 * A hidden black label that, when showAt is called, jumps to a point, fades in while rising 20
 * units over 0.5 s, then fades out over 0.3 s.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public final class MeasureLabel extends Label {

  public MeasureLabel(Skin skin) {
    super("default", skin);
    setFillParent(false);
    setVisible(false);
    setColor(Color.BLACK);
  }

  public void showAt(int x, int y) {
    // Drops any running animation so repeated calls restart cleanly from the new point.
    this.clearActions();

    if (!isVisible()) {
      setVisible(true);
    }

    setPosition(x, y);

    Vector2 position = new Vector2(x, y + 20);

    this.addAction(Actions.sequence(
        Actions.parallel(
            Actions.fadeIn(0.3f),
            Actions.moveTo(position.x, position.y, 0.5f)),
        Actions.fadeOut(0.3f)));
  }
}
