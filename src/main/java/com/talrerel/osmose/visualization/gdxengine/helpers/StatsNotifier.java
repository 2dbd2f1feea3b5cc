/*
 * Overlays on-screen statistics: 3D frame rate, AR frame rate, and the names of the tracker's
 * search and orientation states. setRenderer is the per-frame hook that rewrites the text lines
 * and, once a second, turns arFrameCount into arFps. arFrameCount is public; this class only reads
 * and resets it, so the AR rate stays 0 unless it is raised from outside. As an InputProcessor,
 * the overlay shows two red bands at the top and bottom of the screen while a touch is held.
 */
package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.tracking.Tracker.OrientationState;
import com.talrerel.osmose.tracking.Tracker.SearchState;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;
import com.talrerel.osmose.visualization.gdxengine.render.poi.RectModelRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;
import com.talrerel.reactive.Observer;

/**
 * Notification overlay.
 */
public final class StatsNotifier extends SceneGroup implements InputProcessor {

  /**
   * Red at 70% opacity, shared by both border bands.
   */
  private static final Color borderColor = new Color(1f, 0f, 0f, 0.7f);
  /**
   * Text Panel to interact with.
   */
  private TextOverlay textPanel;
  /**
   * Borders.
   */
  private RectModelRenderer frameBorder;

  private long lastSampleTime;
  public long arFrameCount;
  private long arFps;
  private String furnitureName;
  private String projectName;
  private String sceneName;

  /**
   * Constructor.
   */
  public StatsNotifier(Tracker tracker) {
    super();
    setNameFromPath("StatsNotifier");

    if (tracker != null) {
      tracker.getSearchState().subscribe(new Observer<SearchState>() {
        @Override
        public void onNext(SearchState i) {
          projectName = i.name();
        }
      });

      tracker.getOrientationState().subscribe(new Observer<OrientationState>() {
        @Override
        public void onNext(OrientationState i) {
          sceneName = i.name();
        }
      });
    }

    visible = false;

    // add text
    textPanel = new TextOverlay();
    textPanel.setScene(this);
    addChild(textPanel);

    int height = Gdx.graphics.getHeight();
    int width = Gdx.graphics.getWidth();

    // line ids: 0 3D fps, 1 AR fps, 2 furniture, 4 project, 5 scene
    textPanel.addLine(0, 10, 80, "");
    // The left column is 10 pixels from the left edge. The right column starts 400 pixels from the
    // right edge.
    textPanel.addLine(1, 10, 55, "");
    textPanel.addLine(2, 10, height - 60, "");
    textPanel.addLine(4, width - 400, height - 30, "");
    textPanel.addLine(5, width - 400, height - 60, "");

    textPanel.setTextColor(ArSceneRenderer.OVERLAY_COLOR_1);
    // All font and color settings are made before refresh() is called.
    textPanel.fontParameter.size = 100;
    textPanel.fontParameter.borderWidth = 0f;
    textPanel.fontParameter.borderStraight = false;
    textPanel.fontParameter.shadowOffsetX = 0;
    textPanel.fontParameter.shadowOffsetY = 0;
    textPanel.refresh();

    // border
    frameBorder = new RectModelRenderer();
    // Coordinates are centred on the origin and use integer division. On a 1920x1080 screen the
    // top band spans x -960..960 and y 540..510, and the bottom band spans y -510..-540, both at z
    // = -1.
    Vector3 start =
        new Vector3(-Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2,
            -1);
    Vector3 end =
        new Vector3(Gdx.graphics.getWidth() / 2,
            Gdx.graphics.getHeight() / 2 - 30, -1);
    // cpy() gives each rectangle its own vectors, so start and end can be reused for the second
    // band.
    frameBorder.addRect(start.cpy(), end.cpy(), borderColor);
    start.set(-Gdx.graphics.getWidth() / 2, -Gdx.graphics.getHeight() / 2 + 30,
        -1);
    end.set(Gdx.graphics.getWidth() / 2, -Gdx.graphics.getHeight() / 2, -1);
    frameBorder.addRect(start.cpy(), end.cpy(), borderColor);
    frameBorder.setScene(this);
    addChild(frameBorder);
    // build() runs after both rectangles are added and the scene is set.
    frameBorder.build();
    frameBorder.visible = false;

    // The first one-second AR sampling window starts at construction.
    lastSampleTime = TimeUtils.millis();
  }

  /**
   * Updates the displayed stats.
   */
  @Override
  public void setRenderer(CameraHolder camera) {
    if (textPanel != null) {
      textPanel.setLineText(0, "3D FPS : " + Gdx.graphics
          .getFramesPerSecond());
      textPanel.setLineText(1, "AR FPS : " + arFps);
      // The furniture line is only overwritten with a non-empty name, so an empty name leaves the
      // previous text showing.
      if (furnitureName != null && !furnitureName.isEmpty()) {
        textPanel.setLineText(3, furnitureName);
      }

      if (projectName != null) {
        textPanel.setLineText(4, projectName);

      }
      if (sceneName != null) {
        textPanel.setLineText(5, sceneName);
      }
    }


    // Once at least a second has passed, arFps takes every frame counted since the last sample,
    // without scaling to the elapsed time. For example, 36 frames over 1.2 s show as 36.
    if ((TimeUtils.millis() - lastSampleTime) / 1000f >= 1.0f) {
      // The next window starts from the current time, not from the end of the previous window.
      lastSampleTime = TimeUtils.millis();

      arFps = arFrameCount;
      arFrameCount = 0;
    }
  }


  /**
   * Key, drag, move and scroll events are not handled and return false.
   */
  @Override
  public boolean keyDown(int keycode) {
    return false;
  }

  @Override
  public boolean keyUp(int keycode) {
    return false;
  }

  @Override
  public boolean keyTyped(char character) {
    return false;
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    // Returning true marks the touch as handled, so the border shows only while a finger or button
    // is down.
    frameBorder.visible = true;
    return true;
  }

  @Override
  public boolean touchUp(int screenX, int screenY, int pointer, int button) {
    frameBorder.visible = false;
    return true;
  }

  @Override
  public boolean touchDragged(int screenX, int screenY, int pointer) {
    return false;
  }

  @Override
  public boolean mouseMoved(int screenX, int screenY) {
    return false;
  }

  @Override
  public boolean scrolled(final float amountX, final float amountY) {
    return false;
  }

  @Override
  public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
    // A cancelled touch is treated as a release, so the border is hidden again.
    return touchUp(screenX, screenY, pointer, button);
  }
}
