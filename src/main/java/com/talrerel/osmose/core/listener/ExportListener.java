/*
 * Declares the calls a configurator screen must handle to open and close its panels, switch
 * fullscreen, drawing and capture-tool modes, clear the selection, refresh parts of its view, and
 * report whether it has unsaved changes or is busy.
 */
package com.talrerel.osmose.core.listener;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector.PoiEntry;

import java.io.File;

/**
 * Screen side of the configurator toolbox: the panels it opens and closes, and the parts of the
 * screen it asks to refresh.
 */
public interface ExportListener {

  /**
   * category is a raw Optional, so its element type is not checked at compile time.
   */
  void showCatalog(Optional<Configuration> configuration, Optional category);

  void hideCatalog();

  void showCatalogReplace(Configuration configuration);

  void hideCatalogReplace();

  void showCategoryChooser(ConfigurationViewCategoryChooser chooser);

  /**
   * The chooser is opened with showCategoryChooser but closed with hideShadeCategoryChooser; the
   * interface has no hideCategoryChooser.
   */
  void hideShadeCategoryChooser();

  /**
   * entry is the point-of-interest entry from PoiSelector that goes with the shown configuration.
   */
  void showConfiguration(Configuration configuration, PoiEntry entry);

  void hideConfiguration();

  void showDatasheet(Configuration configuration);

  void hideDatasheet();

  void showPoi(PointOfInformation pointOfInformation);

  void hidePoi();

  void showProjectEdition();

  void hideProjectEdition();

  /**
   * mode selects what the recap offers, as listed in ExportMode.
   */
  void showRecap(ExportMode mode);

  void hideRecap();

  /**
   * The screenshot arrives as a File; clearScreenshot is the matching call that removes it.
   */
  void showScreenshot(File file);

  void clearScreenshot();

  void showScreenshotTools();

  void hideScreenshotTools();

  void showSettings();

  void hideSettings();

  void showThemes();

  void hideThemes();

  void enterFullscreen();

  void exitFullscreen();

  void clearSelection();

  void refreshBookmarks();

  void refreshConfiguration();

  void refreshOverlay();

  void refreshParts();

  void refreshPoiLabels();

  void setDrawingMode(boolean drawing);

  void setCaptureToolsVisible(boolean visible);

  /**
   * Implementations answer these two queries for the toolbox, unlike the void show, hide and
   * refresh commands above.
   */
  boolean hasUnsavedChanges();

  boolean isBusy();

  /** What the recap offers once shown. */
  enum ExportMode {
    NONE,
    CART,
    DIRECT_SEND
  }
}
