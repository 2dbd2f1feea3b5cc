/*
 * Keeps the current render mode alongside a list of mode listeners; assigning mode directly calls
 * no listener in this class.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;

/**
 * Holds the current render mode and the listeners registered for mode changes.
 */
public final class RenderModeManager implements Disposable {
  public final ArrayList<ModeListener> listeners;
  public RenderMode mode;

  public RenderModeManager(RenderMode initialMode) {
    mode = initialMode;
    listeners = new ArrayList<>();
  }

  public final void addListener(ModeListener modeListener) {
    // Ignores null and any listener already in the list (compared with equals), so each listener
    // appears once.
    if ((modeListener != null) && (!listeners.contains(modeListener))) {
      listeners.add(modeListener);
    }
  }

  @Override
  public final void dispose() {
    // Only the listener list is cleared; mode keeps its last value.
    listeners.clear();
  }

  /**
   * Rendering modes of the application.
   */
  public enum RenderMode {
    RENDER_MODE_VIEWER(false, false), RENDER_MODE_AR(false, false),
    RENDER_MODE_FREEZE(false, true), RENDER_MODE_WHITE_PAGE_VIEWER(false, true),
    RENDER_MODE_EDITOR(true, false), RENDER_MODE_LINE_EDITOR(true, false),
    RENDER_MODE_WHITE_PAGE_EDITOR(true, false), RENDER_MODE_Y_UP_EDITION(false, true);

    private final boolean hasBackgroundCapture;
    private final boolean is2DEditor;

    /**
     * The first argument sets is2DEditor and the second sets hasBackgroundCapture, so
     * RENDER_MODE_FREEZE is not a 2D editor but has background capture.
     */
    RenderMode(boolean drawing, boolean bgCapture) {
      is2DEditor = drawing;
      hasBackgroundCapture = bgCapture;
    }

    public final boolean is2DEditor() {
      return is2DEditor;
    }

    public final boolean hasBackgroundCapture() {
      return hasBackgroundCapture;
    }
  }
}
