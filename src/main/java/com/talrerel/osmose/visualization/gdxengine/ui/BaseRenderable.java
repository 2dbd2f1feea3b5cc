/*
 * A scene group that carries a TextureBadge child bound to itself, leaving subclasses to define
 * cycleState. Its own activate does nothing, so the superclass activation is reached through
 * invalidate, which first makes every part visible.
 */
package com.talrerel.osmose.visualization.gdxengine.ui;

import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextureBadge;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;

import java.util.Iterator;

public abstract class BaseRenderable
  extends SceneGroup
{
  protected TextureBadge renderContext = new TextureBadge();
  public float width;
  public float height;
  
  public BaseRenderable()
  {
    this.renderContext.setScene(this);
    addChild(this.renderContext);
  }
  
  public abstract void cycleState();
  
  public final void invalidate()
  {
    Iterator localIterator = this.parts.iterator();
    while (localIterator.hasNext()) {
      ((SceneRenderable)localIterator.next()).visible = true;
    }
    super.activate();
  }
  
  @Override
  public final void activate() {}
  
  @Override
  public final void destroy()
  {
    super.destroy();
    this.renderContext = null;
  }
}
