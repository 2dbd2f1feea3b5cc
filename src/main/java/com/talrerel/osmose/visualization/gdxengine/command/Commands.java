package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongArray;
import com.google.common.annotations.GwtIncompatible;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.commands.CmdInfoPOI;
import com.talrerel.osmose.visualization.gdxengine.commands.FreezeBackgroundCapture;
import com.talrerel.osmose.visualization.gdxengine.commands.LoadMaskCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.LoadModelCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.LoadParamCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.UnloadCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.NamedImage;
import com.talrerel.osmose.visualization.gdxengine.lineeditor.NamedPoints;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelGroup;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.loader.error.ExceptionBus;
import com.talrerel.reactive.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Static entry points for queueing commands and reading engine signals.
 */
public final class Commands
{

  /**
   * Queue an animated load command without delay.
   */
  public static void flushQueue ()
  {
    // Throws NullPointerException if no factory instance exists; check isInitialized first.
    CommandFactory.instance.createDelayed(true);
  }

  /**
   * @param modes   models list
   * @param loaded  flag for loaded resources
   * @param success callback
   * @param error   callback
   */
  @GwtIncompatible
  public static void loadModels (final List<Model3D<File>> modes,
                                 final boolean loaded,
                                 final SuccessCallback success,
                                 final ErrorCallback error)
  {
    try {
      final CommandFactory factory = CommandFactory.instance;
      // A null list is turned into FileNotFoundException so it reaches the error callback instead
      // of throwing; the callback itself must not be null.
      if (modes == null) {
        throw new FileNotFoundException("Model3D files list is null");
      }
      final LoadModelCommand command = new LoadModelCommand(factory.context);
      command.setLoaded(loaded);
      command.setCallbacks(success, error);

      for (final Model3D<File> mode : modes) {
        final File f = mode.primary;
        // Shade models may have no file; every other type needs a file with a non-empty name.
        if (mode.type != Model3D.Type.shade) {
          if (f == null || f.getName().isEmpty()) {
            throw new FileNotFoundException("Model3D file is null");
          }
        }
        // A bad entry aborts the whole batch before enqueueing, so no partial load is queued, but
        // earlier entries stay registered on the discarded command.
        command.register(mode);
      }
      factory.enqueue(command);
    } catch (final FileNotFoundException e) {
      error.onError(e);
    }
  }

  /**
   * Load supported 3D models from accessories into the engine.
   *
   * @param modes   models
   * @param success callback
   * @param error   callback
   * @see Model3D
   */
  public static void loadModelParams (final List<ModelGroup<File>> modes,
                                      final SuccessCallback success,
                                      final ErrorCallback error)
  {
    try {
      final CommandFactory factory = CommandFactory.instance;
      if (modes == null) {
        throw new FileNotFoundException("ModelParam files list is null");
      }
      final LoadParamCommand command = new LoadParamCommand(factory.context);
      command.setCallbacks(success, error);
      for (final ModelGroup<File> mode : modes) {
        final File f = mode.primary;
        if (mode.type != Model3D.Type.shade) {
          if (f == null || f.getName().isEmpty()) {
            throw new FileNotFoundException("ModelParam file is null");
          }
        }
        command.register(mode);
      }
      factory.enqueue(command);
    } catch (final FileNotFoundException e) {
      error.onError(e);
    }
  }

  /**
   * Access static range selection command factory.
   *
   * @param onError if a critical error occurred
   * @param poiId       item id.
   * @param accessoryId accessory id
   * @param visible     visual state
   */
  public static void enqueueRange (final ErrorCallback onError,
                                   final long poiId,
                                   final long accessoryId,
                                   boolean visible)
  {
    CommandFactory.instance.createRange(onError, poiId, accessoryId, visible);
  }

