/*
 * Callbacks to enable or disable an implementer and to reset it.
 */
package com.talrerel.osmose.core.listener;

public interface VisibilityListener {
  public void setEnabled(boolean b);

  public void reset();
}
