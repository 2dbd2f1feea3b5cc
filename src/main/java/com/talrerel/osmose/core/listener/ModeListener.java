package com.talrerel.osmose.core.listener;

public interface ModeListener {

  /** Toggles on/off drawing mode */
  public void setDrawingMode(boolean isDrawingMode);

  /** Toggles on/off edit mode */
  public void setEditMode(boolean isEditMode);
}
