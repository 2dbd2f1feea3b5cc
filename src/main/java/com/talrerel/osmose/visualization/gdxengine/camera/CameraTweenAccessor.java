package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;

import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels;

/**
 * Tween accessor for the alpha of dimension labels
 */
public final class CameraTweenAccessor implements TweenAccessor {

  /**
   * Retrieves the value of a target field, using a previously registered accessor.
   *
   * @param target   the target object containing the field to access.
   * @param tweenType id of the tween type.
   * @param targetValues where to store the return value.
   * @return the count of values written in returnValues.
   */
  @Override
  public final int getValues(
      final Object target,
      final int tweenType,
      final float[] targetValues
  ) {
    // Targets must be DimensionLabels; any other object throws ClassCastException.
    final DimensionLabels targetNode = (DimensionLabels) target;
    final int returnValue;
    final float returnAlpha;
    switch (tweenType) {
      // alpha
      case 1:
        returnAlpha = targetNode.alpha;
        targetValues[0] = returnAlpha;
        returnValue = 1;
        break;
      default:
        // Unknown tween types write nothing and report zero values.
        returnValue = 0;
        break;
    }
    return returnValue;
  }

  /**
   * Changes the internal value of a target field, using a previously registered accessor.
   *
   * @param target   the target object containing the field to modify.
   * @param tweenType id of the tween type.
   * @param newValues the new values.
   */
  @Override
  public final void setValues(
      final Object target,
      final int tweenType,
      final float[] newValues
  ) {
    final DimensionLabels targetNode = (DimensionLabels) target;
    switch (tweenType) {
      // alpha
      case 1:
        targetNode.alpha = newValues[0];
        break;
      // Unknown tween types leave the target untouched.
      default:
        break;
    }
  }
}
