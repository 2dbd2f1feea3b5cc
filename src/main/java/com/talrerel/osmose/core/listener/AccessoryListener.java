/*
 * Callback contract for clearing a selection or selecting from a SceneController task, adding an
 * Accessory, and showing or hiding.
 */
package com.talrerel.osmose.core.listener;

import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.model.objects.server.Accessory;

public interface AccessoryListener {
  public void clearSelection();

  public void onSelection(SceneController.ElementTask elementTask);

  public void addAccessory(Accessory newAccessory);

  public void onShow();

  public void onHide();
}
