/*
 * Acts as the hub of one configurator screen. The constructor creates the helper objects as fields
 * and gives each a back reference to this controller, so later calls flow from the screen
 * interface into the scene controller, the model loader, the toolbox and the capture tools. Scene
 * events arrive through the SceneListener callbacks and are fanned out to the listener sets in the
 * registry, mostly as overlay or parts refreshes to the export listeners. Rendering settings read
 * from the host options are pushed to the engine as queued commands. Showing and hiding toggle the
 * inherited enabled flag, and close also resets the loader, ends every busy state and drops all
 * listeners.
 */
package com.talrerel.osmose.core.chooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.project.actions.AddPartAction;
import com.talrerel.osmose.core.app.state.ConfiguratorModel;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.PostFilterCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetContrastCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetLuminosityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.SetSaturationCommand;
import com.talrerel.osmose.core.app.state.ListenerRegistry;
import com.talrerel.osmose.core.app.state.PartVisibility;
import com.talrerel.osmose.core.app.state.ProcessingState;
import com.talrerel.osmose.core.app.state.ReportController;
import com.talrerel.osmose.core.capture.correction.CaptureCorrector;
import com.talrerel.osmose.core.capture.correction.CaptureCorrectorImpl;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.lifecycle.BaseManagedComponent;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.DialogListener;
import com.talrerel.osmose.core.listener.ExportListener;
import com.talrerel.osmose.core.listener.FinishListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.ShutdownListener;
import com.talrerel.osmose.core.listener.VisibilityListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem.PartChooserItemType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.tracking.vuforia.VuforiaCallbacks;

import io.reactivex.Flowable;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The configurator screen: owns the scene state, the model loader, the toolbox, the busy states,
 * the screenshots, the capture tools and the report scripts, wires them to each other and relays
 * their events to the registered listeners.
 */
