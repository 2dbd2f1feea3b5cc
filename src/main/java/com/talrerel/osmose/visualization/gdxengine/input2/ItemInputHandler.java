/*
 * Cycles the state of the nearest renderable item hit by a pick, and otherwise leaves the event to
 * later handlers.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.ui.BaseRenderable;

/**
 * Lets users cycle through states of choice
 */
public final class ItemInputHandler extends HandlerRegistry.InputHandler {
  @Override public final boolean handle(final ObjectRegistry.ObjectIndex index) {
    /**
     * The first BaseRenderable hit handles the input
     */
    for (
        final SceneNode
            g :
        index.groupsByDistance.values()) {
      // Scanning stops at the first node that is a BaseRenderable; nearer nodes of other kinds are
      // skipped, so they never block the item behind them.
      if (
          g instanceof
              BaseRenderable) {
        ((BaseRenderable)
             g).cycleState();
        return true;
      }
    }
    // Returns false when the index holds no renderable, including when it is empty.
    return false;
  }

  @Override public final void dispose() {
    // Nothing
  }
}
