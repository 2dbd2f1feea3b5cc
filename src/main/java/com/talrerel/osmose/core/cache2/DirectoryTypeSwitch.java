/*
 * Maps DirectoryType constants, by ordinal, to the case numbers 1 to 5 in a single int table that
 * is filled once, when the class loads.
 */
package com.talrerel.osmose.core.cache2;

import com.talrerel.osmose.core.model.enums.application.DirectoryType;

public final class DirectoryTypeSwitch {
  /**
   * Sized from values(), so every ordinal is a valid index; a constant not assigned below keeps 0,
   * which matches none of the case numbers.
   */
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType = new int[DirectoryType.values().length];

  static {
    $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType[DirectoryType.CACHE.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType[DirectoryType.USER_CAPTURE.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType[DirectoryType.USER_CAPTURE_MASK.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType[DirectoryType.PROJECT_SCREENSHOT.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$application$DirectoryType[DirectoryType.TEMP.ordinal()] = 5;
  }
}
