/*
 * Maps each listed EnvironmentType constant, by ordinal, to a case number from 1 to 6 in one int
 * table that the static block fills when the class loads, so callers can switch on plain ints.
 */
package com.talrerel.osmose.core.capture.options;

import com.talrerel.osmose.core.model.enums.project.EnvironmentType;

public final class EnvironmentTypeSwitch {
  /**
   * Sized from values(), so any ordinal indexes safely; a constant added to the enum but not
   * assigned below stays 0 and falls into no numbered case.
   */
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType = new int[EnvironmentType.values().length];

  static {
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.ROOM_3D.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.SERVER_CAPTURE.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.USER_CAPTURE.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.WHITEPAGE_CAPTURE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.NONE.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$project$EnvironmentType[EnvironmentType.WHITEPAGE_DRAFT.ordinal()] = 6;
  }
}
