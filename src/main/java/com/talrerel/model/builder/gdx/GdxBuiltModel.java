package com.talrerel.model.builder.gdx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.loader.material.MaterialModel;

import java.util.HashMap;

/**
 * Wraps a {@link Model} together with the bounding box of each of its meshes
 * and the UV scale of each of its materials.
 */
public final class GdxBuiltModel implements BuiltModel {
  /** Bounding box of each Mesh of {@link #model}, by mesh hash code. */
  protected final HashMap<Integer, BoundingBox> boundsByMeshHash = new HashMap<>();
  /**
   * This list is public and is never filled by this class.
   */
  public final Array<MaterialModel.MaterialCopy> groups = new Array<>();
  final HashMap<String, Vector2> textureInfoByName = new HashMap<>();
  /** The wrapped Model. */
  public final Model model;
  private final String sourceName;
  public final boolean animated;

  /**
   * Create a {@link GdxBuiltModel} wrapper for a {@link Model}
   *
   * @param model      The underlying model.
   * @param sourceName The model name.
   */
  public GdxBuiltModel(final Model model, final String sourceName, final boolean animated) {
    this.model = model;
    this.sourceName = sourceName;
    this.animated = animated;

    // A mesh whose bounding box cannot be calculated is skipped, so it has no entry.
    this.computeBounds();
  }

  public GdxBuiltModel(final Model model, final String sourceName) {
    this(model, sourceName, false);
  }

  /**
   * Entries are keyed by Mesh.hashCode(). Two meshes with the same hash would overwrite each
   * other's entry.
   */
  final void computeBounds() {
    for (Mesh m : model.meshes) {
      try {
        boundsByMeshHash.put(m.hashCode(), m.calculateBoundingBox());
      } catch (GdxRuntimeException ignored) {
      }
    }
  }

  @Override
  public final Vector2 getMaterialInfo(final String s) {
    return textureInfoByName.get(s);
  }

  @Override
  public final BoundingBox getBoundingBox(final int meshHash) {
    return boundsByMeshHash.get(meshHash);
  }

  /** Clears the cached data and disposes the wrapped Model. */
  public final void dispose() {
    // The maps are cleared before disposal, so no lookup returns data from a disposed model.
    boundsByMeshHash.clear();
    textureInfoByName.clear();
    model.dispose();
  }
}