public final class ViewerController extends BaseManagedComponent
    implements ScreenView, SceneController.SceneListener {

  /**
   * Typed listener sets filled by addListener and read by every fan-out below; the constructor
   * also hands this same registry to displayState, so both see the same registrations.
   */
  public final ListenerRegistry listeners = new ListenerRegistry();
  public final ProcessingState dialogs = new ProcessingState();
  public final PartVisibility displayState = new PartVisibility();
  /**
   * Built with this controller passed in, which implements SceneController.SceneListener and
   * receives the scene callbacks in the second region.
   */
  public final SceneController stateManager = new SceneController(this);
  public final ConfiguratorModel stateLoader = new ConfiguratorModel();
  public final ToolboxPresenter toolbox = new ToolboxPresenter();
  public final ScreenshotManager screenshots = new ScreenshotManager();
  public final CaptureCorrectorImpl captureHandlers = new CaptureCorrectorImpl();
  public final ChooserDataProvider chooserService = new ChooserDataProvider();
  public final ReportController scriptRunner = new ReportController(this);
  /**
   * Keyed by enum, handed out by getStateMap and filled by restore; restore merges with putAll, so
   * keys absent from the bundle keep their old values and keys present in it are overwritten.
   */
  public final HashMap<Enum, Serializable> externalState = new HashMap<>();
  private final KeyedSubscriptions bus = new KeyedSubscriptions();
  /**
   * Written by both setState and setCurrentObject, so whichever was called last decides the value.
   */
  private Object currentObject;

  /**
   * Gives every helper its back reference before any other method can run; dialogs is also made
   * synchronous, and the toolbox gets its own single-thread scheduled executor, one per controller
   * instance.
   */
  public ViewerController() {
    dialogs.owner = this;
    dialogs.synchronous = true;
    displayState.parts = listeners;
    stateLoader.configurator = this;
    toolbox.context = this;
    toolbox.scheduler = Executors.newSingleThreadScheduledExecutor();
    screenshots.controller = this;
    captureHandlers.controller = this;
    // The capture corrector's view and its three tools each receive the controller separately, in
    // addition to the corrector itself on the line above.
    captureHandlers.view.setController(this);
    captureHandlers.eraserTool.setController(this);
    captureHandlers.exposureTool.setController(this);
    captureHandlers.lineEditorTool.setController(this);
    chooserService.setController(this);
  }

  public final KeyedSubscriptions getBus() {
    return bus;
  }

  /** Runs the task on the scheduler the host gives for the screen. */
  public final void postToUiThread(Runnable task) {
    com.talrerel.osmose.core.analytics.ConfiguratorController.getOptions().getDisposable().scheduleDirect(task);
  }

  /** Sends the antialiasing setting to the renderer's post filter. */
  public final void refreshRendering() {
    // Each call builds a fresh command bound to the factory's shared context and only queues it on
    // the shared CommandFactory instance rather than applying it here.
    final PostFilterCommand command = new PostFilterCommand(CommandFactory.instance.context);
    // The flag is read from the options on every call, so calling this again after the setting
    // changes sends the new value.
    command.bitOne = ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_ANTIALIAS);
    CommandFactory.instance.enqueue(command);
  }

  /** The image adjustments come from the settings (Scene3dView's contrast, luminosity, saturation getters). */
  public final void applyContrast() {
    final SetContrastCommand command = new SetContrastCommand(CommandFactory.instance.context);
    command.contrast = ConfiguratorController.getOptions().getCameraInitialViewAngleHorizontal();
    CommandFactory.instance.enqueue(command);
  }

  public final void applyLuminosity() {
    final SetLuminosityCommand command = new SetLuminosityCommand(CommandFactory.instance.context);
    command.luminosity = ConfiguratorController.getOptions().getCameraInitialViewAngleVertical();
    CommandFactory.instance.enqueue(command);
  }

  public final void applySaturation() {
    final SetSaturationCommand command = new SetSaturationCommand(CommandFactory.instance.context);
    command.saturation = ConfiguratorController.getOptions().getDemoRotationDelay();
    CommandFactory.instance.enqueue(command);
  }

  /**
   * Resends all four settings in a fixed order (post filter, contrast, luminosity, saturation),
   * each as its own queued command.
   */
  public final void reloadFilters() {
    refreshRendering();
    applyContrast();
    applyLuminosity();
    applySaturation();
  }

  /** True while the white page camera is open: the photos taken go to its correction. */
  public final boolean hasSession() {
    // Uses equals on the scene's mode, so this throws if the scene controller's mode is null.
    return stateManager.mode.equals(Mode3d.WHITEPAGE_CAMERA);
  }

  public final boolean isReady() {
    // Needs both the inherited enabled flag (set by show, cleared by hide and close) and no
    // operation in progress in the loader's state; either one failing gives false.
    return enabled && !stateLoader.state.isOperationInProgress();
  }

  public final void load(ProjectState state) {
    stateLoader.load(state);
  }

  public final void switchMode(Mode3d mode) {
    stateLoader.switchMode(mode);
  }

  public final ScreenView getViewer() {
    return this;
  }

  public final SceneController getSceneController() {
    return stateManager;
  }

  public final ChooserDataProvider getChooserService() {
    return chooserService;
  }

  public final ProcessingState getDialogs() {
    return dialogs;
  }

  /**
   * Adds the configurations one at a time in list order; an empty list does nothing, and a null
   * list throws when the loop starts.
   */
  public final void addConfigurations(List<Configuration> configurations) {
    for (Configuration configuration : configurations) {
      stateManager.addConfiguration(configuration);
    }
  }

  /** Adds the chosen item to the configuration of the scene with the given id. */
  public final void addItemToConfiguration(long configurationId, PartChooserItem item,
      List<Long> targetIds, List<PartInstance> accessories) {
    final AddPartAction action = new AddPartAction(this, configurationId);
    // Only a PART_ITEM supplies a part. Every other item type leaves the part absent, which later
    // makes the parts stream come from the default shades.
    action.part = item.type() == PartChooserItemType.PART_ITEM
        ? Optional.of(item.part()) : Optional.<FurniturePart>absent();
    action.partChooserItem = Optional.of(item);
    action.callbacks = new Runnable[0];
    // A part brings itself; a theme, put on the configuration, brings its shades.
    if (item.type() == PartChooserItemType.THEME_ITEM) {
      // The reset comes first, so the theme is loaded into a cleared theme instance rather than
      // merged with an earlier one.
      action.configuration.themeInstance().reset(true);
      action.configuration.themeInstance().loadFrom(item.theme());
    }
    // Example: a PART_ITEM yields a one-element stream holding its part, while a THEME_ITEM yields
    // the default shades for the action's configuration, loaded after the theme above was applied.
    final Flowable<FurniturePart> parts = action.part.isPresent()
        ? Flowable.just(action.part.get())
        : Flowable.<FurniturePart>fromIterable(DataLayer.shades().loadDefaultShades(action.configuration, true));
    stateLoader.addPart(action, parts, accessories);
  }

  /** The project shown was deleted or is unusable: the screen is closed with the error. */
  public final void onProjectDeleted(Throwable error) {
    // The error is reported to the host before closing, because close then resets state and clears
    // every listener.
    com.talrerel.osmose.core.analytics.ConfiguratorController.getOptions()
        .onReport(com.talrerel.osmose.core.base.ErrorReport.displayed(error).report);
    close();
  }

  /** Registers the object in every listener set whose type it has. */
  public final void addListener(Object listener) {
    // The checks are independent ifs rather than else-if, so an object implementing several
    // interfaces joins each matching set, and one implementing none is ignored. The set names
    // differ from the interface names: ShutdownListeners go into actionListeners, DialogListeners
    // into furnitureListeners and ActionListeners into screenshotListeners.
    if (listener instanceof VisibilityListener) listeners.viewListeners.add((VisibilityListener) listener);
    if (listener instanceof ShutdownListener) listeners.actionListeners.add((ShutdownListener) listener);
    if (listener instanceof ProjectListener) listeners.projectListeners.add((ProjectListener) listener);
    if (listener instanceof FinishListener) listeners.finishListeners.add((FinishListener) listener);
    if (listener instanceof DialogListener) listeners.furnitureListeners.add((DialogListener) listener);
    if (listener instanceof AccessoryListener) listeners.accessoryListeners.add((AccessoryListener) listener);
    if (listener instanceof ModeListener) listeners.modeListeners.add((ModeListener) listener);
    if (listener instanceof AccessoryRefreshListener) listeners.refreshListeners.add((AccessoryRefreshListener) listener);
    if (listener instanceof ExportListener) listeners.exportListeners.add((ExportListener) listener);
    if (listener instanceof ActionListener) listeners.screenshotListeners.add((ActionListener) listener);
  }

  public final void removeListener(Object listener) {
    // Clears the registry for this one object; close passes absent instead, which clears the
    // registry for every listener.
    listeners.clearFor(Optional.of(listener));
  }

  // region ScreenView

  @Override
  public final void setNavigation(ProjectState navigation) {
    // Behaves like load: the navigation state goes straight to the model loader.
    stateLoader.load(navigation);
  }

  @Override
  public final void setProject(Project project) {
    // The scene is updated first, then each project listener receives the same project;
    // onProjectChanged repeats this listener step when the scene reports a change.
    stateManager.updateProject(project);
    for (ProjectListener listener : listeners.projectListeners) {
      listener.setProject(project);
    }
  }

  @Override
  public final void selectAccessory(Accessory accessory, boolean hardSelection, boolean hasChanged) {
    // Accessory listeners are told only when hasChanged is true, so a selection that changed
    // nothing sends no event.
    if (hasChanged) {
      for (AccessoryListener listener : listeners.accessoryListeners) {
        listener.addAccessory(accessory);
      }
    }
  }

  @Override
  public final void setState(Object object) {
    currentObject = object;
  }

  /** Switches the scene to the mode; false when it is already in it. */
  @Override
  public final boolean supportsMode(Mode3d mode) {
    // Compared by identity. Example: while in WHITEPAGE_CAMERA, a request for WHITEPAGE_CAMERA
    // returns false without calling setMode, while any other mode is set and true is returned.
    if (stateManager.mode == mode) {
      return false;
    }
    stateManager.setMode(mode);
    return true;
  }

  @Override
  public final void setCurrentObject(Object object) {
    currentObject = object;
  }

  @Override
  public final ScreenshotModel getScreenshotModel() {
    return null;
  }

  @Override
  public final CaptureCorrector getSubview() {
    return captureHandlers;
  }

  @Override
  public final PartChooserService getMenuState() {
    return chooserService;
  }

  @Override
  public final ScreenshotFileProvider getScreenshotFileProvider() {
    return screenshots;
  }

  @Override
  public final Toolbox getToolbox() {
    return toolbox;
  }

  /** The offline state: files still to download for offline use (ENABLED), or none left (DISABLED). */
  @Override
  public final Visibility getVisibility() {
    // Asked of the data layer on every call, with nothing cached, so the result follows downloads
    // finished since the last call.
    return DataLayer.documents().hasDownloads(DataRequirement.ALL, false) ? Visibility.ENABLED : Visibility.DISABLED;
  }

  @Override
  public final boolean isLoading() {
    return stateLoader.state.isFurnitureLoadingInProgress();
  }

  @Override
  public final SceneController getRenderer() {
    return stateManager;
  }

  @Override
  public final HashMap<Enum, Serializable> getStateMap() {
    return externalState;
  }

  @Override
  public final void reset() {
    // Clears the loader state, then ends every busy state, then closes the toolbox; close calls
    // this before disabling the controller.
    stateLoader.reset();
    dialogs.endAllStates();
    toolbox.setEvent(Toolbox.ToolboxMode.NO_TOOLBOX);
  }

  @Override
  public final void show() {
    enable();
  }

  @Override
  public final void hide() {
    disable();
  }

  @Override
  public final void close() {
    // Reset runs while listeners are still registered, then the controller is disabled, and only
    // then are all listener sets cleared, so no listener outlives a close.
    reset();
    disable();
    listeners.clearFor(Optional.absent());
  }

  @Override
  public final boolean isActive() {
    return enabled;
  }

  @Override
  public final void restore(Map<Enum, Serializable> dataBundle) {
    externalState.putAll(dataBundle);
  }

  @Override
  public final void onShutdown() {
    // Shutdown listeners are told before close clears the registry, since after that they are no
    // longer reachable.
    for (ShutdownListener listener : listeners.actionListeners) {
      listener.onShutdown();
    }
    close();
  }

  @Override
  public final void dispatch(Action action) {
    // Every action goes in this order to the report scripts, the capture view, the toolbox check,
    // the three capture tools, the corrector itself and finally the ActionListeners.
    scriptRunner.dispatch(action);
    captureHandlers.view.handleEvent(action);
    if (action == Action.PROJECT_TOP_MULTISELECTION) {
      // Toggles the toolbox: an open toolbox gets set3d(false), a closed one set3d(true).
      toolbox.set3d(!toolbox.isOpen());
    }
    captureHandlers.eraserTool.handleEvent(action);
    captureHandlers.exposureTool.handleEvent(action);
    captureHandlers.lineEditorTool.handleEvent(action);
    captureHandlers.handleEvent(action);
    for (ActionListener listener : listeners.screenshotListeners) {
      listener.dispatch(action);
    }
  }

  @Override
  public final void dismiss() {
    // Only the finish listeners are told; unlike close, nothing is reset, disabled or unregistered
    // here.
    for (FinishListener listener : listeners.finishListeners) {
      listener.dismiss();
    }
  }

  // endregion
  // region SceneListener: scene events go to the screen listeners

  private void refreshOverlay() {
    // Both helpers notify only the export listeners; each scene callback below chooses one refresh
    // or both.
    for (ExportListener listener : listeners.exportListeners) {
      listener.refreshOverlay();
    }
  }

  private void refreshParts() {
    for (ExportListener listener : listeners.exportListeners) {
      listener.refreshParts();
    }
  }

  @Override
  public final void onEnvironmentChanged(Optional<Configuration> configuration) {
    // An environment change is the only scene callback that triggers both the overlay and the
    // parts refresh.
    refreshOverlay();
    refreshParts();
  }

  @Override
  public final void onCaptureChanged(BaseCapture capture, boolean selected) {
    refreshOverlay();
  }

  @Override
  public final void onRefresh() {
    refreshOverlay();
  }

  @Override
  public final void onModeChanged() {
    refreshOverlay();
  }

  @Override
  public final void onReset() {
    refreshOverlay();
  }

  @Override
  public final void onModeRefresh() {
    // The capture view enters first, the listeners hear of the change next, and the overlay
    // refresh comes last.
    captureHandlers.view.enter();
    // The 3D screen switches the engine to the new mode before the change's commands are queued.
    for (FinishListener listener : listeners.finishListeners) {
      // Only finish listeners that also implement VuforiaCallbacks receive the call; the others
      // are skipped.
      if (listener instanceof VuforiaCallbacks) ((VuforiaCallbacks) listener).onModeChanged();
    }
    refreshOverlay();
  }

  @Override
  public final void onElementTaskChanged(SceneController.ElementTask task) {
    // Element and parts changes refresh only the parts, never the overlay.
    refreshParts();
  }

  @Override
  public final void onInstanceStateChanged(long configurationId, long instanceId) {
    refreshOverlay();
  }

  @Override
  public final void onPartsChanged() {
    refreshParts();
  }

  @Override
  public final void onInstanceChanged(long configurationId, long instanceId) {
    refreshOverlay();
  }

  @Override
  public final void onElementsChanged() {
    refreshParts();
  }

  @Override
  public final void onClear() {
    refreshOverlay();
  }

  @Override
  public final void onSceneChanged(boolean changedProjectId) {
    refreshOverlay();
  }

  @Override
  public final void onProjectChanged(Project project, boolean changedProjectId,
      Collection<Configuration> addedConfigurations, Collection<Configuration> updatedConfigurations,
      Collection<Configuration> removedConfigurations, boolean justModelChanged) {
    // Project listeners get the new project on every change the scene reports, whatever the added,
    // updated or removed collections hold, and the parts refresh follows.
    for (ProjectListener listener : listeners.projectListeners) {
      listener.setProject(project);
    }
    refreshParts();
  }

  @Override
  public final void onSearchChanged() {
    refreshOverlay();
  }

  @Override
  public final void onArChanged() {
    refreshOverlay();
  }

  @Override
  public final void onLoadChanged() {
    refreshOverlay();
  }

  @Override
  public final void setDrawingMode(boolean drawing) {
    // Forwards the flag unchanged to every mode listener.
    for (ModeListener listener : listeners.modeListeners) {
      listener.setDrawingMode(drawing);
    }
  }

  // endregion
}
