package com.talrerel.osmose.visualization.gdxengine.input2;

/**
 * Lifecycle callbacks for a screen drawn on top of the 3D scene.
 */
public interface OverlayScreen {

  void create();

  void pause();

  void resume();

  void render();

  /**
   * @param width Width.
   * @param height Height.
   */
  void resize(int width, int height);
 /**
  * Called each frame to advance the overlay, apart from render.
  */
 public void update();

  void hide();

}
