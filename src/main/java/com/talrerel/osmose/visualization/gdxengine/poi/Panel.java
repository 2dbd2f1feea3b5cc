/*
 * Scene group that holds one Box3D panel created from a material. The caller supplies x and z,
 * while the height is fixed at 10.
 */
package com.talrerel.osmose.visualization.gdxengine.poi;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.body.SceneKey;
import com.talrerel.osmose.visualization.gdxengine.render.mesh.Box3D;

public final class Panel extends SceneGroup implements SceneKey {

  private final Color color = new Color(0.5f, 0.5f, 0.5f, 1.0f);
  private final Material material;
  private Box3D panelRenderable;
  private float originX;
  private float height;
  private float originZ;

  public Panel(final float x, final float z, final Material material) {
    super();

    this.setNameFromPath("panel");

    this.originX = x;
    // Height is not a constructor argument, so every panel starts at 10.
    this.height = 10f;
    this.originZ = z;
    this.material = material;

    this.panelRenderable = null;
    // The box is bound to this scene and refreshed before it is added as a child. refreshParts
    // then runs once the child is in place.
    this.panelRenderable = new Box3D(new Vector3(this.originX, this.height, this.originZ), material);
    this.panelRenderable.setScene(this);
    this.panelRenderable.refresh();
    this.addChild(this.panelRenderable);

    this.refreshParts();
  }

  @Override
  public final void releaseResources() {
    super.releaseResources();
    // The box reference is cleared only after the base release has run.
    this.panelRenderable = null;
  }
}
