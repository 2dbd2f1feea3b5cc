/*
 * A MeshPart with U and V texture scales that default to 1.
 */
package com.talrerel.model.builder.gdx;

import com.badlogic.gdx.graphics.g3d.model.MeshPart;

public final class ScaledMeshPart extends MeshPart {
  public float uScale = 1;
  public float vScale = 1;
}
