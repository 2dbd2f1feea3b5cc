/*
 * Drives a project and its parts through loading into the 3D scene as a state machine over
 * ConfiguratorState, with modelState tracking whether the 3D mode is ready. load builds a
 * DownloadQueue under the MODELS key and either parks in WAITING_FOR_3D or goes on to
 * onDataLoaded3D, which finishLoading also resumes once the engine reports the mode as loaded.
 * onDataLoaded3D sets the capture background and then tries updateFurnitures, addFurnitures and
 * onStateLoaded in turn. addPart and removePart run their jobs one at a time through the
 * pendingLoads queue under the PARTS key, and updateState derives the resulting state from the
 * state manager's part events. Every method reaches the scene, dialogs and bus through the shared
 * configurator field.
 */
package com.talrerel.osmose.core.app.state;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonWriter;
import com.google.common.base.Optional;
import com.google.common.primitives.Longs;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.texture.StreamedTexture;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.osmose.core.exception.ExportException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ModelConverters;
import com.talrerel.osmose.core.support.ObservableBridge;
import com.talrerel.osmose.core.support.ParallelTaskRunner;
import com.talrerel.osmose.core.support.ProjectLoadHelper;
import com.talrerel.osmose.core.support.RetryObservable;
import com.talrerel.osmose.core.support.Unzipper;
import com.talrerel.osmose.core.app.project.actions.AddPartAction;
import com.talrerel.osmose.core.app.project.actions.DownloadQueue;
import com.talrerel.osmose.core.app.project.actions.RemovePartAction;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.chooser.Toolbox;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.data.NamedString;
import com.talrerel.osmose.core.configuration.loading.ConfigurationLoader;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.FileNames;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.function.BiFunction;
import com.talrerel.osmose.core.function.Consumer;
import com.talrerel.osmose.core.function.ResultCallable;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.FreezeBackgroundCapture;
import com.talrerel.osmose.visualization.gdxengine.commands.SetPoiMenuCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetScreenDimensionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetZoomCommand;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelView;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.loader.error.FurnitureNoRoomException;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class ConfiguratorModel
{
    /**
     * Current phase. It starts ABSENT, and the two flags on each value tell callers whether an
     * operation or a whole-furniture load is under way. Entry points check it and refuse calls
     * that arrive in the wrong phase, reporting an error rather than throwing.
     */
    public ConfiguratorState state = ConfiguratorState.ABSENT;
    /**
     * Tells whether the 3D mode is ready. The constructor sets NOT_LOADED, finishLoading switches
     * it to LOADED, and switchMode drops it back to NOT_LOADED before asking for another mode. The
     * success handler in load reads it to decide between waiting and going straight on to the 3D
     * step.
     */
    public ConfiguratorModel.ModelLoadState modelState;
    /**
     * Every dialog, state manager, bus, toolbox and listener is reached through this controller.
     * Asynchronous callbacks treat null as detached and return early through isAttached; most
     * other methods dereference it directly, so it must be set before they run.
     */
    public ViewerController configurator;
    /**
     * FIFO of part jobs, each pairing a Single with the runnable to call if that job is disposed
     * before it ends; the runnable may be null. The head is the job currently subscribed.
     * ConcurrentLinkedQueue allows offer, remove and peek from any thread without locking, but its
     * size() walks the whole queue.
     */
    private final ConcurrentLinkedQueue<Pair<Single<?>, Runnable>> pendingLoads;
    /**
     * Counts 3D furniture loads started by addFurnitures and not yet ended. onStateLoaded and
     * rollbackModelError decrement it, and addFurnitures clamps it at 0 before incrementing.
     * Dialogs are only closed once it is 0 or below. Example: two additive loads raise it to 2;
     * the first completion leaves 1 and stays LOADING_IN_3D; the second reaches 0 and calls
     * updateState.
     */
    public int pendingCount;

    public ConfiguratorModel()
    {
        this.pendingLoads = new ConcurrentLinkedQueue<>();
        // With modelState NOT_LOADED, the first finishLoading after construction passes its check
        // without a report. state already starts ABSENT from its initializer.
        this.modelState = ConfiguratorModel.ModelLoadState.NOT_LOADED;
    }

    /**
     * Only the asynchronous callbacks call this, so a result arriving after the controller was
     * dropped is ignored instead of dereferencing null.
     */
    private boolean isAttached()
    {
        return configurator != null;
    }

    //#################################################################################################################
    //  State management
    //#################################################################################################################

    public enum ConfiguratorState
    {
        /**
         * No project loaded and nothing running; finishLoading only refreshes the room display in
         * this state.
         */
        ABSENT(false, false),
        /**
         * The download queue for a whole project is being built. finishLoading leaves it alone
         * because the success handler in load checks modelState itself.
         */
        LOADING_DATA(true, true),
        /**
         * The project data is ready but the 3D mode is not. finishLoading picks this state up and
         * moves to LOADING_IN_3D.
         */
        WAITING_FOR_3D(true, true),
        /**
         * Project models are being pushed into the engine; onStateLoaded ends this state once
         * pendingCount reaches 0.
         */
        LOADING_IN_3D(true, true),
        /**
         * Idle with a project shown. Part additions and removals are accepted in this state and in
         * the two part states below.
         */
        DISPLAYED(false, false),
        /**
         * Part files are being fetched or removed from cache. An operation is running, but the
         * flag for furniture loading is false.
         */
        LOADING_PART_DATA(true, false),
        /**
         * Part models are being loaded into or removed from the scene. updateState chooses between
         * this and LOADING_PART_DATA from the pending part events.
         */
        LOADING_PARTS_IN_3D(true, false),
        ;

        private final boolean isFurnitureLoadingInProgress;
        private final boolean isOperationInProgress;

        /**
         * The parameters are, in order, the operation flag and then the furniture flag, matching
         * the (operation, furniture) pairs written in the constants above.
         */
        ConfiguratorState(final boolean isOperationOngoing, final boolean isFurnitureLoadingInProgress)
        {
            this.isOperationInProgress = isOperationOngoing;
            this.isFurnitureLoadingInProgress = isFurnitureLoadingInProgress;
        }

        public final boolean isOperationInProgress()
        {
            return isOperationInProgress;
        }

        public final boolean isFurnitureLoadingInProgress()
        {
            return isFurnitureLoadingInProgress;
        }
    }

    /**
     * Finishes any pending mode load first, so a state such as WAITING_FOR_3D moves on before the
     * reset. It then marks the model as not loaded and opens the loading dialog for newMode with
     * no cancel action. The engine's next finishLoading completes the switch.
     */
    public final void switchMode(final Mode3d newMode)
    {
        if (!modelState.equals(ModelLoadState.LOADED))
        {
            finishLoading();
        }
        modelState = ModelLoadState.NOT_LOADED;
        configurator.dialogs.startLoading(newMode, Optional.absent());
    }

    //#################################################################################################################
    //  Load targets
    //#################################################################################################################

    public enum LoadTarget
    {
        MODELS,
        PARTS,
    }

    //#################################################################################################################
    //  3D mode management
    //#################################################################################################################

    public enum ModelLoadState
    {
        NOT_LOADED,
        LOADED;

        ModelLoadState()
        {
        }
    }

    /**
     * Called when the 3D mode is ready. It flips modelState, acts on the current state, and makes
     * the room configuration follow the mode. When the engine is initialized it also configures
     * the camera, points and screen areas and rewires every engine signal. The loading dialog
     * closes last.
     */
    public final void finishLoading()
    {
        switch (modelState)
        {
            case NOT_LOADED:
                modelState = ModelLoadState.LOADED;
                break;
            default:
                // A second call while already LOADED is reported silently and otherwise ignored,
                // so modelState stays LOADED and the state handling below still runs.
                ConfiguratorController.getOptions().onReport(ErrorReport
                        .silent(new IllegalStateException("ConfiguratorModel.onFinishLoading3DMode() called when 3D state = "
                                + modelState.toString()))
                        .addRecap(configurator.stateManager.currentChange)
                        .report
                );
                break;
        }
        boolean shouldRefreshRoomConfiguration;
        switch (state)
        {
            // Nothing was waiting on the 3D mode here, so only the room display has to be brought
            // in line with the mode.
            case ABSENT:
            case DISPLAYED:
                shouldRefreshRoomConfiguration = true;
                break;
            // load finished its download before the mode was ready and parked here. The pending
            // change is copied before refreshPendingChange, so onDataLoaded3D works on a snapshot
            // that the refresh cannot alter.
            case WAITING_FOR_3D:
                state = ConfiguratorState.LOADING_IN_3D;
                final ProjectState updateData = configurator.stateManager.pendingChange.copy();
                configurator.stateManager.refreshPendingChange();
                onDataLoaded3D(updateData);
                shouldRefreshRoomConfiguration = false;
                break;
            // The download is still running. Its success handler will see modelState LOADED and
            // call onDataLoaded3D itself, so nothing starts here.
            case LOADING_DATA:
                shouldRefreshRoomConfiguration = false;
                break;
            // Part states and LOADING_IN_3D are reported silently, but the room display is still
            // refreshed, as for an idle project.
            default:
                ConfiguratorController.getOptions().onReport(ErrorReport
                        .silent(new IllegalStateException("ConfiguratorModel.onFinishLoading3DMode() called when model state = "
                                + state.toString()))
                        .addRecap(configurator.stateManager.currentChange)
                        .report
                );
                shouldRefreshRoomConfiguration = true;
                break;
        }
        if (shouldRefreshRoomConfiguration)
        {
            // When the mode shows the room, a hidden room is put back into the scene. Otherwise a
            // displayed room is taken out, and only after the engine succeeds does the project
            // mark it hidden; an engine failure goes through showRemoveError.
            if (configurator.stateManager.mode.displayRoomConfiguration())
            {
                if (configurator.stateManager.currentChange.project.hasHiddenRoomConfiguration())
                {
                    // roomConfiguration(true) is read only after hasHiddenRoomConfiguration
                    // returned true, so get() has a value here. The copy is what gets added to the
                    // scene.
                    final Configuration configuration = configurator.stateManager.currentChange.project.roomConfiguration(true).get().copy();
                    configurator.addConfigurations(Lists.newArrayList(new Configuration[]{configuration}));
                }
            }
            else
            {
                // roomConfiguration(false) returns only a room that is displayed; when it is
                // absent there is nothing to take out of the scene.
                final Optional<Configuration> optional = configurator.stateManager.currentChange.project.roomConfiguration(false);
                if (optional.isPresent())
                {
                    // The same call shape as the configuration unloads in updateFurnitures: no
                    // anchor target, the room's id, -1 for the parent, and no reload.
                    Commands.loadSceneFile(null, optional.get().instanceId(), -1L, false,
                            () -> configurator.stateManager.currentChange.project.hideRoomConfiguration(),
                            e -> showRemoveError(e, configurator.stateManager.currentChange)
                    );
                }
            }
        }
        // The engine publishes each item's placement after a move, a turn or a snap; it reaches
        // the project, and a move of a configuration the project has not received yet waits for
        // the change that brings it (applyProjectChange).
        if (Commands.isInitialized())
        {
            // The camera follows touches, and turns by itself once left alone for the demo
            // rotation delay (the trackball's auto-focus delay: 0 ignores every touch).
            final SetZoomCommand demoRotation = new SetZoomCommand(CommandFactory.instance.context);
            demoRotation.zoom = ConfiguratorController.getOptions().getCameraSetting(Scene3dView.CameraSetting.DEMO_ROTATION_DELAY).floatValue();
            CommandFactory.instance.enqueue(demoRotation);
            // The points' display mode the options chose (with the accessory menu, its tool).
            final SetPoiMenuCommand poiMenu = new SetPoiMenuCommand(CommandFactory.instance.context);
            poiMenu.menuType = ConfiguratorController.getOptions().getDisplayMode();
            CommandFactory.instance.enqueue(poiMenu);
            // The screen areas the points of interest use, focused or closed: the whole 3D view, as
            // PoiController starts with (a tapped point is framed in it).
            final SetScreenDimensionCommand areas = new SetScreenDimensionCommand(CommandFactory.instance.context);
            // The chained assignment makes all three bounds share one Rectangle. It is sized from
            // the screen at the moment finishLoading runs, so a later resize is only picked up on
            // the next finishLoading.
            areas.sceneBounds = areas.focusBounds = areas.cameraBounds = new Rectangle(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            CommandFactory.instance.enqueue(areas);
            // Each follow call replaces the subscription stored under its key, so the
            // finishLoading that follows every mode switch rewires the handlers instead of
            // stacking them. Placements are merged into movedConfigurations before
            // moveConfigurations reads them.
            follow("Moved configurations", Commands.getSelectionChanges(), update -> {
                configurator.stateManager.movedConfigurations.putAll(ModelConverters.toPlacements(update.models));
                configurator.stateManager.moveConfigurations(configurator.stateManager.currentChange.project);
            });
            // The items picked in the scene (tapped, or added to a multi-selection) are the project's selection.
            follow("Picked configurations", Commands.getPickedIds(),
                    ids -> configurator.stateManager.updateInstances(Longs.asList(ids.toArray()), true));
            // The mask editor's undo/redo/clear state reaches the scene, whose drawing buttons follow it.
            follow("Drawing actions", Commands.getStateArraySignal(), configurator.stateManager::setDisplayedElements);
            // The line editor's validated lines are kept on the capture they were drawn on.
            follow("Capture lines", Commands.getBoundsSignal(), lines -> DataLayer.environments().saveLines(
                    configurator.stateManager.currentChange.project.environment().currentBaseCapture().get(),
                    new NamedString(lines.name)));
            // The verticality editor's camera, once validated, is the capture's.
            follow("Capture verticality", Commands.getHighlightSignal(), configurator.captureHandlers::onVerticality);
            // The mask editor's drawing, once validated, is the capture's mask.
            follow("Capture mask", Commands.getStateSignal(), configurator.captureHandlers::onMask);
            // A configuration point tapped in the scene opens the toolbox's chooser for its place.
            follow("Configuration points", CommandFactory.instance.context.scene.renderer.poiQueue, configurator.toolbox::setPoiEntry);
        }
        // Closing the dialog comes after the room refresh and the signal wiring, so the scene is
        // fully connected when the dialog disappears.
        configurator.dialogs.finishLoading();
    }

    /** Hands each value the engine publishes on the signal to the handler, on the options' scheduler, under the key. */
    private <T> void follow(final String key, final com.talrerel.reactive.Observable<T> signal,
            final io.reactivex.functions.Consumer<T> handler)
    {
        // ObservableBridge turns the engine's signal into an Rx stream, and observeOn moves each
        // delivery onto the scheduler from the options. replaceSubscription disposes any earlier
        // subscription under the same key, which limits each key to one live handler.
        configurator.getBus().replaceSubscription(key, ObservableBridge.fromSubscribable(signal)
                .observeOn(ConfiguratorController.getOptions().getDisposable())
                .subscribe(handler));
    }

    // Global configuration Load management

    public final void reset()
    {
        // Every queued job's discard callback runs, the head's included, so parts still marked as
        // loading or unloading are cancelled. The queue is cleared before PARTS is disposed; the
        // head's disposal then finds nothing to remove and starts no successor.
        for (final Pair<Single<?>, Runnable> pair : pendingLoads)
        {
            if (pair.second != null)
            {
                pair.second.run();
            }
        }
        pendingLoads.clear();
        configurator.getBus().disposeKey(LoadTarget.MODELS);
        configurator.getBus().disposeKey(LoadTarget.PARTS);
        // After both subscription keys are dropped, the shared task executor is reset, the state
        // manager's tasks and pending change are discarded, and the state returns to ABSENT, so
        // the next load starts from nothing. load calls this whenever a project load is already in
        // progress, and the loading dialog calls it on cancel.
        ParallelTaskRunner.resetExecutor();
        configurator.stateManager.clearTasks();
        configurator.stateManager.refreshPendingChange();
        state = ConfiguratorState.ABSENT;
    }

    // Parts loading calls

    public final void addItem(final long configId, final Optional<PartChooserItem> opt)
    {
        // opt.get() throws when the item is absent, so callers must pass a present chooser item.
        // The shade and accessory lists handed on are empty.
        configurator.addItemToConfiguration(configId, opt.get(), Collections.emptyList(), Collections.emptyList());
    }

    public static void resetTheme(final AddPartAction action)
    {
        // Resets the theme instance of the action's configuration, passing false to reset.
        action.configuration.themeInstance().reset(false);
    }

    /**
     * Puts a part into an accessory slot. It finds the accessory already in that slot, removes
     * every listed shade found in the configuration, clears the shades' targets in the assembly
     * theme, and then removes the slot's current part with a refresh. All removals are blocking,
     * so they happen in this order before the callback reports true. Any exception goes to the
     * callback instead.
     */
    final void addAccessory(final long configId, final FurniturePart part, final List<PartInstance> shades,
                            final boolean rebuildRequired, final SingleEmitter<Boolean> callback)
    {
        try
        {
            Optional<FurniturePart> optional = this.configurator.stateManager.findPart(configId, part.relationship(), ModelType.accessory, false);
            // A single-element list with the compatibility target id. Both kinds of removal action
            // below share it as their furnitureIds.
            final List<Long> targetIds = Lists.newArrayList(new Long[]{part.relationship().compatibility().targetId});
            final Set<PartInstance> compatibles = Sets.newHashSet();
            for (final PartInstance shade : shades)
            {
                final Optional<FurniturePart> compatibleOptional = this.configurator.stateManager.findPart(configId, shade, ModelType.accessory, false);
                // Every shade is recorded even when findPart finds nothing for it, so its target
                // is still cleared in the theme further down.
                compatibles.add(shade);
                if (compatibleOptional.isPresent())
                {
                    // If no accessory occupies the slot, the first shade found becomes the part
                    // removed at the end.
                    if (!optional.isPresent())
                    {
                        optional = compatibleOptional;
                    }
                    final RemovePartAction removePartAction = new RemovePartAction(this.configurator, configId);
                    removePartAction.part = compatibleOptional.get();
                    removePartAction.partChooserItem = Optional.absent();
                    removePartAction.furnitureIds = targetIds;
                    removePartAction.refreshRequired = false;
                    // With refreshRequired false, collectAccessories puts this part itself in the
                    // removal list. With rebuildRequired true, a failed or unsupported removal is
                    // neither reported nor shown to the user.
                    removePartAction.rebuildRequired = true;
                    // Blocking mode runs collectAccessories and the unload inline, so each shade
                    // is dealt with before the final action. If the state is not DISPLAYED or a
                    // part state, removePart reports an unload error and returns without throwing.
                    this.removePart(removePartAction, true);
                }
            }
            final RemovePartAction removePartAction = new RemovePartAction(this.configurator, configId);
            for (final PartInstance compatible : compatibles)
            {
                // The targets are cleared through this action's configuration before removePart
                // runs, so the removal works on a theme without those shade targets.
                removePartAction.configuration.assemblyThemeInstance().clearTarget(Modifiable.ModifiableType.ACCESSORIES, compatible);
            }
            removePartAction.furnitureIds = targetIds;
            // Falls back to the incoming part when neither an existing accessory nor a matching
            // shade was found.
            removePartAction.part = (optional.isPresent() ? optional.get() : part);
            removePartAction.partChooserItem = Optional.absent();
            // refreshRequired true leaves the part itself out of the list; only what
            // findRemovableAccessories returns is removed. rebuildRequired is taken from the
            // caller.
            removePartAction.refreshRequired = true;
            removePartAction.rebuildRequired = rebuildRequired;
            this.removePart(removePartAction, true);
            // true is emitted once the removals have been issued. The scene removals themselves
            // finish later, through loadSceneFile callbacks.
            callback.onSuccess(true);
        }
        catch (Exception ex)
        {
            callback.onError(ex);
        }
    }

    public final void addPart(final AddPartAction action, final Flowable<FurniturePart> dataSource, final List<PartInstance> accessories)
    {
        // Parts are accepted only on a displayed project or while another part operation runs. Any
        // other state raises a quiet load error naming the action's part, or no part, and nothing
        // is queued.
        switch (this.state)
        {
            case DISPLAYED:
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D:
                break;
            default:
                this.showPartLoadErrorQuietly(new IllegalStateException("ConfiguratorModel.addPart() called when state = " + this.state.toString()), action.configuration.instanceId(), action.part.isPresent() ? Lists.newArrayList(new FurniturePart[]{action.part.get()}) : Lists.newArrayList(), action.partChooserItem);
                return;
        }
        System.out.println("Configurator parts : start adding.");
        this.state = ConfiguratorState.LOADING_PART_DATA;
        // With a concrete part the part itself is marked as loading; without one, only the chooser
        // item's element is marked.
        if (action.part.isPresent()) {
            this.configurator.stateManager.applyPartAction(SceneController.PartAction.WILL_LOAD_FROM_CACHE, action.configuration, action.part.get(), action.partChooserItem);
        }
        else {
            this.configurator.stateManager.applyElementAction(SceneController.PartAction.WILL_LOAD_FROM_CACHE, action.configuration, action.partChooserItem);
        }
        // The parts marked as loading. The discard, success and error callbacks share this set, so
        // each one finishes or cancels exactly these parts. Being a set, a part that arrives both
        // as action.part and from dataSource is counted once.
        final Set<FurniturePart> loaded = Sets.newHashSet();
        if (action.part.isPresent()) {
            loaded.add(action.part.get());
            final long configId = action.configuration.instanceId();
            final FurniturePart partToDownload = action.part.get();
            // This configuration job goes into the queue before the items job. Because
            // pendingLoads runs one job at a time, the items job below starts only after this one
            // ends or is disposed. It has no discard callback.
            final Single<?> configurationLoad = Single.create(new ConfigurationSubscriber(this, configId, partToDownload, accessories));
            this.enqueue(configurationLoad, null);
        }
        // Runs when the queued load is disposed before it finishes, for example on reset. It
        // cancels every part still marked as loading.
        final Runnable discardCallback = () -> {
            System.out.println("Configurator parts : disposed.");
            for (final FurniturePart furniturePart : loaded) {
                this.configurator.stateManager.applyPartAction(SceneController.PartAction.CANCEL_LOADING, action.configuration, furniturePart, action.partChooserItem);
            }
        };
        // toList waits until dataSource completes. Parts already marked are skipped, so
        // action.part, marked above, is not marked twice.
        final Single itemsLoad = dataSource.toList().flatMap(parts -> {
            System.out.println("Configurator parts : received all parts.");
            for (final FurniturePart furniturePart : parts) {
                if (!loaded.contains(furniturePart)) {
                    this.configurator.stateManager.applyPartAction(SceneController.PartAction.WILL_LOAD_FROM_CACHE, action.configuration, furniturePart, action.partChooserItem);
                    loaded.add(furniturePart);
                }
            }
            // For an element-only action, the chooser item is reported as added as soon as its
            // parts list has arrived.
            if (!action.part.isPresent()) {
                this.configurator.stateManager.applyElementAction(SceneController.PartAction.ADDED, action.configuration, action.partChooserItem);
            }
            this.state = ConfiguratorState.LOADING_PART_DATA;
            // Progress goes to the element task keyed by configuration id and chooser item, and
            // the listener is told only when updateVersion reports a change. Without a chooser
            // item, progress is not shown anywhere.
            final ParallelTaskRunner.ProgressCounter progressCounter = new ParallelTaskRunner.ProgressCounter((total, current) -> {
                final SceneController stateManager = this.configurator.stateManager;
                final Configuration configuration = action.configuration;
                final Optional<PartChooserItem> partChooserItem = action.partChooserItem;
                if (partChooserItem.isPresent()) {
                    final SceneController.ElementTask t = stateManager.elementTasks.get(SceneController.ElementTask.computeKey(configuration.instanceId(), partChooserItem.get()));
                    if (t != null) {
                        final Optional<SceneController.ElementTask> downloadTask = Optional.of(t);
                        if (downloadTask.isPresent() && SceneController.ElementTask.updateVersion(downloadTask.get(), total, current)) {
                            stateManager.listener.onElementTaskChanged(downloadTask.get());
                        }
                    }
                }
            });
            // The configuration copy carried by the action is the source of parent instance
            // states. A further copy serves as the single map key passed to buildScene.
            final Configuration filteredConfig = action.configurationCopy;
            final List<Accessory> accessoriesToRemove = Lists.newArrayList();
            final List<Pair<Shade, InstanceState>> shadesToRemove = Lists.newArrayList();
            final Configuration assemblyConfig = filteredConfig.copy();
            // getClass().equals matches exact classes only, so a subclass of Accessory or Shade
            // takes the report branch and is not downloaded. Each shade is paired with the
            // instance state of its location's parent.
            for (final FurniturePart p : parts) {
                if (p.getClass().equals(Accessory.class)) {
                    accessoriesToRemove.add((Accessory) p);
                } else if (p.getClass().equals(Shade.class)) {
                    final Shade s = (Shade) p;
                    shadesToRemove.add(new Pair<>(s, filteredConfig.instanceState(p.relationship().location().parentId)));
                } else {
                    // An unknown part type is reported silently and skipped; the other parts still
                    // load.
                    ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Unknow part type, cannot download models !")).report);
                }
            }
            // Pairs the parts list with the built DownloadQueue and runs the build on the
            // computation scheduler, chained behind a reset of the shared runner with this
            // progress counter.
            return ParallelTaskRunner.resetAndChainLoad(progressCounter, Single.zip(Single.just((List<FurniturePart>) parts), Single.create((SingleOnSubscribe<DownloadQueue>) emitter -> {
                try {
                    // Each map holds at most one entry, because the configuration goes to either
                    // the parametric side or the typed side. No documents or whole configurations
                    // are passed and automatic positioning is off, so buildScene only queues these
                    // accessories and shades.
                    final Map<Configuration, List<Accessory>> typedAssemblyItems = Maps.newHashMapWithExpectedSize(1);
                    final Map<Configuration, List<Accessory>> parametricAssemblyItems = Maps.newHashMapWithExpectedSize(1);
                    final Map<Configuration, List<Pair<Shade, InstanceState>>> typedShadeItems = Maps.newHashMapWithExpectedSize(1);
                    final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShadeItems = Maps.newHashMapWithExpectedSize(1);
                    if (assemblyConfig.isParametric()) {
                        parametricAssemblyItems.put(assemblyConfig, accessoriesToRemove);
                        parametricShadeItems.put(assemblyConfig, shadesToRemove);
                    } else {
                        typedAssemblyItems.put(assemblyConfig, accessoriesToRemove);
                        typedShadeItems.put(assemblyConfig, shadesToRemove);
                    }
                    final DownloadQueue queue = ModelAssembler.buildScene(Collections.emptyList(), typedAssemblyItems, typedShadeItems,
                            Collections.emptyList(), parametricAssemblyItems, parametricShadeItems, Collections.emptyList(), false);
                    // A job disposed while building receives no value.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(queue);
                    }
                } catch (Exception e) {
                    // When classifyError returns SILENCE, the emitter signals nothing. The Single
                    // then neither succeeds nor fails, and the job stays at the head of the queue
                    // until it is disposed.
                    if (!((RetryObservable.RetryDecision) RetryObservable.classifyError(e, true, -1).first).equals(RetryObservable.RetryDecision.SILENCE)) {
                        emitter.onError(e);
                    }
                }
            }), (List<FurniturePart> first, DownloadQueue second) -> new Pair<>(first, second)).subscribeOn(io.reactivex.schedulers.Schedulers.computation()));
        });
        // Runs once the parts and their queue are ready. Only the part states go on to the 3D
        // load; any other state raises a quiet error. Whatever happens, every marked part then
        // finishes cache loading.
        final io.reactivex.functions.Consumer<Pair> itemsLoadCallback = downloadData -> {
            if (!this.isAttached()) {
                return;
            }
            System.out.println("Configurator parts : loaded.");
            final long configId = action.configuration.instanceId();
            final List<FurniturePart> parts = (List<FurniturePart>) downloadData.first;
            final Optional<PartChooserItem> partChooserItem = action.partChooserItem;
            final DownloadQueue queue = (DownloadQueue) downloadData.second;
            switch (this.state) {
                case LOADING_PART_DATA:
                case LOADING_PARTS_IN_3D: {
                    this.state = ConfiguratorState.LOADING_PARTS_IN_3D;
                    final ViewerController controller = this.configurator;
                    // In the configuration or themes toolbox, each accessory listener's selection
                    // is cleared. onShow is called only when the data version enables the shade
                    // product range.
                    final boolean configurationMode = controller.toolbox.getMode().equals(Toolbox.ToolboxMode.CONFIGURATION) || controller.toolbox.getMode().equals(Toolbox.ToolboxMode.THEMES);
                    if (configurationMode) {
                        for (final AccessoryListener listener : controller.listeners.accessoryListeners) {
                            listener.clearSelection();
                            if (DataLayer.version().getVersion().displayShadeProductRange) {
                                listener.onShow();
                            }
                        }
                    }
                    // Without an initialized engine this callback never calls onPartAdded, and the
                    // state stays LOADING_PARTS_IN_3D.
                    if (Commands.isInitialized()) {
                        // Nothing needs loading, so the parts count as added at once.
                        if (!queue.hasPending()) {
                            this.onPartAdded(configId, parts, partChooserItem);
                            break;
                        }
                        for (final FurniturePart part : parts) {
                            // The configuration is looked up again by id; if it is gone, null is
                            // passed to applyPartAction.
                            this.configurator.stateManager.applyPartAction(SceneController.PartAction.WILL_ADD_IN_3D, this.configurator.stateManager.currentChange.findConfiguration(configId).orNull(), part, partChooserItem);
                        }
                        // A single completion callback. With visualizations it is handed only to
                        // loadModelParams, otherwise only to loadModels, so onPartAdded runs once
                        // per job.
                        final Commands.SuccessCallback partLoaded = () -> this.onPartAdded(configId, parts, partChooserItem);
                        if (queue.hasModels()) {
                            try {
                                // A failure to prepare model files is reported quietly, and the
                                // break skips both the model load and the parameter load.
                                prepareModelFiles(queue.models);
                            }
                            catch (Exception e) {
                                this.showPartLoadErrorQuietly(e, configId, parts, partChooserItem);
                                break;
                            }
                            // false is passed where addFurnitures passes the change's
                            // isReplacement(). Model failures go to FailureForwarder with the same
                            // ids, parts and chooser item.
                            Commands.loadModels(queue.models, false, queue.hasVisualizations() ? null : partLoaded, new FailureForwarder(this, configId, parts, partChooserItem));
                        }
                        if (queue.hasVisualizations()) {
                            // A failure to load visualization parameters is reported as an
                            // in-scene load error.
                            Commands.loadModelParams(queue.visualizations, partLoaded, e -> this.showPartLoadError(e, configId, parts, partChooserItem));
                        }
                        break;
                    }
                    break;
                }
                default: {
                    this.showPartLoadErrorQuietly(new IllegalStateException("ConfiguratorModel.onPartModelLoaded() called when state = " + this.state.toString()), configId, parts, partChooserItem);
                    break;
                }
            }
            // Every marked part finishes cache loading, whichever branch ran. Clearing the set
            // means a later discard of this job cancels nothing.
            for (final FurniturePart next : loaded) {
                this.configurator.stateManager.applyPartAction(SceneController.PartAction.FINISH_CACHE_LOADING, action.configuration, next, action.partChooserItem);
            }
            loaded.clear();
        };
        // The loaded set is copied into a new list before it is cleared, so the report still names
        // the parts. Every callback in action.callbacks then runs.
        final io.reactivex.functions.Consumer<Throwable> errorCallback = e -> {
            if (!this.isAttached()) {
                return;
            }
            System.out.println("Configurator parts : error.");
            this.showPartLoadErrorQuietly(e, action.configuration.instanceId(), Lists.newArrayList(loaded), action.partChooserItem);
            loaded.clear();
            final Runnable[] callbacks = action.callbacks;
            for (final Runnable callback : callbacks) {
                callback.run();
            }
        };
        // The callbacks are attached before queueing. The discard callback cancels the marked
        // parts if the job is disposed first.
        this.enqueue(itemsLoad.doOnSuccess(itemsLoadCallback).doOnError(errorCallback), discardCallback);
    }

    final void onAddPartError(final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt, final Exception e)
    {
        // Reports the failure as an in-scene load error for these parts.
        showPartLoadError(e, configId, parts, opt);
    }

    private void onPartAdded(final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt)
    {
        // Only the part states accept completion. Any other state is reported silently, and the
        // parts stay marked.
        switch (this.state)
        {
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D:
                break;
            default:
                ConfiguratorController.getOptions().onReport(ErrorReport
                        .silent(new IllegalStateException("ConfiguratorModel.onPartDisplayed() called when 3D state = "
                                + this.state.toString()))
                        .addRecap(this.configurator.stateManager.currentChange)
                        .addParts(parts)
                        .report);
                return;
        }
        final Optional<Configuration> optional = this.configurator.stateManager.currentChange.findConfiguration(configId);
        // A theme item's configuration has its theme's loading ended before the parts are marked
        // as added.
        if (optional.isPresent() && opt.isPresent() && opt.get().type().equals(PartChooserItem.PartChooserItemType.THEME_ITEM)) {
            optional.get().themeInstance().endLoadingFor(opt.get().theme());
        }
        for (final FurniturePart part : parts) {
            // optional.orNull() is passed even when the configuration is no longer found. What
            // applyPartAction does with that value is decided there.
            this.configurator.stateManager.applyPartAction(SceneController.PartAction.ADDED, optional.orNull(), part, opt);
        }
        // The configuration is saved and then re-added to the state manager. Both steps look it up
        // by id, so a configuration removed meanwhile is skipped.
        this.saveConfiguration(configId);
        if (optional.isPresent()) {
            this.configurator.stateManager.addConfiguration(optional.get());
        }
        // The state is recomputed from the part events, so it stays in a part state while other
        // parts are still pending.
        this.updateState();
    }

    public final void removePart(final RemovePartAction action, final boolean blocking)
    {
        // Builds the list of parts to remove. refreshRequired false adds the action's part itself.
        // For an accessory, findRemovableAccessories adds the dependent accessories, with
        // currentPartChecker telling which accessory currently fills an instance. Other part types
        // return only what is already in the list.
        final ResultCallable<List<FurniturePart>> collectAccessories = () -> {
            final List<FurniturePart> partsToRemove = Lists.newArrayList();
            if (!action.refreshRequired) {
                partsToRemove.add(action.part);
            }
            switch (action.part.partType()) {
                case accessory: {
                    final ConfigurationLoader accessoryService = DataLayer.configurations();
                    final Configuration configuration = action.configuration;
                    final FurniturePart part = action.part;
                    final List<Long> furnitureIds = action.furnitureIds;
                    final BiFunction<Configuration, PartInstance, Optional<FurniturePart>> currentPartChecker =
                            (config, instance) -> this.configurator.stateManager.findPart(config.instanceId(), instance, ModelType.accessory, true);
                    if (part.partType() == ModelType.accessory) {
                        partsToRemove.addAll(accessoryService.findRemovableAccessories(configuration, (Accessory) part, furnitureIds, currentPartChecker));
                        return partsToRemove;
                    }
                    throw new IllegalArgumentException("Unsupported part type for item unloading : " + part.partType());
                }
                default:
                    break;
            }
            return partsToRemove;
        };
        switch (this.state)
        {
            case DISPLAYED:
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D:
                break;
            default:
                // Outside a displayed project or a part state, an unload error with no parts is
                // raised and nothing is marked.
                this.showPartUnloadError(new IllegalStateException("ConfiguratorModel.removePart() called when state = "
                        + this.state.toString()), action.configuration.instanceId(), Lists.newArrayList(), action.partChooserItem, action.rebuildRequired);
                return;
        }
        this.state = ConfiguratorState.LOADING_PART_DATA;
        this.configurator.stateManager.applyPartAction(SceneController.PartAction.WILL_UNLOAD_FROM_CACHE, action.configuration, action.part, action.partChooserItem);
        final Set<FurniturePart> unloaded = Sets.newHashSet();
        // Cache unloading of the action's part finishes first. Then each removed part is taken out
        // of the scene. Removed parts are recorded in unloaded so a discard can mark them as
        // failed.
        final Consumer<List<FurniturePart>> onItemsUnloaded = furnitures -> {
            if (!this.isAttached()) {
                return;
            }
            this.configurator.stateManager.applyPartAction(SceneController.PartAction.FINISH_CACHE_UNLOADING, action.configuration, action.part, action.partChooserItem);
            unloaded.addAll(furnitures);
            this.state = ConfiguratorState.LOADING_PART_DATA;
            for (final FurniturePart part : furnitures) {
                boolean unsupported;
                // The accessory case only breaks inside the initialized branch. Without an
                // initialized engine it falls through to default, so the part counts as
                // unsupported.
                switch (part.partType()) {
                    case accessory: {
                        final PartInstance.PartLocation location = part.relationship().location();
                        if (Commands.isInitialized()) {
                            this.configurator.stateManager.applyPartAction(SceneController.PartAction.WILL_REMOVE_FROM_3D, action.configuration, part, action.partChooserItem);
                            // Takes the accessory out of the scene at its first target's anchor,
                            // under its configuration and parent location, with no reload. Success
                            // marks it removed, saves the configuration and recomputes the state.
                            // Failure is reported as an in-scene unload error.
                            Commands.loadSceneFile(location.firstTargetAsAnchor().targetFor3D(), action.configuration.instanceId(), location.parentId, false, () -> {
                                final long instanceId = action.configuration.instanceId();
                                final Optional<PartChooserItem> partChooserItem = action.partChooserItem;
                                switch (this.state) {
                                    case LOADING_PART_DATA:
                                    case LOADING_PARTS_IN_3D: {
                                        final Optional<Configuration> optional = this.configurator.stateManager.currentChange.findConfiguration(instanceId);
                                        this.configurator.stateManager.applyPartAction(SceneController.PartAction.REMOVED, optional.orNull(), part, partChooserItem);
                                        this.saveConfiguration(instanceId);
                                        if (optional.isPresent()) {
                                            this.configurator.stateManager.addConfiguration(optional.get());
                                        }
                                        this.updateState();
                                        break;
                                    }
                                    default: {
                                        ConfiguratorController.getOptions().onReport(ErrorReport
                                                .silent(new IllegalStateException("ConfiguratorModel.onPartRemoved() called when state = "
                                                        + this.state.toString()))
                                                .addRecap(this.configurator.stateManager.currentChange)
                                                .addParts(Lists.newArrayList(new FurniturePart[]{part}))
                                                .report);
                                        break;
                                    }
                                }
                            }, e -> this.reportPartError(e, action.configuration.instanceId(), Lists.newArrayList(new FurniturePart[]{part}), action.partChooserItem, true, true, action.rebuildRequired));
                            unsupported = false;
                            break;
                        }
                    }
                    default: {
                        unsupported = true;
                        break;
                    }
                }
                // rebuildRequired suppresses the report for unsupported parts, just as it
                // suppresses the user-facing report in reportPartError.
                if (unsupported && !action.rebuildRequired) {
                    ConfiguratorController.getOptions().onReport(ErrorReport
                            .silent(new IllegalArgumentException("ConfiguratorModel.removeParts() called with invalid part"))
                            .addRecap(this.configurator.stateManager.currentChange)
                            .addParts(Lists.newArrayList(new FurniturePart[]{part}))
                            .report);
                }
            }
        };
        // Blocking mode runs collectAccessories and the unload on the calling thread without
        // queueing. Exceptions reach the caller, which addAccessory catches.
        if (blocking) {
            onItemsUnloaded.accept(collectAccessories.call());
            return;
        }
        // If the job is disposed first, each part already taken from cache is marked as an unload
        // failure.
        final Runnable discardCallback = () -> {
            for (final FurniturePart part : unloaded) {
                this.configurator.stateManager.applyPartAction(SceneController.PartAction.UNLOADING_FROM_CACHE_ERROR, action.configuration, part, action.partChooserItem);
            }
        };
        // Single.just evaluates collectAccessories here, at the call, not when the job starts. An
        // exception from it leaves removePart directly instead of reaching failureCallback.
        final Single<List<FurniturePart>> itemsUnload = Single.just(collectAccessories.call());
        final io.reactivex.functions.Consumer<Throwable> failureCallback = e -> {
            if (!this.isAttached()) {
                return;
            }
            this.showPartUnloadError(e, action.configuration.instanceId(), Lists.newArrayList(), action.partChooserItem, action.rebuildRequired);
            unloaded.clear();
        };
        this.enqueue(itemsUnload.doOnSuccess((io.reactivex.functions.Consumer<List<FurniturePart>>) onItemsUnloaded::accept).doOnError(failureCallback), discardCallback);
    }

    /**
     * A job starts only when it is the sole entry after the offer. Example: with an empty queue,
     * job A makes the size 1 and runs at once. Job B, offered while A runs, makes the size 2 and
     * waits until A's disposal removes A and starts B.
     */
    private void enqueue(final Single<?> observable, final Runnable discardCallback)
    {
        this.pendingLoads.offer(new Pair<>(observable, discardCallback));
        if (this.pendingLoads.size() == 1) {
            this.runNext(observable, discardCallback);
        }
    }

    /**
     * Subscribes to a job and builds the hook that advances the queue. It runs once, on success,
     * on error or on disposal. Only disposal also runs the job's discard callback.
     */
    private void runNext(final Single<?> observable, final Runnable discardCallback)
    {
        final List<Runnable> disposals = Lists.newArrayList();
        disposals.add(() -> {
            // Removal works by Pair equality on the same observable and callback. Only when the
            // removal succeeds is the next head started, so a job already dropped by reset cannot
            // restart the queue.
            if (this.pendingLoads.remove(new Pair<>(observable, discardCallback))) {
                final Pair<Single<?>, Runnable> nextPending = this.pendingLoads.peek();
                if (nextPending != null) {
                    this.runNext(nextPending.first, nextPending.second);
                }
            }
        });
        // Runs the queued disposal once. Clearing the list turns later calls into no-ops, for
        // example a disposal that follows a success.
        final Runnable dispose = () -> {
            for (final Runnable disposal : disposals) {
                disposal.run();
            }
            disposals.clear();
        };
        final KeyedSubscriptions bus = this.configurator.getBus();
        final LoadTarget part = LoadTarget.PARTS;
        final io.reactivex.functions.Action onDispose = () -> {
            if (discardCallback != null) {
                discardCallback.run();
            }
            dispose.run();
        };
        // The values passed to these lambdas are ignored, because the job's own doOnSuccess and
        // doOnError have already run by then.
        final io.reactivex.disposables.Disposable subscription = observable.doOnDispose(onDispose).subscribe(next -> dispose.run(), e -> dispose.run());
        // A job that ended during subscribe has already started the next head under the same key.
        if (!disposals.isEmpty()) {
            bus.replaceSubscription(part, subscription);
        }
    }

    private void showPartLoadError(final Throwable e, final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt)
    {
        // An in-scene load failure: parts are marked LOADING_IN_3D_ERROR.
        this.reportPartError(e, configId, parts, opt, true, false, false);
    }

    private void showPartLoadErrorQuietly(final Throwable e, final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt)
    {
        // Despite the name, a report is still shown. What differs is the mark:
        // LOADING_FROM_CACHE_ERROR instead of the in-scene error.
        this.reportPartError(e, configId, parts, opt, false, false, false);
    }

    private void showPartUnloadError(final Throwable e, final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt, final boolean rebuildRequired)
    {
        // Marks parts UNLOADING_FROM_CACHE_ERROR and shows no report to the user when
        // rebuildRequired is set.
        this.reportPartError(e, configId, parts, opt, false, true, rebuildRequired);
    }

    /**
     * Marks the parts, recomputes the state if a part operation was running, and then, unless a
     * rebuild is required, shows a report with a subject chosen by exception type and opens the
     * part chooser selection.
     */
    private void reportPartError(final Throwable e, final long configId, final List<FurniturePart> parts, final Optional<PartChooserItem> opt, final boolean inScene, final boolean removing, final boolean rebuildRequired)
    {
        final Configuration configuration = this.configurator.stateManager.currentChange.findConfiguration(configId).orNull();
        for (final FurniturePart part : parts) {
            // The flags select one of four marks: in-scene with removing gives
            // UNLOADING_IN_3D_ERROR, in-scene alone gives LOADING_IN_3D_ERROR, removing alone
            // gives UNLOADING_FROM_CACHE_ERROR, and neither gives LOADING_FROM_CACHE_ERROR.
            this.configurator.stateManager.applyPartAction(inScene ? (removing ? SceneController.PartAction.UNLOADING_IN_3D_ERROR : SceneController.PartAction.LOADING_IN_3D_ERROR) : (removing ? SceneController.PartAction.UNLOADING_FROM_CACHE_ERROR : SceneController.PartAction.LOADING_FROM_CACHE_ERROR), configuration, part, opt);
        }
        switch (this.state) {
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                this.updateState();
                break;
            }
            default:
                break;
        }
        if (!rebuildRequired) {
            final ErrorReport errorReport = ErrorReport.displayed(e).addRecap(this.configurator.stateManager.currentChange).addParts(parts);
            // The first matching test picks the subject. The two model exceptions are tested with
            // instanceof, while ExportException and NetworkException must match their exact type.
            if (e instanceof AccessoryException) {
                errorReport.setSubject(Model.instance().text(Strings.ERROR_ON_ACCESSORY));
            }
            else if (e instanceof AccessoryNoRoomException) {
                // Accessory failures caused by a missing room are shown to the user but not
                // logged.
                errorReport.disableLogging();
                errorReport.setSubject(Model.instance().text(Strings.ERROR_ON_ACCESSORY_NO_ROOM));
            }
            else if (ExportException.isExactType(e)) {
                errorReport.setSubject(Model.instance().text(Strings.ERROR_ON_ELEMENT_DOWNLOAD));
            }
            else if (NetworkException.isExactType(e)) {
                errorReport.setSubject(Model.instance().text(Strings.ERROR_ON_ELEMENT_NOT_ENOUGH_SPACE));
            }
            else {
                errorReport.setSubject(Model.instance().text(Strings.ERROR_ON_ELEMENT));
            }
            ConfiguratorController.getOptions().onReport(errorReport.report);
            ConfiguratorController.getOptions().openDestinations(Scene3dView.Destination.PART_CHOOSER_SELECTION);
        }
    }

    private void updateState()
    {
        // Cache steps win over 3D steps. Example: one LOADING_IN_3D event and one
        // UNLOADING_FROM_CACHE event give LOADING_PART_DATA. With no loading event at all the
        // state becomes DISPLAYED, which also ends LOADING_IN_3D when onStateLoaded calls this.
        for (final List<SceneController.PartEvent> events : this.configurator.stateManager.partEvents.values()) {
            for (final SceneController.PartEvent event : events) {
                if (SceneController.PartEvent.stepOf(event).equals(SceneController.PartLoadingStep.LOADING_FROM_CACHE)
                        || SceneController.PartEvent.stepOf(event).equals(SceneController.PartLoadingStep.UNLOADING_FROM_CACHE)) {
                    this.state = ConfiguratorState.LOADING_PART_DATA;
                    return;
                }
            }
        }
        for (final List<SceneController.PartEvent> events : this.configurator.stateManager.partEvents.values()) {
            for (final SceneController.PartEvent event : events) {
                if (SceneController.PartEvent.stepOf(event).equals(SceneController.PartLoadingStep.LOADING_IN_3D)
                        || SceneController.PartEvent.stepOf(event).equals(SceneController.PartLoadingStep.UNLOADING_FROM_3D)) {
                    this.state = ConfiguratorState.LOADING_PARTS_IN_3D;
                    return;
                }
            }
        }
        this.state = ConfiguratorState.DISPLAYED;
    }

    private void saveConfiguration(final long configId)
    {
        // The configuration is saved through the current options only if it still exists; an
        // unknown id is ignored.
        final Optional<Configuration> optional = this.configurator.stateManager.currentChange.findConfiguration(configId);
        if (optional.isPresent()) {
            DataLayer.currentOptions().loadConfiguration(optional.get());
        }
    }

    //#################################################################################################################
    //  Loading routines
    //#################################################################################################################

    public final void load(final ProjectState data)
    {
        // Starts a whole-project load. A project load already running is reset and its dialog
        // closed, the change is stored as pending, and the download queue is built under the
        // MODELS key. The success handler then waits for the 3D mode or goes straight to
        // onDataLoaded3D.
        switch (this.state)
        {
            case LOADING_DATA:
            case WAITING_FOR_3D:
            case LOADING_IN_3D:
            {
                this.reset();
                this.configurator.dialogs.finishLoading();
                break;
            }
            default:
                break;
        }
        // The change is stored before switchModeIfNeeded, which may store it again and ask for
        // another mode. finishLoading then resumes from this pending change.
        this.configurator.stateManager.pendingChange = data;
        this.switchModeIfNeeded(data);
        // An additive change shown in a mode without the room has its incoming room hidden before
        // anything is built.
        if (data.changeType.isAdditive() && !this.configurator.stateManager.mode.displayRoomConfiguration())
        {
            data.project.hideRoomConfiguration();
        }
        this.state = ConfiguratorState.LOADING_DATA;
        // Cancelling the loading dialog calls reset.
        this.configurator.dialogs.startLoading(this.configurator.stateManager.mode, Optional.of((Action) this::reset));
        final List<Configuration> configurations = new ArrayList<>(5);
        configurations.addAll(data.project.allConfigurations());
        final List documents = Lists.newArrayList();
        // A server capture contributes its photo as a document to download. The capture and photo
        // get() calls require both to be present.
        if (data.project.environment().type().equals(EnvironmentType.SERVER_CAPTURE))
        {
            final ServerCapture capture = data.project.environment().serverCaptures().capture().get();
            final Photo photo = capture.photo().get();
            documents.add(photo.asDocument());
        }
        final List<Configuration> typedDocItems = Lists.newArrayListWithCapacity(2);
        final Map<Configuration, List<Accessory>> typedAssemblyItems = Maps.newHashMapWithExpectedSize(10);
        final Map<Configuration, List<Pair<Shade, InstanceState>>> typedShadeItems = Maps.newHashMapWithExpectedSize(6);
        final List<Configuration> parametricDocItems = Lists.newArrayListWithCapacity(2);
        final Map<Configuration, List<Accessory>> parametricAssemblyItems = Maps.newHashMapWithExpectedSize(10);
        final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShadeItems = Maps.newHashMapWithExpectedSize(6);
        // Each configuration goes to the parametric or the typed side. Every configuration is
        // mapped to its accessories and to its shades paired with their parent's instance state.
        for (final Configuration c : configurations)
        {
            final List<Configuration> docItems;
            final Map<Configuration, List<Accessory>> assemblyItems;
            final Map<Configuration, List<Pair<Shade, InstanceState>>> shadeItems;
            if (c.isParametric())
            {
                docItems = parametricDocItems;
                assemblyItems = parametricAssemblyItems;
                shadeItems = parametricShadeItems;
            }
            else
            {
                docItems = typedDocItems;
                assemblyItems = typedAssemblyItems;
                shadeItems = typedShadeItems;
            }
            docItems.add(c);
            assemblyItems.put(c, Lists.newArrayList(c.accessories().values()));
            final List<Pair<Shade, InstanceState>> shadeList = Lists.newArrayList();
            for (final Shade shade : c.shades().values()) {
                shadeList.add(new Pair<>(shade, c.instanceState(shade.relationship().location().parentId)));
            }
            shadeItems.put(c, shadeList);
        }
        final boolean isAutomaticPositioning = data.changeType.automaticPositioning();
        // Replaces any earlier project download under MODELS. Progress prints current * 100 /
        // total as an integer; for example, 3 of 12 prints 25.
        this.configurator.getBus().replaceSubscription(
                LoadTarget.MODELS,
                ParallelTaskRunner.chainLoad(
                        new ParallelTaskRunner.ProgressCounter((total, current) -> System.out.println("Downloading furniture data : " + current * 100L / total)),
                        Single.create((SingleOnSubscribe<DownloadQueue>) emitter -> {
                            try {
                                final DownloadQueue queue = ModelAssembler.buildScene(typedDocItems, typedAssemblyItems, typedShadeItems, parametricDocItems, parametricAssemblyItems, parametricShadeItems, documents, isAutomaticPositioning);
                                if (!emitter.isDisposed()) {
                                    emitter.onSuccess(queue);
                                }
                            }
                            catch (Exception e) {
                                // A SILENCE decision leaves the Single without a signal, so
                                // neither handler below runs.
                                final RetryObservable.RetryDecision retry = (RetryObservable.RetryDecision) RetryObservable.classifyError(e, true, -1).first;
                                if (!retry.equals(RetryObservable.RetryDecision.SILENCE)) {
                                    emitter.onError(e);
                                }
                            }
                        })
                ).subscribe(
                        stateLoad -> {
                            // Only LOADING_DATA accepts the queue. Any other state gets an
                            // ERROR_ON_MODEL report. Download errors choose a subject: an exact
                            // ExportException means a download error, an exact NetworkException
                            // means not enough space, and anything else is a generic model error.
                            switch (this.state)
                            {
                                case LOADING_DATA:
                                    switch (this.modelState)
                                    {
                                        case NOT_LOADED:
                                        {
                                            // The queue is stored, and finishLoading resumes from
                                            // here once the 3D mode is ready.
                                            this.state = ConfiguratorState.WAITING_FOR_3D;
                                            this.configurator.stateManager.downloadQueue.addAll(stateLoad);
                                            break;
                                        }
                                        case LOADED:
                                        {
                                            // The 3D mode is already ready, so the same steps as
                                            // finishLoading's WAITING_FOR_3D branch run at once.
                                            this.state = ConfiguratorState.LOADING_IN_3D;
                                            this.configurator.stateManager.downloadQueue.addAll(stateLoad);
                                            final ProjectState updateData = this.configurator.stateManager.pendingChange.copy();
                                            this.configurator.stateManager.refreshPendingChange();
                                            this.onDataLoaded3D(updateData);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    this.showModelError(new IllegalStateException("ConfiguratorModel.on3dDataLoaded() called when state = " + this.state.toString()), Strings.ERROR_ON_MODEL, this.configurator.stateManager.pendingChange);
                                    break;
                            }
                        }
                        , e -> this.showModelError(e, ExportException.isExactType(e) ? Strings.ERROR_ON_MODEL_DOWNLOAD : (NetworkException.isExactType(e) ? Strings.ERROR_ON_MODEL_NOT_ENOUGH_SPACE : Strings.ERROR_ON_MODEL), data)
        ));
    }

    /**
     * Hides and unfocuses the toolbox, then needs an initialized engine. A pending mode switch
     * stops here. Otherwise the capture background is set for clean or non-furniture changes. Then
     * updateFurnitures, addFurnitures and onStateLoaded are tried in turn until one handles the
     * change.
     */
    private void onDataLoaded3D(final ProjectState newChange)
    {
        this.configurator.toolbox.setToolboxDisplay(false, true);
        this.configurator.toolbox.setFocused(false, true);
        if (!Commands.isInitialized())
        {
            // Without an engine only the toolbox is hidden, and the state remains LOADING_IN_3D.
            return;
        }
        this.configurator.stateManager.changeState = newChange.changeType;
        // When another mode is needed, the change waits in pendingChange for finishLoading to
        // bring it back.
        if (this.switchModeIfNeeded(newChange))
        {
            return;
        }
        final boolean isFurnitureActionRebuild = (newChange.changeType.isClean() || !newChange.changeType.changesFurnitures());
        if (isFurnitureActionRebuild)
        {
            if (this.configurator.stateManager.mode.displayCapture())
            {
                // Reduces to !pendingRefresh, since displayCapture was already checked.
                // switchModeIfNeeded sets pendingRefresh for capture environments, so the old
                // capture is then ignored and overrideCapture becomes true.
                final boolean updateCapture = this.configurator.stateManager.mode.displayCapture() && !this.configurator.stateManager.pendingRefresh;
                final EnvironmentManager oldEnvironment = this.configurator.stateManager.currentChange.project.environment();
                final EnvironmentManager newEnvironment = newChange.project.environment();
                Optional oldCapture;
                Optional oldMask;
                if (updateCapture)
                {
                    oldCapture = oldEnvironment.currentCapture();
                    if (oldCapture.isPresent())
                    {
                        // Only user and white-page captures have their masks compared.
                        switch (oldEnvironment.type())
                        {
                            case USER_CAPTURE:
                            case WHITEPAGE_CAPTURE:
                                oldMask = (oldCapture.isPresent() ? Optional.fromNullable(((BaseCapture) oldCapture.get()).mask()) : Optional.absent());
                                break;
                            default:
                                oldMask = Optional.absent();
                                break;
                        }
                    }
                    else
                    {
                        oldMask = Optional.absent();
                    }
                }
                else
                {
                    oldCapture = Optional.absent();
                    oldMask    = Optional.absent();
                }
                Optional newCapture;
                switch (newEnvironment.type())
                {
                    case SERVER_CAPTURE:
                        newCapture = newEnvironment.serverCaptures().capture();
                        break;
                    case USER_CAPTURE:
                        newCapture = newEnvironment.userCaptures().first();
                        break;
                    case WHITEPAGE_CAPTURE:
                        newCapture = newEnvironment.whitePageCaptures().capture();
                        break;
                    default:
                        newCapture = Optional.absent();
                        break;
                }

                // A capture without a photo to display makes the controller treat the project as
                // deleted, and no background is set.
                if (!newCapture.isPresent() || !((Capture) newCapture.get()).photoToDisplay().isPresent())
                {
                    this.configurator.onProjectDeleted(new IllegalStateException("Invalid project capture"));
                }
                else
                {
                    // The background is replaced when there was no old capture or the photo to
                    // display differs.
                    final boolean overrideCapture = !oldCapture.isPresent() || !CommonUtils.objectsEqual(((Capture) newCapture.get()).photoToDisplay(), ((Capture) oldCapture.get()).photoToDisplay());
                    BaseCapture loadedCapture;
                    switch (newEnvironment.type())
                    {
                        case SERVER_CAPTURE:
                        {
                            final ModelView view = new ModelView();
                            final ServerCapture serverCapture = (ServerCapture) newCapture.get();
                            try
                            {
                                // The view's width and height fields carry the focal length and
                                // sensor height. The snapshot holds position in min, forward
                                // (0,0,-1) in max, up (0,1,0) in center, and the vertical field of
                                // view in radius. Example: focal 35, sensor 24 gives atan(24/70) *
                                // 2 ≈ 0.66 rad ≈ 37.8°.
                                view.width = serverCapture.focalLength().floatValue();
                                view.height = serverCapture.sensorHeight().floatValue();
                                view.position = ModelConverters.toVector3(serverCapture.position());
                                view.rotation = ModelConverters.toQuaternion(serverCapture.rotation());
                                view.image = new Pixmap(new FileHandle(serverCapture.photoToDisplay().get()));
                                final CommandFactory factory = CommandFactory.instance;
                                final FreezeBackgroundCapture freezeBackground = new FreezeBackgroundCapture(factory.context);
                                final ModelSnapshot snapshot = new ModelSnapshot();
                                snapshot.min.set(view.position);
                                snapshot.max.set(0.0f, 0.0f, -1.0f).mul(view.rotation);
                                snapshot.center.set(0.0f, 1.0f, 0.0f).mul(view.rotation);
                                // vertical field of view in degrees
                                snapshot.radius = (float) (Math.atan(view.height / (view.width * 2.0f)) * 2.0) * MathUtils.radiansToDegrees;
                                final Quaternion rot = new Quaternion();
                                // A -90° turn about X is applied to the position and both
                                // directions; it maps (0,1,0) to (0,0,-1) and (0,0,-1) to
                                // (0,-1,0). The directions are then renormalized.
                                rot.setFromAxis(1.0f, 0.0f, 0.0f, -90.0f);
                                snapshot.min.mul(rot);
                                snapshot.max.mul(rot).nor();
                                snapshot.center.mul(rot).nor();
                                snapshot.image = view.image;
                                freezeBackground.backgroundTarget = snapshot;
                                freezeBackground.setCallbacks(null, null);
                                factory.enqueue(freezeBackground);
                                // The image is set with no mask for server captures.
                                Commands.enqueueImageSet(e -> ConfiguratorController.getOptions().onReport(ErrorReport.silent(e).report), null);
                                this.configurator.stateManager.pendingRefresh = false;
                                // null skips the generic snapshot block below, which server
                                // captures do not use.
                                loadedCapture = null;
                            }
                            catch (Exception e)
                            {
                                this.showModelError(e, Strings.ERROR_PROJECT_INVALID, newChange);
                                loadedCapture = null;
                            }
                            break;
                        }
                        case USER_CAPTURE:
                            loadedCapture = (BaseCapture) newCapture.get();
                            break;
                        case WHITEPAGE_CAPTURE:
                            loadedCapture = (BaseCapture) newCapture.get();
                            break;
                        default:
                            loadedCapture = null;
                            break;
                    }
                    if (loadedCapture != null)
                    {
                        final ModelSnapshot snapshot = new ModelSnapshot();
                        // Reduces to: the photo changed, or the mask differs by objectsEqual. When
                        // neither holds, the background and mask are left as they are.
                        if (overrideCapture || (!overrideCapture && !CommonUtils.objectsEqual(loadedCapture.mask(), oldMask)))
                        {
                            try
                            {
                                // Same field layout as the server path: direction in max, field of
                                // view in radius, position in min and up in center, all taken from
                                // the capture instead of being derived.
                                snapshot.max = ModelConverters.toVector3(loadedCapture.getCameraDirection());
                                snapshot.radius = loadedCapture.getFov();
                                snapshot.min = ModelConverters.toVector3(loadedCapture.getCameraPosition());
                                snapshot.center = ModelConverters.toVector3(loadedCapture.getCameraUp());
                                snapshot.image = new Pixmap(new FileHandle(loadedCapture.photoToDisplay().get()));
                                Commands.enqueueModelSetter(null, snapshot);
                                showMask(loadedCapture);
                                this.configurator.stateManager.pendingRefresh = false;
                            }
                            catch (Exception e)
                            {
                                this.showModelError(e, Strings.ERROR_PROJECT_INVALID, newChange);
                            }
                        }
                    }
                }
            }
        }
        // applyProject always returns false, so its result is not checked and the furniture steps
        // always follow.
        this.applyProject(newChange);
        // A non-additive furniture change is finished by updateFurnitures; addFurnitures handles
        // additive furniture changes; anything else goes straight to onStateLoaded.
        if (this.updateFurnitures(newChange))
        {
            return;
        }
        if (this.addFurnitures(newChange))
        {
            return;
        }
        this.onStateLoaded(newChange);
    }

    private void showModelError(final Throwable e, Strings subject, final ProjectState newData)
    {
        // Once no furniture load is pending, the state is recomputed and every dialog closed.
        // Otherwise the state stays LOADING_IN_3D for the loads still running.
        if (this.pendingCount <= 0)
        {
            this.updateState();
            if (this.isAttached())
            {
                this.configurator.dialogs.endAllStates();
            }
        }
        else
        {
            this.state = ConfiguratorState.LOADING_IN_3D;
        }
        // A furniture no-room error overrides whatever subject the caller chose.
        if (e instanceof FurnitureNoRoomException)
        {
            subject = Strings.ERROR_ON_MODEL_NO_ROOM;
        }
        if (this.isAttached())
        {
            ConfiguratorController.getOptions().onReport(ErrorReport.displayed(e).setSubject(Model.instance().text(subject)).addRecap(newData).report);
        }
    }

    /**
     * Decrements pendingCount before showModelError, so the last failing load closes the dialogs.
     * It then undoes configurations this change already added, puts back the saved room copies,
     * and stops a running script.
     */
    private void rollbackModelError(final Throwable e, final Strings subject, final ProjectState newData, final List<Configuration> extraConfigurations)
    {
        --this.pendingCount;
        this.showModelError(e, subject, newData);
        try
        {
            final SceneController stateManager = this.configurator.stateManager;
            final ProjectState currentData = stateManager.currentChange;
            boolean removedConfigurations;
            // addedConfigurationIds is filled by the success callbacks in updateFurnitures.
            // Clearing it after prepareRemoval means a second rollback of the same change removes
            // nothing.
            if (newData.addedConfigurationIds.isEmpty())
            {
                removedConfigurations = false;
            }
            else
            {
                final ArrayList<Long> removedIds = newData.addedConfigurationIds;
                currentData.prepareRemoval(newData, removedIds);
                newData.addedConfigurationIds.clear();
                removedConfigurations = true;
            }
            if (removedConfigurations)
            {
                // The project is copied before the change is applied, so dispatchChange receives
                // both the old and the new project.
                final Project oldProject = stateManager.currentChange.project.copy();
                newData.applyChangesTo(stateManager.currentChange, true);
                stateManager.dispatchChange(newData, oldProject, stateManager.currentChange.project, true);
            }
        }
        catch (Exception reportError)
        {
            // A failure while rolling back is reported silently, and the room and script steps
            // still run.
            ConfiguratorController.getOptions().onReport(ErrorReport.silent(reportError).report);
        }
        for (final Configuration configuration : extraConfigurations)
        {
            // A room among the extras means the current room is hidden before its saved copy is
            // added back.
            if (configuration.isRoom())
            {
                this.configurator.stateManager.currentChange.project.hideRoomConfiguration();
            }
        }
        if (!extraConfigurations.isEmpty())
        {
            this.configurator.addConfigurations(extraConfigurations);
        }
        final ReportController scriptRunner = this.configurator.scriptRunner;
        // A running script records the error under its name and is finished.
        if (scriptRunner.isRunning())
        {
            String s = "TalrerelScripts : Loading error for" + scriptRunner.currentScriptName();
            System.out.println(s);
            scriptRunner.errors.add(new Pair<>("An error occured for" + scriptRunner.currentScriptName(), e));
            scriptRunner.finishScript();
        }
    }

    private void showRemoveError(final Throwable e, final ProjectState newData)
    {
        // Unlike showModelError, dialogs are always closed here, and the report recaps both the
        // current change and the new one.
        if (this.pendingCount <= 0)
        {
            this.updateState();
        }
        this.configurator.dialogs.endAllStates();
        ConfiguratorController.getOptions().onReport(ErrorReport.displayed(e).setSubject(Model.instance().text(Strings.ERROR_ON_MODEL_REMOVE)).addRecap(this.configurator.stateManager.currentChange).addRecap(newData)
                .report);
    }

    /**
     * Decides whether the change needs another 3D mode. An explicit mode3d wins. Clean changes
     * follow the environment, and non-clean changes only switch for white-page drafts. A needed
     * switch clears mode3d, stores the change as pending, asks the controller for the mode, and
     * returns true.
     */
    private boolean switchModeIfNeeded(final ProjectState data)
    {
        Mode3d newMode = null;
        if (data.mode3d.isPresent())
        {
            newMode = data.mode3d.get();
        }
        else if (data.changeType.isClean())
        {
            Mode3d suggestedMode = ProjectLoadHelper.resolveMode(data);
            switch (data.project.environment().type())
            {
                case ROOM_3D:
                case WHITEPAGE_DRAFT:
                    newMode = suggestedMode;
                    break;
                case USER_CAPTURE:
                case SERVER_CAPTURE:
                case WHITEPAGE_CAPTURE:
                    // Capture environments also set pendingRefresh, which makes onDataLoaded3D
                    // replace the background even when the mode is the same.
                    this.configurator.stateManager.pendingRefresh = true;
                    newMode = suggestedMode;
                    break;
                default:
                    // Any other environment switches only when the current mode or the suggested
                    // one needs a specific environment.
                    if (this.configurator.stateManager.mode.needsSpecificEnvironment() || suggestedMode.needsSpecificEnvironment())
                    {
                        newMode = suggestedMode;
                    }
            }
        }
        else
        {
            switch (data.project.environment().type())
            {
                case WHITEPAGE_DRAFT:
                    newMode = ProjectLoadHelper.resolveMode(data);
                    break;
                default:
                    break;
            }
        }
        // A resolved mode equal to the current one leaves everything unchanged and returns false.
        if (newMode != null && newMode != this.configurator.stateManager.mode)
        {
            data.mode3d = Optional.absent();
            this.configurator.stateManager.pendingChange = data;
            this.configurator.supportsMode(newMode);
            return true;
        }
        return false;
    }

    public static void showMask(final BaseCapture capture)
    {
        // A valid mask is sent as an image; otherwise null is sent.
        Commands.enqueueImageSet(e -> ConfiguratorController.getOptions().onReport(ErrorReport.silent(e).report), capture.mask().isValid() ? new Pixmap(new FileHandle(capture.mask().maskAsImage.get())) : null);
    }

    /**
     * Shows the change through the capture handlers' view. A failure is reported as an invalid
     * project. The result is always false.
     */
    private boolean applyProject(final ProjectState data)
    {
        try
        {
            this.configurator.captureHandlers.getView().showMessage(data);
        }
        catch (Exception ex)
        {
            this.showModelError(ex, Strings.ERROR_PROJECT_INVALID, data);
        }
        return false;
    }

    /**
     * Collects the configurations to unload: every current one for a clean change, the old room
     * when shouldDisplayRoom holds, and the removed ones for a negative change. Each is passed to
     * loadSceneFile, recording its id on success. It returns true for non-additive changes, which
     * it finishes itself.
     */
    private boolean updateFurnitures(final ProjectState data)
    {
        if (!data.changeType.changesFurnitures())
        {
            return false;
        }
        final ArrayList<Configuration> configurations = Lists.newArrayList();
        final boolean onSuccessCleared = !data.changeType.isAdditive();
        if (data.changeType.isClean())
        {
            configurations.addAll(this.configurator.stateManager.currentChange.project.allConfigurations());
        }
        else
        {
            final Optional<Configuration> oldRoom = this.configurator.stateManager.currentChange.project.roomConfiguration(false);
            if (shouldDisplayRoom(this.configurator.stateManager.mode, this.configurator.stateManager.currentChange, data))
            {
                // shouldDisplayRoom already checked that the old room is present, so get() here does
                // not fail.
                configurations.add(oldRoom.get());
            }
        }
        if (data.changeType.isNegative())
        {
            configurations.addAll(data.removedConfigurations);
        }

        // Replacement changes pass true as the reload flag for every configuration.
        final boolean isReloadAction = data.changeType.isReplacement();
        if (!configurations.isEmpty())
        {
            for (int i = 0; i < configurations.size(); ++i)
            {
                final long configId = configurations.get(i).instanceId();
                // Only the last configuration's success calls onStateLoaded; the earlier ones only
                // record ids. Example: with three configurations, the first two add their ids and
                // the third adds its id and finishes the change.
                if (i == configurations.size() - 1)
                {
                    Commands.loadSceneFile(
                            null,
                            configId,
                            -1L,
                            isReloadAction,
                            () -> {
                                data.addConfigurationId(configId);
                                if (onSuccessCleared)
                                {
                                    this.onStateLoaded(data);
                                }
                            },
                            e -> this.showRemoveError(e, data)
                    );
                }
                else
                {
                    Commands.loadSceneFile(
                            null,
                            configId,
                            -1L,
                            isReloadAction,
                            () -> data.addConfigurationId(configId),
                            e -> this.showRemoveError(e, data)
                    );
                }
            }
        }
        else if (onSuccessCleared)
        {
            // A non-additive change with nothing to unload finishes at once.
            this.onStateLoaded(data);
        }
        return onSuccessCleared;
    }

    /**
     * Handles additive furniture changes. It counts one pending load, saves a copy of the old room
     * if the new room differs, prepares and loads models and visualization parameters, and
     * finishes with onStateLoaded or rolls back on failure. It returns true for any additive
     * furniture change.
     */
    private boolean addFurnitures(final ProjectState data)
    {
        boolean handled = false;
        if (data.changeType.isAdditive() && data.changeType.changesFurnitures())
        {
            final DownloadQueue config = this.configurator.stateManager.downloadQueue;
            handled = true;
            if (config.hasPending())
            {
                // The clamp keeps an extra decrement from carrying over. Example: -1 becomes 0 and
                // then 1.
                this.pendingCount = Math.max(0, this.pendingCount);
                ++this.pendingCount;
                final List<Configuration> extraConfigurations = Lists.newArrayList();

                // shouldDisplayRoom already checked that both rooms are present, so get()
                // succeeds. The old room's copy is put back if the load fails.
                if (shouldDisplayRoom(this.configurator.stateManager.mode, this.configurator.stateManager.currentChange,
                        data) && !this.configurator.stateManager.currentChange.project.roomConfiguration(false).get().equals(data.project.roomConfiguration(false).orNull()))
                {
                    extraConfigurations.add(this.configurator.stateManager.currentChange.project.roomConfiguration(false).get().copy());
                }
                if (config.hasModels())
                {
                    final boolean onSuccessCleared = data.changeType.isReplacement();
                    // When visualizations exist, completion waits for loadModelParams, so
                    // onStateLoaded runs once.
                    final Commands.SuccessCallback paramCallback = config.hasVisualizations() ? null : (() -> this.onStateLoaded(data));
                    try
                    {
                        prepareModelFiles(config.models);
                    }
                    catch (Exception e)
                    {
                        // When model files cannot be prepared, a copy of the change stripped of
                        // every configuration is applied through onStateLoaded, the error is
                        // shown, and visualizations are skipped.
                        final ProjectState emptyProjectState = data.copy();
                        for (final Configuration configuration : emptyProjectState.project.allConfigurations())
                        {
                            emptyProjectState.project.removeConfiguration(configuration.instanceId());
                        }
                        this.onStateLoaded(emptyProjectState);
                        this.showModelError(e, Strings.ERROR_ON_MODEL, data);
                        return handled;
                    }
                    Commands.loadModels(config.models, onSuccessCleared, paramCallback, e -> this.rollbackModelError(e, Strings.ERROR_ON_MODEL, data, extraConfigurations));
                }
                if (config.hasVisualizations())
                {
                    Commands.loadModelParams(config.visualizations, () -> this.onStateLoaded(data), e -> this.rollbackModelError(e, Strings.ERROR_ON_MODEL, data, extraConfigurations));
                }
            }
            else
            {
                // Nothing to download, so the change finishes at once.
                this.onStateLoaded(data);
            }
        }
        return handled;
    }


    /**
     * Attaches texture data to each model whose primary file ends in bm3 or i3db; other models are
     * left unchanged. bm3 is unzipped into the temp directory, and its json, bin pages and
     * optional pack file build a TextureAtlas. i3db is read whole into a stream. Read and unzip
     * failures throw.
     */
    private static void prepareModelFiles(final List<Model3D<File>> models) throws IOException
    {
        for (final Model3D<File> m3d : models)
        {
            if (m3d.primary != null)
            {
                final String extension = FileNames.getExtension(m3d.primary.getAbsolutePath());
                switch (extension)
                {
                    case "bm3":
                    {
                        final TextureAtlas data = new TextureAtlas();
                        final File decompressTo = new File(Model.files().directoryFor(DirectoryType.TEMP));
                        Unzipper.unzip(m3d.primary.getAbsolutePath(), decompressTo.getAbsolutePath());
                        final Optional<File> textureDef = findFirstFile(decompressTo, "json");
                        final List<File> rawTextures = listFiles(decompressTo, "bin");
                        final Optional<File> packedTextures = findFirstFile(decompressTo, "pack");
                        // A bm3 needs at least a json and one bin; the pack file is optional.
                        if (!textureDef.isPresent() || rawTextures.isEmpty())
                        {
                            throw new IllegalArgumentException("Missing files for bm3 : json : " + textureDef.isPresent() + " bin : " + rawTextures.size());
                        }
                        // The json is parsed and printed back as JSON text, and that text becomes
                        // the atlas name.
                        final String mNameFile = new JsonReader().parse(new FileHandle(textureDef.get())).prettyPrint(JsonWriter.OutputType.json, 0);
                        int size = 0;
                        final HashMap<String, Integer> pageIndex = Maps.newHashMap();
                        final List<ByteArrayInputStream> images = Lists.newArrayList();
                        for (final File rawTextureFile : rawTextures)
                        {
                            images.add(new ByteArrayInputStream(org.apache.commons.io.FileUtils.readFileToByteArray(rawTextureFile)));
                            // Maps each bin file name to its page position. Example: a.bin and
                            // b.bin get 0 and 1, and a pack file then takes index 2, stored in
                            // pageWidth. Positions follow the order listFiles returns.
                            pageIndex.put(rawTextureFile.getName(), size++);
                        }
                        if (packedTextures.isPresent())
                        {
                            images.add(new ByteArrayInputStream(org.apache.commons.io.FileUtils.readFileToByteArray(packedTextures.get())));
                            data.pageWidth = size++;
                        }
                        data.pages = images.toArray(new ByteArrayInputStream[images.size()]);
                        data.name = mNameFile;
                        data.pageHeight = 0;
                        data.pageIndex = pageIndex;
                        m3d.material = data;
                        // The pages are already held as byte arrays, so deleting the temp
                        // directory leaves the atlas intact.
                        Model.files().delete(decompressTo.getAbsolutePath());
                        break;
                    }
                    case "i3db":
                    {
                        final File stream = new File(m3d.primary.getAbsolutePath());
                        final ByteArrayInputStream bais;
                        try
                        {
                            bais = new ByteArrayInputStream(org.apache.commons.io.FileUtils.readFileToByteArray(stream));
                        }
                        catch (IOException e)
                        {
                            // A read failure is rethrown as an IllegalArgumentException with the
                            // IOException as its cause.
                            throw new IllegalArgumentException("Cannot read i3db file", e);
                        }
                        final StreamedTexture data = new StreamedTexture();
                        data.stream = bais;
                        // The stream's name is the directory that contains the i3db file.
                        data.name = stream.getParentFile().getAbsolutePath();
                        m3d.material = data;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private static Optional<File> findFirstFile(final File directory, final String extension)
    {
        // Returns the first match in listFiles order, or absent when the directory has none.
        final List<File> files = listFiles(directory, extension);
        if (files.isEmpty())
        {
            return Optional.absent();
        }
        return Optional.of(files.get(0));
    }

    private static List<File> listFiles(final File dir, final String ext)
    {
        final List<File> result = Lists.newArrayList();
        // Model.files lists the paths with the extension, and each is wrapped as a File.
        for (final String file : Model.files().listFiles(dir.getAbsolutePath(), ext))
        {
            result.add(new File(file));
        }
        return result;
    }

    private static boolean shouldDisplayRoom(final Mode3d displayMode, final ProjectState oldChange, final ProjectState newChange)
    {
        // True only when old and new rooms are both present, the mode displays the room, and the
        // change is additive.
        final Optional<Configuration> newRoom = newChange.project.roomConfiguration(false);
        final Optional<Configuration> oldRoom = oldChange.project.roomConfiguration(false);
        return oldRoom.isPresent() && displayMode.displayRoomConfiguration() && newChange.changeType.isAdditive() && newRoom.isPresent();
    }

    private void onStateLoaded(final ProjectState data)
    {
        // Decrements pendingCount first. In LOADING_DATA the change is applied and the state kept.
        // In LOADING_IN_3D the last pending load restores the state, and the change is recorded
        // and applied. Any other state is reported, and the change is not applied.
        --this.pendingCount;
        switch (this.state)
        {
            case LOADING_DATA:
            {
                this.configurator.stateManager.applyProjectChange(data);
                this.configurator.stateManager.changeState = ProjectState.ChangeType.IDLE;
                this.state = ConfiguratorState.LOADING_DATA;
                break;
            }
            case LOADING_IN_3D:
            {
                // Example: with two loads pending, the first call leaves 1 and keeps
                // LOADING_IN_3D; the second reaches 0, recomputes the state and closes the dialog.
                if (this.pendingCount <= 0)
                {
                    this.updateState();
                    this.configurator.stateManager.changeState = ProjectState.ChangeType.IDLE;
                }
                else
                {
                    this.state = ConfiguratorState.LOADING_IN_3D;
                }
                this.configurator.externalState.put(ScreenView.UiFlag.STATE_TO_LOAD, this.configurator.stateManager.currentChange);
                if (this.pendingCount <= 0)
                {
                    this.configurator.dialogs.finishLoading();
                }
                boolean enablePOIC = ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_POIC_AT_STARTUP);
                if (enablePOIC)
                {
                    // Points of interest open at startup only for clean changes that have a
                    // selected or single configuration.
                    enablePOIC = (data.changeType.isClean() && data.selectedOrSingleConfiguration().isPresent());
                }
                if (enablePOIC)
                {
                    // The command queue is flushed, then the toolbox is shown on the computation
                    // scheduler after a zero delay, replacing any earlier startup task under the
                    // same key.
                    Commands.flushQueue();
                    final KeyedSubscriptions bus = this.configurator.getBus();
                    final io.reactivex.Completable completable = io.reactivex.Completable.complete();
                    final TimeUnit unit = TimeUnit.MILLISECONDS;
                    final Scheduler scheduler = io.reactivex.schedulers.Schedulers.computation();
                    bus.replaceSubscription("POIC_ENABLING_STARTUP",
                            completable.delay(0, unit, scheduler).subscribe(() -> this.configurator.toolbox.setToolboxDisplay(true, true))
                    );
                }
                else if (!this.configurator.stateManager.mode.useCamera() && this.configurator.stateManager.currentChange.isClean)
                {
                    // A clean change in a mode without camera flushes the queue for the screenshot
                    // generator; otherwise it creates the delayed command with false.
                    if (ModelConfiguration.isScreenshotGenerator)
                    {
                        Commands.flushQueue();
                    }
                    else
                    {
                        CommandFactory.instance.createDelayed(false);
                    }
                }
                // The change is applied after the external state and the toolbox steps above, and
                // the first-load check then follows.
                this.configurator.stateManager.applyProjectChange(data);
                ArStateController.checkFirstLoad();
                break;
            }
            default:
                ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalStateException("ConfiguratorModel.onStateLoaded() called when model state = " + this.state.toString())).addRecap(this.configurator.stateManager.currentChange).report);
        }
    }

}
