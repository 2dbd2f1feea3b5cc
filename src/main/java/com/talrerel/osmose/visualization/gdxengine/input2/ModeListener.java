/*
 * Callback contract for render mode changes: a plain change, a change carrying a tracking
 * Callback, and a reset notification.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.tracking.Callback;

/**
 * Component notified of rendering mode changes.
 */
public interface ModeListener {

  void onModeChanged(RenderModeManager.RenderMode oldMode, RenderModeManager.RenderMode newMode);

  void onModeChangedWithOptions(RenderModeManager.RenderMode oldMode,
          RenderModeManager.RenderMode newMode,
          Callback callback);

  void onReset();
}
