/*
 * Declares the toolbox contract. Callers push in the point of information, busy state, mode,
 * category chooser, part, shade category, selected ids, visibility and screenshot file. They can
 * query the mode, the point of information, whether the toolbox is open and whether it closes on
 * change, and can hide or dismiss it.
 */
package com.talrerel.osmose.core.chooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.state.ProcessingState;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;

import java.io.File;
import java.util.List;

public interface Toolbox {
  void refresh();

  void setPointOfInformation(Optional<PointOfInformation> pointOfInformation);

  void setBusyState(ProcessingState.BusyState busyState);

  void setEvent(ToolboxMode eventToolbox);

  void setCategoryChooser(ConfigurationViewCategoryChooser parentFurniture);

  void setPart(ConfigurationViewPart rootPart);

  void setShadeCategory(ShadeCategory shadeCategory);

  void setSelectedIds(List<Long> longs);

  void setVisible(boolean visible);

  boolean isInModes(ToolboxMode... categoryChooser);

  void hideToolbox();

  void setScreenshotFile(Optional<File> screenshotFile);

  ToolboxMode getMode();

  boolean isCloseOnChange();

  Optional<PointOfInformation> getPointOfInformation();

  boolean isOpen();

  void dismiss();

  /**
   * Each mode fixes two flags in its constant. For example, DATASHEET sets both, CATALOG sets only
   * isFullscreen, CONFIGURATION sets only closeOnFurnitureChange, and NO_TOOLBOX sets neither.
   */
  enum ToolboxMode {
    NO_TOOLBOX(false, false),
    CATALOG(false, true),
    CATALOG_REPLACE(false, true),
    CONFIGURATION(true, false),
    DATASHEET(true, true),
    POII(true, false),
    PROJECT_EDITION(false, true),
    RECAP_CART(true, true),
    RECAP_DIRECT_SEND(true, true),
    RECAP_ONLY(true, true),
    SETTINGS(true, false),
    SCREENSHOTATOR_TOOLS(false, false),
    SHADE_CATEGORY_CHOOSER(true, true),
    THEMES(true, false),
    ;

    /**
     * These fields are public and not final, so a change made anywhere applies to every user of
     * that constant.
     */
    public boolean closeOnFurnitureChange;
    public boolean isFullscreen;

    ToolboxMode(boolean closeOnFurnitureChange, boolean isFullscreen) {
      this.closeOnFurnitureChange = closeOnFurnitureChange;
      this.isFullscreen = isFullscreen;
    }
  }
}
