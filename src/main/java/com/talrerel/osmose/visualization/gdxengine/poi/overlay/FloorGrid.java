/*
 * Builds a flat, non-selectable, shadowless overlay grid as a scene group, in one of two forms.
 * The public float constructor wraps a textured grid mesh, oriented to the floor or a wall, and
 * adjusts the caller's offset vector before handing a copy to that mesh. The Color constructor
 * instead draws line meshes: 40 lines each way, 500 apart, spanning -10000 to 10000, plus two
 * green axis lines through the origin. Both forms end in OVERLAY body mode.
 */
package com.talrerel.osmose.visualization.gdxengine.poi.overlay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Lines3D;

public final class FloorGrid extends SceneGroup {
   private static final Color GREEN;
   public static final Color WHITE;
   /**
    * Set only by the textured constructor; it stays null when the grid is built from a Color.
    */
   public com.talrerel.osmose.visualization.gdxengine.render.mesh.FloorGrid gridModel;

   public FloorGrid(float gridSize, Model3D.Orientation orientation, Vector3 offset) {
      this.setNameFromPath("FloorGrid");
      Vector3 rotation = new Vector3();
      boolean reverse;
      switch(orientation) {
      case floor:
      case floor_and_wall:
         // Reverse is decided from the caller's y before that y is overwritten below, so these two
         // lines must keep this order; an offset.y of -2 gives reverse true.
         reverse = offset.y < -1.0F;
         rotation.set(Vector3.Y);
         // This writes into the caller's vector, not a copy; the mesh only receives a copy at
         // construction.
         offset.y = -0.5F;
         break;
      case wall:
         reverse = false;
         rotation.set(Vector3.Z);
         // A wall grid is pushed one unit along z, again in the caller's vector.
         ++offset.z;
         break;
      default:
         reverse = false;
         // An unknown orientation is only logged; rotation stays the zero vector and construction
         // continues.
         Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
      }

      this.gridModel = new com.talrerel.osmose.visualization.gdxengine.render.mesh.FloorGrid(rotation, new Texture("3d/textures/grille.png"), offset.cpy(), gridSize, reverse);
      this.gridModel.setScene(this);
      // The scene is attached first so the mesh is built with its owner known.
      this.gridModel.createModel();
      this.addChild(this.gridModel);
      this.setBodyMode(BodyMode.OVERLAY);
      super.selectable = false;
      super.castsShadow = false;
   }

   public FloorGrid(Color color) {
      // The byte argument only gives the private constructor a distinct signature.
      this(color, (byte)0);
   }

   private FloorGrid(Color color, byte unused) {
      Lines3D modulationComponent = new Lines3D();
      this.addChild(modulationComponent);
      modulationComponent.setScene(this);
      modulationComponent.setColor(color);
      modulationComponent.lineWidth = 5.0F;
      Vector3 gl_FragColor = new Vector3();
      Vector3 gl_FragColor2 = new Vector3();

      int lineWidth;
      float lineX;
      // 40 lines each way, 500 apart; the centre line is drawn separately in green
      for(lineWidth = 0; lineWidth < 41; ++lineWidth) {
         if(lineWidth != 20) {
            // Index 0 gives -10000, index 40 gives 10000, and index 20 would give 0, which is
            // skipped so the green axis is not overdrawn.
            lineX = lineWidth * 500.0F - 10000.0F;
            gl_FragColor.set(-10000.0F, 0.0F, lineX);
            gl_FragColor2.set(10000.0F, 0.0F, lineX);
            // The two scratch vectors are reused every pass, so each segment gets its own copies.
            modulationComponent.addSegment(gl_FragColor.cpy(), gl_FragColor2.cpy());
         }
      }

      // Second pass: the same positions, but the lines run along z instead of x.
      for(lineWidth = 0; lineWidth < 41; ++lineWidth) {
         if(lineWidth != 20) {
            lineX = lineWidth * 500.0F - 10000.0F;
            gl_FragColor.set(lineX, 0.0F, 10000.0F);
            gl_FragColor2.set(lineX, 0.0F, -10000.0F);
            modulationComponent.addSegment(gl_FragColor.cpy(), gl_FragColor2.cpy());
         }
      }

      modulationComponent.build();
      Lines3D axisLines = new Lines3D();
      this.addChild(axisLines);
      axisLines.setScene(this);
      axisLines.setColor(GREEN);
      axisLines.lineWidth = 5.0F;
      // The two axes through the origin go into a separate Lines3D so they can carry their own
      // colour.
      gl_FragColor.set(-10000.0F, 0.0F, 0.0F);
      gl_FragColor2.set(10000.0F, 0.0F, 0.0F);
      axisLines.addSegment(gl_FragColor.cpy(), gl_FragColor2.cpy());
      gl_FragColor.set(0.0F, 0.0F, 10000.0F);
      gl_FragColor2.set(0.0F, 0.0F, -10000.0F);
      axisLines.addSegment(gl_FragColor.cpy(), gl_FragColor2.cpy());
      axisLines.build();
      super.selectable = false;
      this.setBodyMode(BodyMode.OVERLAY);
      super.castsShadow = false;
   }

   static {
      // WHITE is public for callers; nothing in this class reads it.
      WHITE = new Color(1.0F, 1.0F, 1.0F, 1.0F);
      GREEN = new Color(0.223F, 0.905F, 0.094F, 1.0F);
   }
}
