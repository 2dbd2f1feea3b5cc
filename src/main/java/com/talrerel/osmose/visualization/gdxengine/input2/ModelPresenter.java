/*
 * Connects an ActionToolbar to the anchored point it currently shows. While model is set, dispatch
 * forwards tool modes and requestPoi publishes a PoiEntry built from model, modelData and the
 * toolbar position. hide pauses the model, fades the toolbar and drops both references, which
 * makes isActive false. requests and visibility are public, non-final subjects that must be
 * assigned before requestPoi or clearVisibility is called.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFocus;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.body.SceneObject;
import com.talrerel.reactive.BehaviorSubject;
import com.talrerel.reactive.PublishSubject;

/**
 * Presenter for {@link ActionToolbar}
 */
public final class ModelPresenter {
  public ActionToolbar view;
  public AnchoredPoint model;
  public ConfigPoint modelData;
  public PublishSubject<PoiSelector.PoiEntry> requests;
  public PublishSubject<Boolean> visibility;

  public final BehaviorSubject<ModelPlacer.ModelUpdate> updates;
  public final CameraFocus selector;
  public final PoiController context;
  public PoiController.DisplayMode callback;

  public ModelPresenter(BehaviorSubject<ModelPlacer.ModelUpdate> instances,
          CameraFocus selectionController,
          PoiController poiController,
          PoiController.DisplayMode displayMode) {
    updates = instances;
    selector = selectionController;
    context = poiController;
    callback = displayMode;
  }

  public final void dispatch(ActionToolbar.ToolMode action) {
    if (model != null) {
      view.setMode(action);
    }
  }

  public final void hide() {
    if (model != null) {
      model.setMode(SceneObject.ObjectState.PAUSED);
      view.setTouchable(Touchable.disabled);
      // Touch is disabled first so the toolbar ignores taps during the 0.3 second fade.
      view.addAction(Actions.fadeOut(0.3f));
      model = null;
      modelData = null;
    }
  }

  public final void requestPoi(PoiSelector.PoiRenderMode renderMode) {
    // Requires model and modelData to be set and the model's scene root to be a FurnitureNode;
    // otherwise a dereference or the cast throws. The position passed is the toolbar's current
    // screen coordinates.
    requests.publish(new PoiSelector.PoiEntry(modelData.anchorIds, modelData.anchorNames,
            modelData.name, model.timestamp,
            ((FurnitureNode) SceneNode.getRoot((SceneNode) model)).getFurnitureId(),
            new com.badlogic.gdx.math.Vector2(view.getX(), view.getY()), modelData.shaded, modelData.position,
            modelData.rotation, renderMode));
  }

  public final boolean isActive() {
    return model != null && modelData != null;
  }

  public final void clearVisibility() {
    visibility.publish(false);
  }
}
