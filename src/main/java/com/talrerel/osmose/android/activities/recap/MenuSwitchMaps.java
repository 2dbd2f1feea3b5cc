/*
 * Holds lookup tables that turn an enum constant into a small case number. Each table is indexed
 * by the constant's ordinal() and holds the number set in the static block. There is one table
 * each for ViewUtils.AnimationMode, ButtonManager.ButtonKey and ButtonManager.ButtonStyle, and
 * seven for Mode3d, all filled once when the class initializes. Each table is sized from
 * values().length, so every constant has a slot, and a slot that is never assigned keeps Java's
 * default of 0. A number only has meaning inside its own table, because the Mode3d tables give the
 * same constant different numbers.
 */
package com.talrerel.osmose.android.activities.recap;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

/**
 * The class has no instance state. Final fixes only the array references, so the numbers set below
 * hold only as long as nothing writes into these shared public arrays.
 */
public final class MenuSwitchMaps {
  /**
   * This array is created in its declaration, which comes above the static block. Static
   * initializers run in textual order, so the array exists before the block's first two writes; if
   * the block were moved above this line, those writes would hit a null array.
   */
  public static final int[] $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode =
      new int[ViewUtils.AnimationMode.values().length];
  /**
   * This field and the ones after it are blank finals, so the static block must assign each
   * exactly once or the class will not compile.
   */
  public static final int[] $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey;
  public static final int[] $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle;
  /**
   * The seven Mode3d tables are told apart only by how many dollar signs end the name, from none
   * up to six. Each gets its own ordering of the same twelve constants further down.
   */
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$;
  public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$;

  static {
    // INSTANT reads 1 and ANIMATE reads 2, the same numbers AnimationModeSwitchMap keeps in its
    // own separate array.
    $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode[ViewUtils.AnimationMode.INSTANT.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$android$util$Animations$AnimationMode[ViewUtils.AnimationMode.ANIMATE.ordinal()] = 2;
    // Only four ButtonKey constants get numbers: CAMERA_MODES reads 1 and MENU_GENERAL reads 4.
    // Any other constant in that enum reads 0.
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey = new int[ButtonManager.ButtonKey.values().length];
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey[ButtonManager.ButtonKey.CAMERA_MODES.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey[ButtonManager.ButtonKey.MENU_CONFIGURATOR.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey[ButtonManager.ButtonKey.MENU_END_ACTIONS.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonKey[ButtonManager.ButtonKey.MENU_GENERAL.ordinal()] = 4;
    // Seven ButtonStyle constants are numbered 1 to 7 in the order written, from BASIC 1 and
    // BASIC_COUNT 2 up to TRACKING_BUTTON 7. A style not listed here reads 0.
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle = new int[ButtonManager.ButtonStyle.values().length];
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.BASIC.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.BASIC_COUNT.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.ICON.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.ICON_EMPHASIS.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.ROUND_BIG_ICON.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.ROUND_COUNTER.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$android$activities$recap$ButtonManager$ButtonStyle[ButtonManager.ButtonStyle.TRACKING_BUTTON.ordinal()] = 7;
    // In this first Mode3d table the twelve constants are numbered almost alphabetically. The
    // exception is FREEZE_WHITE_PAGE, which gets 5 ahead of FREEZE_PRECOMPUTED at 6.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d = new int[Mode3d.values().length];
    // The index comes from ordinal() when the class initializes, so AR reads 1 here wherever AR
    // sits in the enum.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.ERASER.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.EXPOSURE_FIX.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.FREEZE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.LINE_EDITOR.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.MASK_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.VERTICALITY.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.VIEWER.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // This table matches the one above except that the two FREEZE variants trade numbers:
    // FREEZE_PRECOMPUTED reads 5 and FREEZE_WHITE_PAGE reads 6. Reading a number from one table
    // and checking it against the other would therefore confuse these two modes.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.ERASER.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.EXPOSURE_FIX.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.FREEZE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.LINE_EDITOR.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.MASK_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.VERTICALITY.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.VIEWER.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // Here AR, the three FREEZE variants and VIEWER take 1 to 5: FREEZE 2, FREEZE_PRECOMPUTED 3,
    // FREEZE_WHITE_PAGE 4 and VIEWER 5. EXPOSURE_FIX then gets 6 and ERASER 7, the reverse of the
    // first two tables, where ERASER is 2 and EXPOSURE_FIX is 3.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.FREEZE.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.VIEWER.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.EXPOSURE_FIX.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.ERASER.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.LINE_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.MASK_EDITOR.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.VERTICALITY.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // VIEWER comes first with 1 and AR second with 2. FREEZE, FREEZE_WHITE_PAGE and
    // FREEZE_PRECOMPUTED take 3, 4 and 5, then ERASER takes 6 and EXPOSURE_FIX takes 7.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.VIEWER.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.AR.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.FREEZE.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.ERASER.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.EXPOSURE_FIX.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.LINE_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.MASK_EDITOR.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.VERTICALITY.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // The order is AR 1, VIEWER 2, the FREEZE variants 3 to 5, then ERASER 6. From the third table
    // on, LINE_EDITOR 8, MASK_EDITOR 9 and VERTICALITY 10 stay the same, while the first two
    // tables have them one lower.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.VIEWER.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.FREEZE.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.ERASER.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.EXPOSURE_FIX.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.LINE_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.MASK_EDITOR.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.VERTICALITY.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // This table is like the third one in its first seven slots, with two pairs swapped:
    // FREEZE_WHITE_PAGE 3 and FREEZE_PRECOMPUTED 4, and ERASER 6 and EXPOSURE_FIX 7.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.FREEZE.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.VIEWER.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.ERASER.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.EXPOSURE_FIX.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.LINE_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.MASK_EDITOR.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.VERTICALITY.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
    // Every constant gets the same number as in the table whose name ends in four dollar signs,
    // for example AR 1, VIEWER 2 and FREEZE 3. It is still a separate array, so a write to one
    // does not change the other.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$ = new int[Mode3d.values().length];
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.AR.ordinal()] = 1;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.VIEWER.ordinal()] = 2;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.FREEZE.ordinal()] = 3;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.FREEZE_WHITE_PAGE.ordinal()] = 4;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.FREEZE_PRECOMPUTED.ordinal()] = 5;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.ERASER.ordinal()] = 6;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.EXPOSURE_FIX.ordinal()] = 7;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.LINE_EDITOR.ordinal()] = 8;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.MASK_EDITOR.ordinal()] = 9;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.VERTICALITY.ordinal()] = 10;
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.WHITEPAGE_CAMERA.ordinal()] = 11;
    // With this last write, each Mode3d table uses the numbers 1 to 12 once each, so no two listed
    // constants share a number within a table. WHITEPAGE_CAMERA 11 and WHITEPAGE_EDITOR 12 are the
    // same in all seven tables.
    $SwitchMap$com$talrerel$osmose$core$model$enums$enums_3d$Mode3d$$$$$$[Mode3d.WHITEPAGE_EDITOR.ordinal()] = 12;
  }
}
