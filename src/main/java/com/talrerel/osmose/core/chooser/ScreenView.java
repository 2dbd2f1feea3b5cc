/*
 * Declares what a 3D screen view must offer. It takes navigation state, a project, accessory
 * selections, a current object and state, and answers whether it supports a given 3D mode. It
 * hands out its collaborators: screenshot model and file provider, capture corrector, part chooser
 * service, toolbox and renderer. It is driven through show, hide, reset and close, and it also
 * listens for shutdown, actions and finish.
 */
package com.talrerel.osmose.core.chooser;

import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.FinishListener;
import com.talrerel.osmose.core.listener.ShutdownListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.lifecycle.ManagedComponent;
import com.talrerel.osmose.core.capture.correction.CaptureCorrector;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;

import java.io.Serializable;
import java.util.HashMap;

public interface ScreenView extends ManagedComponent, ShutdownListener, ActionListener, FinishListener {
  void setNavigation(ProjectState navigationFromRenderer);

  void setProject(Project originalProject);

  void selectAccessory(
      Accessory currentShadeSelection,
      boolean hardSelection,
      boolean hasChanged
  );

  void setState(Object object);

  boolean supportsMode(Mode3d mode3D);

  void setCurrentObject(Object currentObject);

  ScreenshotModel getScreenshotModel();

  CaptureCorrector getSubview();

  PartChooserService getMenuState();

  ScreenshotFileProvider getScreenshotFileProvider();

  Toolbox getToolbox();

  Visibility getVisibility();

  boolean isLoading();

  SceneController getRenderer();

  /**
   * Keys are enum constants of any type and values must be Serializable.
   */
  HashMap<Enum, Serializable> getStateMap();

  void reset();

  void show();

  void hide();

  void close();

  boolean isActive();

  /**
   * Three states: hidden, or shown and either enabled or disabled.
   */
  enum Visibility {
    HIDDEN,
    ENABLED,
    DISABLED
  }

  /**
   * Plain constants with no fields, so they can serve as Enum keys, for example in the state map.
   */
  enum UiFlag {
    DIALOG_CLOSE_ON_RESTART,
    DIALOG_OPENED,
    EXPOSURE_TEMP_FILE,
    EXPOSURE_RESET_CAPTURE,
    EXPOSURE_CAPTURE,
    HAS_OPENING_ACTION,
    ERASER_TEMP_FILE,
    ERASER_RESET_CAPTURE,
    ERASER_CAPTURE,
    OPENING_MODE,
    SCREENSHOT_FILE,
    STATE_TO_LOAD,
    UI_MULTISELECTION_ENABLED,
    UI_POI,
    UI_POIC_ENABLED,
    UI_POII_ENABLED,
    UI_TOOLBOX
  }
}
