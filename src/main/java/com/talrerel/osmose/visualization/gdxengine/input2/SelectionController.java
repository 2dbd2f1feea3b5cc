/*
 * Turns picks from the object registry into selection changes for furniture nodes. handle()
 * resolves the nearest picked object and select() decides whether it is added, removed or clears
 * the selection. applySelection() sets each node's object state, and updateSelection() updates
 * SelectedModels and drives the GdxInputController through startAt, refresh and cancel.
 * updateSelection and clearAll both end in publishSelection(). While scene.pending is set,
 * selections accumulate; otherwise a new pick replaces the current one.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraInputHandler;
import com.talrerel.osmose.visualization.gdxengine.input.GdxInputController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.NodeGroup;
import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.reactive.BehaviorSubject;

/**
 * Handles inputs related to meshes selection.
 */
public final class SelectionController extends HandlerRegistry.InputHandler
        implements SelectionListener {
  public final SelectedModels selectedModels;
  public final BehaviorSubject<LongArray> selectionIds;
  /**
   * When true, the next select() clears the whole selection before handling its pick.
   */
  private boolean pendingReset;
  public VisualizationEngine scene;
  public CameraInputHandler viewport;
  GdxInputController renderer;
  boolean locked;

  SelectionController() {
    selectedModels = new SelectedModels();
    selectionIds = new BehaviorSubject<>(selectedModels.getIds());
    locked = false;
  }

  private void updateSelection(FurnitureNode accessory, boolean selected) {
    // In pending mode the change is additive: a pick adds to or removes from the existing
    // selection instead of replacing it.
    if (scene.pending) {
      if (accessory == null) {
        if (scene.interactionState.previousMode != PoiController.PoiMode.POI_FOCUS) {
          selectedModels.clear();
        }
      } else if (selected) {
        selectedModels.addModel(accessory);
        if (!renderer.hasSelection) {
          // The controller is started at the current pointer position only if it has no selection
          // yet; otherwise it is only refreshed.
          renderer.startAt(Gdx.input.getX(), Gdx.input.getY());
        }
        renderer.refresh();
      } else if (selectedModels.containsModel(accessory)
              && !accessory.selected && !accessory.selected) {
        selectedModels.removeModel(accessory);
        if (renderer.hasSelection) {
          if (!selectedModels.hasModels()) {
            renderer.cancel();
          } else {
            renderer.refresh();
          }
        }
      }
    } else {
      // Outside pending mode, picking a node that is not selected replaces the selection, and an
      // empty pick clears it unless the previous POI mode was POI_FOCUS.
      if ((accessory != null && !accessory.selected && !accessory.selected)
          || (accessory == null
                  && scene.interactionState.previousMode != PoiController.PoiMode.POI_FOCUS)) {
        selectedModels.clear();
      }
      if (selected) {
        selectedModels.addModel(accessory);
      }
      if (renderer.running) {
        if (selectedModels.hasModels()) {
          if (!selectedModels.models.first().mirrored
                  && !selectedModels.models.first().selected) {
            renderer.startAt(Gdx.input.getX(), Gdx.input.getY());
            renderer.refresh();
          }
        } else if (!(scene.interactionState.isPoiFocused()
                    || scene.interactionState.isPoiExpanded())) {
          renderer.cancel();
        }
      }
    }
    publishSelection();
  }

  private void applySelection(FurnitureNode model, boolean selected) {
    if (model == null) {
      // An empty pick sets every scene item to DISPOSED, except when the previous POI mode was
      // POI_FOCUS.
      if (scene.interactionState.previousMode != PoiController.PoiMode.POI_FOCUS) {
        for (FurnitureNode item : scene.scene.items) {
          item.setMode(SceneObject.ObjectState.DISPOSED);
        }
      }
    } else {
      if (!scene.pending) {
        boolean multiple = selectedModels.models.size > 1;
        if (multiple) {
          for (FurnitureNode item : selectedModels.models) {
            item.setMode(SceneObject.ObjectState.DISPOSED);
          }
        }
        if (selected) {
          // A single existing selection hands its selected or mirrored state over to the new id,
          // and the old node is then disposed and removed.
          if (selectedModels.hasSingleModel()) {
            if (selectedModels.models.first().selected) {
              scene.handleSelectionChange(model.getFurnitureId(), -1L, true, false);
            } else if (selectedModels.models.first().mirrored) {
              scene.setSelection(-1L, false);
              scene.setSelection(model.getFurnitureId(), true);
            }
            selectedModels.models.first().setMode(SceneObject.ObjectState.DISPOSED);
            selectedModels.removeModel(selectedModels.models.first());
          }
          // The floating item gets the same hand-over; when it is selected, the scene selection is
          // first reset to -1.
          FurnitureNode floatingItem = scene.scene.floatingItem;
          if (floatingItem != null) {
            if (floatingItem.selected) {
              scene.handleSelectionChange(-1L, -1L, false, false);
              scene.handleSelectionChange(model.getFurnitureId(), -1L, true, false);
            } else if (floatingItem.mirrored) {
              scene.setSelection(-1L, false);
              scene.setSelection(model.getFurnitureId(), true);
            }
          }
        } else {
          model.setMode(SceneObject.ObjectState.DISPOSED);
        }
      }
      if (selected) {
        model.setMode(SceneObject.ObjectState.ACTIVE);
      } else {
        model.setMode(SceneObject.ObjectState.DISPOSED);
      }
    }
  }

  public final boolean select(SceneNode obj) {
    if (locked) {
      return false;
    }
    if (pendingReset) {
      applySelection(null, false);
      updateSelection(null, false);
      pendingReset = false;
    }
    boolean removeSelection = false;
    FurnitureNode target = findModel(obj);
    // Picking an already highlighted node is treated as an empty pick and makes select() return
    // false.
    if (target != null && target.highlighted) {
      removeSelection = true;
      target = null;
    }
    if (target != null && canSelect(target)) {
      applySelection(target, true);
      updateSelection(target, true);
    } else if (target == null) {
      applySelection(null, false);
      updateSelection(null, false);
      if (scene.interactionState.previousMode != PoiController.PoiMode.POI_FOCUS) {
        renderer.cancel();
      }
    } else if (!target.selected && !target.mirrored) {
      applySelection(target, false);
      updateSelection(target, false);
      if (!selectedModels.hasModels() && renderer.hasSelection) {
        renderer.cancel();
      }
    }
    // True only for a non-null pick that was not a highlighted node; a tap on empty space returns
    // false.
    return obj != null && !removeSelection;
  }

  private boolean canSelect(FurnitureNode target) {
    // The target must not be selected, mirrored or already in the selection. Outside pending mode
    // that is enough; in pending mode its orientation must also match the selection's, unless
    // either one is floor_and_wall or the selection is empty.
    return ((!scene.pending && !selectedModels.containsModel(target))
            || !selectedModels.containsModel(target)
            && (target.orientation == Model3D.Orientation.floor_and_wall
                    || target.orientation == selectedModels.orientation
                    || selectedModels.orientation == Model3D.Orientation.floor_and_wall
                    || selectedModels.models.size == 0))
            && !target.selected && !target.mirrored;
  }

  @Override
  public final boolean handle(ObjectRegistry.ObjectIndex index) {
    NodeGroup obj = index.getNearest();
    // If the nearest object's root is highlighted, its entry is removed from singlesByDistance so
    // the next nearest object is picked instead.
    if (obj != null && SceneNode.getRoot((SceneNode) obj).highlighted) {
      index.singlesByDistance.remove(index.singlesByDistance.firstKey());
      return select(index.getNearest());
    } else {
      return select(obj);
    }
  }

  /**
   * Returns the scene root as a FurnitureNode, or null when obj is null or its root is another
   * node type.
   */
  private static FurnitureNode findModel(SceneNode obj) {
    if (obj != null) {
      try {
        return (FurnitureNode) SceneNode.getRoot(obj);
      } catch (ClassCastException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public final void onAccessorySelected(SceneNode node) {}

  @Override
  public final void onAccessorySelected(AnchoredPoint anchor) {}

  @Override
  public final void onItemChanged(SceneNode obj, String action, long newId) {}

  @Override
  public final void onItemRemoved(SceneNode model) {
    // Removed nodes that are still selected go through the normal deselection path, which also
    // republishes the ids.
    if (model != null && selectedModels.containsModel(findModel(model))) {
      applySelection(findModel(model), false);
      updateSelection(findModel(model), false);
    }
  }

  @Override
  public final void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    // The controller is paused when this handler is disabled, or when the only selected model is
    // mirrored or selected.
    this.renderer.paused = (selectedModels.hasSingleModel()
            && (selectedModels.models.first().mirrored
                    || selectedModels.models.first().selected))
            || !enabled;
  }

  @Override
  public final void dispose() {
    // Runs an empty pick, which clears the selection unless the previous POI mode was POI_FOCUS,
    // and publishes it once more before the subject is disposed.
    updateSelection(null, true);
    if (selectionIds != null) {
      selectionIds.dispose();
    }
  }

  /**
   * Unlike a deselection, this sets each model to PAUSED rather than DISPOSED and leaves the
   * orientation unchanged.
   */
  public final void clearAll() {
    SelectedModels selected = this.selectedModels;
    for (FurnitureNode model : selected.models) {
      model.setMode(SceneObject.ObjectState.PAUSED);
    }
    selected.models.clear();
    synchronized (selected) {
      selected.ids.clear();
      selected.ids.add(-1L);
    }
    publishSelection();
  }

  final void publishSelection() {
    selectionIds.setValue(new LongArray(selectedModels.getIds()));
  }
}