  /**
   * Get error signal.
   */
  public static Observable<Exception> getErrors ()
  {
    // Returns null instead of throwing if the bus cannot be obtained; callers must check for null.
    try {
      return ExceptionBus.getInstance().errors;
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Tells if the engine is ready to receive commands.
   */
  public static boolean isInitialized ()
  {
    return CommandFactory.instance != null;
  }

  /**
   * @param accessoryName name of accessory
   * @param poiId         item id
   * @param accId         accessory id
   * @param flush         flag for reloaded resources
   * @param success       callback
   * @param error         callback
   */
  public static void loadSceneFile (final String accessoryName,
                                    final long poiId,
                                    final long accId,
                                    final boolean flush,
                                    final SuccessCallback success,
                                    final ErrorCallback error)
  {
    final CommandFactory factory = CommandFactory.instance;
    final UnloadCommand command = new UnloadCommand(factory.context);
    command.resetSelection = flush;
    command.setCallbacks(success, error);
    command.accessoryName = accessoryName;
    command.furnitureId = poiId;
    command.accessoryIndex = accId;
    factory.enqueue(command);
  }

  /**
   * Get picked item ids
   *
   * @return observable of picking states
   */
  public static Observable<LongArray> getPickedIds ()
  {
    // A NullPointerException anywhere along the chain, such as before the engine or scene exists,
    // yields null rather than an exception; the other getters below follow the same rule.
    try {
      return CommandFactory.instance.context.scene.stackManager.selectionIds;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get picked ids updates
   *
   * @return ModelPicking signal
   * @see ModelPlacer.ModelUpdate
   */
  public static Observable<ModelPlacer.ModelUpdate> getSelectionChanges ()
  {
    try {
      return CommandFactory.instance.context.scene.updates;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get visibility signal
   *
   * @return observable of visibility flags
   */
  public static Observable<Boolean> getVisibilityFlags ()
  {
    try {
      return CommandFactory.instance.context.scene.helper.clicked;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get capturing signal
   *
   * @return image signal
   */
  public static Observable<Pixmap> getPixmapSignal ()
  {
    try {
      return CommandFactory.instance.context.viewManager.screenshots;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get model state signal
   *
   * @return ModelSnapshot updates
   * @see ModelSnapshot
   */
  public static Observable<ModelSnapshot> getInterfaceSignal ()
  {
    try {
      return CommandFactory.instance.context.snapshots;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get boolean flag signal of the interaction state
   *
   * @return observable of flag values
   */
  public static Observable<Boolean> getFlagB ()
  {
    try {
      return CommandFactory.instance.context.interactionState.addPoiEvent;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get second boolean flag signal of the interaction state
   *
   * @return observable of flag values
   */
  public static Observable<Boolean> getFlagC ()
  {
    try {
      return CommandFactory.instance.context.interactionState.closePoiEvent;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Access information displaying command factory.
   *
   * @param onError if a critical error occurred
   * @param poiId item id.
   * @param visible selection state
   */
  public static void enqueueSelect (final ErrorCallback onError, final long poiId, final boolean visible)
  {
    final CommandFactory factory = CommandFactory.instance;
    final CmdInfoPOI command = new CmdInfoPOI(factory.context);
    command.poiId = poiId;
    command.visible = visible;
    command.setCallbacks(null, onError);
    factory.enqueue(command);
  }

  /**
   * Access background capturing command factory.
   *
   * @param onError if a critical error occurred
   * @param snapshot      target of the capture
   */
  @GwtIncompatible
  public static void enqueueModelSetter (final ErrorCallback onError, final ModelSnapshot snapshot)
  {
    final CommandFactory factory = CommandFactory.instance;
    final FreezeBackgroundCapture command = new FreezeBackgroundCapture(factory.context);
    command.backgroundTarget = snapshot;
    command.setCallbacks(null, onError);
    factory.enqueue(command);
  }

  /**
   * Access mask loading command factory.
   *
   * @param onExecuted if a critical error occurred
   * @param pixMap    mask image
   */
  @GwtIncompatible
  public static void enqueueImageSet (final ErrorCallback onExecuted, final Pixmap pixMap)
  {
    final CommandFactory factory = CommandFactory.instance;
    final LoadMaskCommand command = new LoadMaskCommand(factory.context);
    command.mask = pixMap;
    command.setCallbacks(null, onExecuted);
    factory.enqueue(command);
  }

  /**
   * Get named image signal
   *
   * @return observable of named images
   * @see NamedImage
   */
  public static Observable<NamedImage> getStateSignal ()
  {
    try {
      return CommandFactory.instance.context.layoutEngine.thumbnails;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get edit actions signal
   *
   * @return observable of edit action arrays
   */
  public static Observable<ShapeEditorCallback.EditAction[]> getStateArraySignal ()
  {
    try {
      return CommandFactory.instance.context.layoutEngine.lastActions;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get model highlighting signal
   *
   * @return observable of model snapshots
   */
  public static Observable<ModelSnapshot> getHighlightSignal ()
  {
    try {
      return CommandFactory.instance.context.pointerSource.cameraController.listeners;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get item position according to its bounds
   *
   * @param itemId id of selected item
   * @return Vector3 value, zero vector if no such item
   */
  public static Vector3 getPosition (final long itemId)
  {
    // Three outcomes: the center of the item's bounds, a zero vector when the item is unknown, or
    // null when the engine is not ready.
    try {
      final FurnitureNode item = CommandFactory.instance.context.scene.findItem(itemId);
      if (item != null) {
        return item.getMaxBounds().updateSimplex(new Vector3());
      }
      return new Vector3();
    } catch (final NullPointerException e) {
      return null;
    }
  }

  /**
   * Get named points signal
   *
   * @return observable of named points
   */
  public static Observable<NamedPoints> getBoundsSignal ()
  {
    try {
      return CommandFactory.instance.context.connector.snapshots;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Get vertex positions signal
   *
   * @return observable of 2D vector lists
   */
  public static Observable<List<Vector2>> getVertexSignal ()
  {
    try {
      return CommandFactory.instance.context.snapper.vertices;
    } catch (NullPointerException e) {
      return null;
    }
  }

  public interface ErrorCallback
  {
    /**
     * Operate on raised error.
     *
     * @param exception type
     */
    void onError (final Exception exception);
  }

  public interface SuccessCallback
  {
    /**
     * Function called after crossing the queue.
     */
    void onSuccess ();
  }
}
