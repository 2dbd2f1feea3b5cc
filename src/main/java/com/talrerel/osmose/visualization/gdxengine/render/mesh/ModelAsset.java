/*
 * Gives a named model asset a scene instance, where the model is either passed in or fetched by
 * name from the shared secondary asset manager. It can also recentre the model on the origin for
 * floor or wall placement. refresh must run before getOrientedPosition, because the latter reads
 * the instance's nodes.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class ModelAsset extends NamedRender {

  public ModelAsset(final GdxBuiltModel model, final String name) {
    super(model, name);
  }

  @Override
  public final void refresh() {
    // A model passed to the constructor takes priority; a model is looked up by name only when
    // none is held, and the result is cast to GdxBuiltModel.
    if (name != null && builtModel == null) {
      builtModel = (GdxBuiltModel) AssetDisposer.secondaryAssets.get(name, BuiltModel.class);
    }
    MaterialModel.applyBlendModesOf(builtModel);
    instance = new SceneModelInstance(builtModel);
    // Reselection runs after the new instance exists, so it acts on the rebuilt instance.
    select();
  }

  @Override
  public final Vector3 getOrientedPosition(final Model3D.Orientation direction) {
    final OrientedBox b = getBounds();
    final Vector3 orientedPosition = new Vector3();
    // Example for the non-wall case: corner (2, 5, 4) with X size 2 and Z size 6 becomes (3, 5,
    // 7), then (-3, 0, -7), so only x and z shift. The wall case negates x and y and zeroes z.
    if (direction != Model3D.Orientation.wall) {
      b.getDistinctCorner(orientedPosition)
          .add(b.getDimensionX() / 2, 0, b.getDimensionZ() / 2);
      orientedPosition.scl(-1, 0, -1);
    } else {
      b.getDistinctCorner(orientedPosition)
          .add(b.getDimensionX() / 2, b.getDimensionY() / 2, 0);
      orientedPosition.scl(-1, -1, 0);
    }

    for (Node node : instance.nodes) {
      node.translation.add(orientedPosition);
      node.calculateTransforms(true);
    }
    // The nodes have moved, so the previous orientedBounds no longer describe them.
    orientedBounds = null;
    return orientedPosition;
  }

  @Override
  public final void unload() {
    // Asks the manager to unload only while it still counts references. A GdxRuntimeException is
    // logged and swallowed so that unloadAll still runs.
    try {
      if (name != null && AssetDisposer.secondaryAssets.getReferenceCount(name) > 0)
        AssetDisposer.secondaryAssets.unload(name);
    } catch (GdxRuntimeException e) {
      Gdx.app.error("UNLOADMODELASSETS", e.getMessage());
    }
    unloadAll();
  }
}
