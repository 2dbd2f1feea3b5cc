package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.PredefinedProject;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

/**
 * Callbacks for furniture selection, adding, removal and toggling, plus capture and predefined
 * project picks.
 */
public interface FurnitureEventListener {

  /** Called when the selection of a furniture changed. */
  void onFurnitureSelectionChanged(Furniture furniture, boolean isSelected);

  /** Called when a furniture is added. */
  void onFurnitureAdded(Furniture furniture);

  /** Called when a furniture is removed. */
  void onFurnitureRemoved(Furniture furniture);

  /** Called when a furniture is toggled. */
  void onFurnitureToggled(Furniture furniture, boolean isSelected);

  /** Called when a capture item is clicked. */
  void onCaptureSelected(ServerCapture capture);

  /** Called when a predefined project is selected. */
  void onPredefinedProjectSelected(PredefinedProject predefinedProject);
}
