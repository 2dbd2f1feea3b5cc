/*
 * Maps each ViewUtils.AnimationMode constant, by its ordinal, to a case number. INSTANT gives 1
 * and ANIMATE gives 2, and any other constant reads 0 from the new array.
 */
package com.talrerel.osmose.android.activities.recap;

import com.talrerel.osmose.android.util.ViewUtils;

public final class AnimationModeSwitchMap {
  public static final int[] $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode =
      new int[ViewUtils.AnimationMode.values().length];

  static {
    $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode[ViewUtils.AnimationMode.INSTANT.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode[ViewUtils.AnimationMode.ANIMATE.ordinal()] = 2;
  }
}
