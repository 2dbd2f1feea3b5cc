package com.talrerel.osmose.core.listener;

import com.talrerel.osmose.core.common.mapping.ElementTasks;
import com.talrerel.osmose.core.model.objects.server.Accessory;

public interface AccessoryListener {
  public void clearSelection();

  /**
   * The task that was selected is passed in.
   */
  public void onSelection(ElementTasks.ElementTask elementTask);

  /**
   * The accessory to add is passed in.
   */
  public void addAccessory(Accessory newAccessory);

  public void onShow();

  public void onHide();
}
