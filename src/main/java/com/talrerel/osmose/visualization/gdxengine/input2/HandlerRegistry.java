package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;

/**
 * Holds the registered input handlers
 */
public
final
class HandlerRegistry implements Disposable {
  /**
   * Registered handlers for input events/casts
   */
  public final Array<InputHandler> handlers = new Array<>();

  /**
   * Only drops the references; the handlers themselves are not disposed here and must be disposed
   * by their owner.
   */
  @Override public final void dispose() {
    handlers.clear();
  }

  /**
   * Handler for a pick event, can be enabled or disabled
   */
  public static
  abstract
  class InputHandler implements Disposable {
    /**
     * Determine if is eligible
     */
    public boolean enabled = true;

    /**
     * Sets whether the handler is enabled.
     *
     * @param enabled Enabled.
     */
    public void setEnabled(final boolean enabled) {
      // Only stores the flag; handle does not read it, so callers must check it themselves.
      this.enabled = enabled;

    }

    /**
     * Handle an input event.
     *
     * @param index Object Index from render and raycast.
     * @return true if handled the event.
     */
    public abstract boolean handle(ObjectRegistry.ObjectIndex index);
  }
}
