package com.talrerel.model.builder;

import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.math.vector.vec2.Vector2;

public interface BuiltModel {
  /**
   * Retrieve the bounding box of the specified Mesh.
   *
   * @param hashCode the hashcode of the Mesh
   * @return the bounding box of this mesh, or null if none was computed for it
   */
  BoundingBox getBoundingBox(int hashCode);

  /**
   * Returns the UV scale recorded for the named material, or null if none was recorded.
   */
  Vector2 getMaterialInfo(String name);
}
