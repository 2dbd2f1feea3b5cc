/*
 * Builds the ordered list of help steps for the visualization screen and returns display text for
 * one step by index. Each call rebuilds the list: a leading photo or animation step depending on
 * the scene mode, then the button steps listed in a resource array, filtered by the enabled keys a
 * provider returns, or, when none survive, one step per enabled key. The chosen step's key is
 * mapped to title and description strings; keys without text are reported and skipped by moving on
 * to the next index.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.recap.ButtonManager.ButtonKey;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.function.ResultCallable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public final class VisualizationHelpSteps {
  public static VisualizationHelpSteps instance;
  /**
   * Scratch list, cleared and refilled by every getStepInfo call.
   */
  private final List<HelpStep> steps = Lists.newArrayList();

  /*
   * returns null when there are no steps left
   */
  public HelpStepInfo getStepInfo(
      final Context context,
      final int currentStepIndex,
      ResultCallable<List<ButtonKey>> enabledKeysProvider
  ) {
    // Because the list is rebuilt on each call, a change in mode, preferences or enabled keys
    // between calls can shift which step an index refers to.
    steps.clear();
    final TypedArray typedArray = context
        .getResources()
        .obtainTypedArray(R.array.fragment_visualization_help_steps);
    try {
      // Only AR mode without ARCore gets a CENTER_PHOTO step, and only viewer mode gets a GIF
      // step; any other mode starts with no leading step.
      switch (ConfiguratorController.getPriceService().getSceneController().mode) {
        case AR:
          // The stored preference decides; when ARCore is reported available, AR mode has no
          // leading step.
          if (!Preferences.getBoolean(context, "IS_AR_CORE_AVAILABLE")) {
            steps.add(new HelpStep(StepType.CENTER_PHOTO, null));
          }
          break;
        case VIEWER:
          steps.add(new HelpStep(StepType.GIF, null));
          break;
      }
      // The provider is called on every getStepInfo call, including each recursive retry below.
      List<ButtonKey> enabledKeys = enabledKeysProvider.call();
      // Taken after the leading step, so the later size check shows whether any step from the
      // resource array survived filtering.
      int stepsSizeBeforeAdds = steps.size();

      if (typedArray.length() > 0) {
        TypedValue idBuffer = new TypedValue();

        // Each array entry must be one of the listed ids; the reset and project entries each add
        // two button steps, and any other id throws, with the array still recycled by the finally
        // block.
        for (int typedArrayIndex = 0; typedArrayIndex < typedArray.length(); typedArrayIndex++) {
          typedArray.getValue(typedArrayIndex, idBuffer);
          // getValue refills one reused TypedValue, and its resourceId selects the step.
          switch (idBuffer.resourceId) {
            case R.id.fragment_visualization_help_step_switchar:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.SWITCH_AR));
              break;
            case R.id.fragment_visualization_help_step_switch360:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.SWITCH_360));
              break;
            case R.id.fragment_visualization_help_step_screenshot:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.PHOTO));
              break;
            case R.id.fragment_visualization_help_step_reset:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.RESET));
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.RESET_AR));
              break;
            case R.id.fragment_visualization_help_step_catalog:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.ADD_FURNITURE));
              break;
            case R.id.fragment_visualization_help_step_cart:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.CART));
              break;
            case R.id.fragment_visualization_help_step_poii:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.POII));
              break;
            case R.id.fragment_visualization_help_step_poic:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.POIC));
              break;
            case R.id.fragment_visualization_help_step_themes:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.THEMES));
              break;
            case R.id.fragment_visualization_help_step_direct_send:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.DIRECT_SEND));
              break;
            case R.id.fragment_visualization_help_step_project:
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.PROJECT_CREATE_ROOM));
              steps.add(new HelpStep(StepType.BUTTON, ButtonKey.PROJECT_CREATE_CAPTURE));
              break;
            default:
              throw new IllegalArgumentException("Unknow target for step by step help");
          }
        }
        // Drops button steps whose key the provider did not enable; the leading step is not a
        // button and stays. Example: viewer mode, array [screenshot, reset] and enabled [PHOTO,
        // RESET_AR] build GIF, PHOTO, RESET, RESET_AR and keep GIF, PHOTO, RESET_AR.
        Iterator<HelpStep> helpStepsIterator = steps.iterator();
        while (helpStepsIterator.hasNext()) {
          HelpStep helpStep = helpStepsIterator.next();
          if (helpStep.type.equals(StepType.BUTTON) && !enabledKeys.contains(helpStep.action)) {
            helpStepsIterator.remove();
          }
        }
      }
      // Also taken when the array is empty or every configured step was filtered out; the enabled
      // keys then become the steps in the provider's order. For AR with ARCore, enabled [PHOTO,
      // CAMERA_MODES_OPENED, CART] yields PHOTO, CART.
      if (steps.size() <= stepsSizeBeforeAdds) {
        // No other steps were added by the config
        for (ButtonKey enabledKey : enabledKeys) {
          switch (enabledKey) {
            case CAMERA_MODES_OPENED:
              // Not a normal help step
              break;
            default:
              steps.add(new HelpStep(StepType.BUTTON, enabledKey));
              break;
          }
        }
      }
    } finally {
      // Recycling in finally hands the TypedArray back to the framework even when the provider or
      // an unknown id throws.
      typedArray.recycle();
    }

    // In the viewer example above, indices 0 to 2 return info and index 3 returns null; a negative
    // index makes steps.get throw IndexOutOfBoundsException.
    if (currentStepIndex > steps.size() - 1) {
      return null;
    }
    HelpStep step = steps.get(currentStepIndex);
    String title;
    String description;
    switch (step.type) {
      case CENTER_PHOTO:
      case GIF:
        // Non-button steps carry empty strings; their action is null, so they must not reach the
        // inner switch.
        title = "";
        description = "";
        break;
      case BUTTON:
        // Each key maps to a fixed pair of string resources; several keys share a pair, such as
        // the three project-save keys or the three validate keys.
        switch (step.action) {
          case ADD_FURNITURE:
            title = context.getString(R.string.help_3d_add_product_title);
            description = context.getString(R.string.help_3d_add_product);
            break;
          case CART:
            title = context.getString(R.string.help_3d_validate_project_title);
            description = context.getString(R.string.help_3d_validate_project);
            break;
          case CAMERA_MODES:
            title = context.getString(R.string.see_at_home);
            description = context.getString(R.string.help_3d_see_at_home);
            break;
          case DIRECT_SEND:
            title = context.getString(R.string.help_3d_validate_send_title);
            description = context.getString(R.string.help_3d_validate_send);
            break;
          case PHOTO:
            title = context.getString(R.string.screenshot);
            description = context.getString(R.string.help_3d_screenshot);
            break;
          case MENU_END_ACTIONS:
            title = context.getString(R.string.help_3d_end_actions_title);
            description = context.getString(R.string.help_3d_end_actions);
            break;
          case MENU_GENERAL:
            title = context.getString(R.string.help_3d_general_title);
            description = context.getString(R.string.help_3d_general);
            break;
          case MENU_CONFIGURATOR:
            title = context.getString(R.string.help_3d_configure_title);
            description = context.getString(R.string.help_3d_configure);
            break;
          case PROJECT_SAVE:
          case PROJECT_CREATE_ROOM:
          case PROJECT_CREATE_CAPTURE:
            title = context.getString(R.string.save_project);
            description = context.getString(R.string.help_3d_save_project);
            break;
          case PROJECT_EDIT:
            title = context.getString(R.string.help_3d_modify_project_title);
            description = context.getString(R.string.help_3d_modify_project);
            break;
          case CAPTURE_EDIT:
            title = context.getString(R.string.help_3d_modify_project_title);
            description = context.getString(R.string.help_3d_modify_project);
            break;
          case SWITCH_AR:
            title = context.getString(R.string.help_3d_switch_ar_title);
            description = context.getString(R.string.help_3d_switch_ar);
            break;
          case SWITCH_360:
            title = context.getString(R.string.help_3d_switch_360_title);
            description = context.getString(R.string.help_3d_switch_360);
            break;
          case RESET:
          case RESET_AR:
            title = context.getString(R.string.help_3d_center_product_title);
            description = context.getString(R.string.help_3d_center_product);
            break;
          case PRICE_TOGGLE:
            title = context.getString(R.string.prices);
            description = context.getString(R.string.help_3d_price_toggle);
            break;
          case BOOKMARKS:
            title = context.getString(R.string.bookmarks);
            description = context.getString(R.string.help_3d_bookmarks);
            break;
          case DATASHEET:
            title = context.getString(R.string.datasheet);
            description = context.getString(R.string.help_3d_datasheet);
            break;
          case THEMES:
            title = context.getString(R.string.help_3d_change_shade_title);
            description = context.getString(R.string.help_3d_change_shade);
            break;
          case EXPOSURE_CORRECTION_VALIDATE:
          case ERASER_CORRECTION_VALIDATE:
          case VERTICALITY_VALIDATE:
            title = context.getString(R.string.validate);
            description = context.getString(R.string.help_3d_validate_and_save);
            break;
          case EXPOSURE_CORRECTION_CANCEL:
          case ERASER_CORRECTION_CANCEL:
            title = context.getString(android.R.string.cancel);
            description = context.getString(R.string.help_3d_cancel_changes);
            break;
          case EXPOSURE_CORRECTION_RESET:
          case ERASER_CORRECTION_RESET:
            title = context.getString(R.string.reset);
            description = context.getString(R.string.help_3d_reset_picture);
            break;
          case ERASER_CORRECTION_APPLY:
            title = context.getString(R.string.apply);
            description = context.getString(R.string.help_3d_start_eraser);
            break;
          case EXPOSURE_CORRECTION_APPLY:
            title = context.getString(R.string.validate);
            description = context.getString(R.string.help_3d_start_exposure);
            break;
          case WEB:
            title = context.getString(R.string.website);
            description = context.getString(R.string.help_3d_weblink);
            break;
          case DRAWING_CLEAR:
            title = context.getString(R.string.delete);
            description = context.getString(R.string.help_3d_delete_mask);
            break;
          case MULTI_SELECTION:
            title = context.getString(R.string.multi_selection);
            description = context.getString(R.string.help_3d_multiselection);
            break;
          case DRAWING_VALIDATE:
            title = context.getString(R.string.validate);
            description = context.getString(R.string.help_3d_mask_validate);
            break;
          case DRAWING_REDO:
            title = context.getString(R.string.redo);
            description = context.getString(R.string.help_3d_redo);
            break;
          case DRAWING_UNDO:
            title = context.getString(R.string.undo);
            description = context.getString(R.string.help_3d_undo);
            break;
          case WHITEPAGE_TAKE_PHOTO:
            title = context.getString(R.string.help_3d_take_photo_whitepage_title);
            description = context.getString(R.string.help_3d_take_photo_whitepage);
            break;
          case WHITEPAGE_OPEN_CAMERA:
            title = context.getString(R.string.help_3d_open_whitepage_title);
            description = context.getString(R.string.help_3d_open_whitepage);
            break;
          case LINE_EDITOR_CLEAR:
            title = context.getString(R.string.help_3d_clear_lines_title);
            description = context.getString(R.string.help_3d_clear_lines);
            break;
          case LINE_EDITOR_VALIDATE_RESULT:
            title = context.getString(R.string.validate);
            description = context.getString(R.string.help_3d_validate_lines);
            break;
          case REPLACE_FURNITURE:
            title = context.getString(R.string.replace);
            description = context.getString(R.string.help_3d_replace_product);
            break;
          case REMOVE_FURNITURE:
            title = context.getString(R.string.delete);
            description = context.getString(R.string.help_3d_remove_product);
            break;
          case POIC:
            title = context.getString(R.string.help_3d_poic_title);
            description = context.getString(R.string.help_3d_poic);
            break;
          case POII:
            title = context.getString(R.string.help_3d_poii_title);
            description = context.getString(R.string.help_3d_poii);
            break;
          case WHITEPAGE_CANCEL:
            title = context.getString(android.R.string.cancel);
            description = context.getString(R.string.help_3d_cancel_whitepage);
            break;
          default:
            // A key without text is reported silently, and the method recurses with the next
            // index, rebuilding the list again; the result describes that next step, or is null
            // past the end, while total still counts the skipped step.
            String message = "Unsupported help step : " + step.action;
            ErrorReport
                .silent(new IllegalArgumentException(message))
                .report.handle();
            return getStepInfo(context, currentStepIndex + 1, enabledKeysProvider);
        }
        break;
      // Each StepType value has a case above, so this is reached only by a value without one.
      default:
        throw new IllegalArgumentException("Unsuported step type : " + step.type);
    }
    // index is zero-based and total is the full list size, so the last step has index total - 1.
    final int stepCount = steps.size();

    return new HelpStepInfo(step, title, description, currentStepIndex, stepCount);
  }

  /**
   * BUTTON steps point at a button key; CENTER_PHOTO and GIF steps have none.
   */
  public enum StepType {
    BUTTON, CENTER_PHOTO, GIF
  }

  /**
   * Pairs a step type with its button key, which is null for the non-button types; the constructor
   * is private, so steps are created only by getStepInfo.
   */
  public static final class HelpStep implements Serializable {
    public final StepType type;
    public final ButtonKey action;

    private HelpStep(StepType type, ButtonKey action) {
      this.type = type;
      this.action = action;
    }
  }

  /**
   * Result of getStepInfo: the step, its resolved title and description (held in message), its
   * zero-based index and the size of the list.
   */
  public static final class HelpStepInfo {
    public final HelpStep step;
    public final String title;
    public final String message;
    public final int index;
    public final int total;

    private HelpStepInfo(HelpStep step, String title, String message, int index, int total) {
      this.step = step;
      this.title = title;
      this.message = message;
      this.index = index;
      this.total = total;
    }
  }
}
