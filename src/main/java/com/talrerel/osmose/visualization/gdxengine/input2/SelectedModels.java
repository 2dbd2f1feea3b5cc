/*
 * Tracks the selected furniture nodes together with their furniture ids, a shared orientation and
 * a bit mask. ids is guarded by this object's monitor and holds -1 whenever nothing is selected,
 * while models is not synchronized. addModel and removeModel keep ids, orientation and flags in
 * step with models.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;

/**
 * State container for selected models.
 */
public final class SelectedModels {
  public final Array<FurnitureNode> models;
  final LongArray ids;
  public int flags;
  public Model3D.Orientation orientation;

  public SelectedModels() {
    models = new Array<>();
    ids = new LongArray();
    // -1 stands for an empty selection
    ids.add(-1L);
    orientation = Model3D.Orientation.floor;
    flags = 7;
  }

  /**
   * Returns a copy so callers can read the ids without holding the lock.
   */
  public final synchronized LongArray getIds() {
    return new LongArray(ids);
  }

  public final void clear() {
    models.clear();
    synchronized (this) {
      ids.clear();
      ids.add(-1L);
    }
    orientation = Model3D.Orientation.floor;
  }

  public final void addModel(FurnitureNode accessory) {
    if (accessory != null) {
      // The first model, or any model added while the selection is floor_and_wall, sets the
      // orientation; other later models leave it unchanged.
      if ((models.size == 0) || (orientation == Model3D.Orientation.floor_and_wall)) {
        orientation = accessory.orientation;
      }
      synchronized (this) {
        ids.removeValue(-1L);
        models.add(accessory);
        ids.add(accessory.getFurnitureId());
      }
      recomputeFlags();
    }
  }

  private void recomputeFlags() {
    // Keeps only the bits shared by every selected model; for example, indices 5 and 3 give 7 & 5
    // & 3 = 1.
    flags = 7;
    for (FurnitureNode accessory : models) {
      flags &= accessory.index;
    }
  }

  public final void removeModel(FurnitureNode accessory) {
    models.removeValue(accessory, true);
    synchronized (this) {
      ids.removeValue(accessory.getFurnitureId());
    }
    boolean orientationDiscovered = false;
    if (models.size > 0) {
      recomputeFlags();
      // The first remaining model that is not floor_and_wall sets the orientation; if every
      // remaining model is floor_and_wall, the check below falls back to floor_and_wall.
      for (FurnitureNode other : models) {
        if (other.orientation != Model3D.Orientation.floor_and_wall) {
          orientation = other.orientation;
          orientationDiscovered = true;
          break;
        }
      }
    } else {
      synchronized (this) {
        ids.add(-1L);
      }
    }
    if (models.size > 0 && !orientationDiscovered) {
      orientation = Model3D.Orientation.floor_and_wall;
    }
  }

  public final boolean hasModels() {
    return models.size > 0;
  }

  public final boolean hasSingleModel() {
    return models.size == 1;
  }

  public final boolean containsModel(FurnitureNode model) {
    return models.contains(model, true);
  }
}
