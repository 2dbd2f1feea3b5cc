/*
 * A toggle icon that shows one of two textures on the inherited badge, chosen by axis, which
 * starts at LabelAxis.VERTICAL. cycleState advances axis through LabelAxis.fromIndex, and
 * refreshIcon must be called afterwards to apply the matching texture and place the badge.
 */
package com.talrerel.osmose.visualization.gdxengine.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.poi.DimensionLabels.LabelAxis;

public final class TexturedToggle
  extends BaseRenderable
{
  private final Texture onTexture;
  private final Texture offTexture;
  public int axis;
  
  public TexturedToggle(Texture onTexture, Texture offTexture)
  {
    this.onTexture = onTexture;
    this.offTexture = offTexture;
    this.axis = LabelAxis.VERTICAL;
  }
  
  @Override
  public final void cycleState()
  {
    this.axis = LabelAxis.fromIndex(this.axis);
  }
  
  public final void refreshIcon(Vector2 position)
  {
    // Any value other than VERTICAL or HORIZONTAL keeps the texture the badge already has.
    switch (this.axis)
    {
    case LabelAxis.VERTICAL: 
      this.renderContext.setTexture(this.onTexture);
      break;
    case LabelAxis.HORIZONTAL: 
      this.renderContext.setTexture(this.offTexture);
    }
    this.renderContext.position.set(position);
    this.renderContext.update();
  }
}
