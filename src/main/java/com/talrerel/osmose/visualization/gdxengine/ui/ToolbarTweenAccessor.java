/*
 * Lets the tween engine read and write an UndoRedoToolbar's position. getValues reports two values
 * for tween type 1 and returns -1 for any other type, because the always-true $assertionsDisabled
 * stops the assertion throws from running. setValues ignores other types.
 */
package com.talrerel.osmose.visualization.gdxengine.ui;

import aurelienribon.tweenengine.TweenAccessor;

// Tween type 1 drives the toolbar's x/y position.
public class ToolbarTweenAccessor
  implements TweenAccessor
{
  private static final boolean $assertionsDisabled = true;
  
  @Override
  public int getValues(Object target, int tweenType, float[] returnValues)
  {
    UndoRedoToolbar toolbar = (UndoRedoToolbar)target;
    if (tweenType == 1)
    {
      returnValues[0] = toolbar.getX();
      returnValues[1] = toolbar.getY();
      // Tells the engine how many slots of returnValues were filled.
      return 2;
    }
    if (!$assertionsDisabled) {
      throw new AssertionError();
    }
    return -1;
  }
  
  @Override
  public void setValues(Object target, int tweenType, float[] newValues)
  {
    UndoRedoToolbar toolbar = (UndoRedoToolbar)target;
    if (tweenType == 1)
    {
      toolbar.setX(newValues[0]);
      toolbar.setY(newValues[1]);
      return;
    }
    if (!$assertionsDisabled) {
      throw new AssertionError();
    }
  }
}
