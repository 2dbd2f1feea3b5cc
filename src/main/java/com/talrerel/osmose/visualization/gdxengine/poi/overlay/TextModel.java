package com.talrerel.osmose.visualization.gdxengine.poi.overlay;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.helpers.RenderException;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.renderable.SceneRenderable;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;

import java.util.Iterator;

public final class TextModel extends SceneGroup {
   TextOverlay textMesh;
   public float width;
   public float height;
   public Vector2 position = new Vector2();

   public TextModel(String text, BitmapFont font) {
      super.castsShadow = false;
      this.setNameFromPath("Text2D");
      this.setBodyMode(BodyMode.OVERLAY);
      super.selectable = false;
      this.textMesh = new TextOverlay();
      this.addChild(this.textMesh);
      float[] size = this.textMesh.addLineWithFont(0, 0.0F, 0.0F, text, font);
      this.textMesh.padBounds();
      this.width = size[0];
      this.height = size[1];
   }

   @Override
   public final void activate() {
   }

   public final void setPosition(Vector2 newPos) {
      this.position.set(newPos);
      TextOverlay.TextLine textLine = this.textMesh.lines.get(0);
      if(textLine == null) {
         throw new RenderException("Unable to set a text line that do not exists");
      } else {
         textLine.posX = newPos.x;
         textLine.posY = newPos.y;
      }
   }

   /**
    * Makes every part visible, then runs the base activation that the override suppresses.
    */
   public final void markAllDirty() {
      Iterator<SceneRenderable> partIterator = super.parts.iterator();

      while(partIterator.hasNext()) {
         SceneRenderable textModePart = partIterator.next();
         textModePart.visible = true;
      }

      super.activate();
   }

   public final void setText(String baseLabel) {
      float[] size = this.textMesh.setLineText(0, baseLabel);
      this.width = size[0];
      this.height = size[1];
   }

   public final void setSpacing(float middle) {
      // The value is stored as the overlay's alpha.
      this.textMesh.alpha = middle;
   }
}
