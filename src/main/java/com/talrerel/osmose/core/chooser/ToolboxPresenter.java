/*
 * Keeps the open toolbox mode and moves between modes through transitionTo, which hides the
 * listeners' view of the old mode, stores the new mode, recomputes fullscreen, shows the new
 * mode's view and may enqueue an engine unfocus command. Entry points such as setPoiEntry,
 * setPointOfInformation and setCategoryChooser first store pending data in fields, and
 * transitionTo reads that data when the matching mode opens. setToolboxDisplay and setFocused
 * drive two engine overlays: turning either one on turns the other off, and an animated opening
 * subscribes to an engine flag through ToggleObserver or FocusConsumer. Listener calls go through
 * context, sometimes posted to the UI thread and sometimes run on the calling thread. Fullscreen
 * changes also depend on blockingKeys, and leaving fullscreen is announced later through
 * scheduler.
 */
package com.talrerel.osmose.core.chooser;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.listener.DialogListener;
import com.talrerel.osmose.core.listener.ExportListener;
import com.talrerel.osmose.core.listener.ExportListener.ExportMode;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.app.project.actions.RemovePartAction;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.app.state.PartVisibility;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.support.ObservableBridge;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.MultiSelectionCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.PoiUnfocusCommand;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector.PoiEntry;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector.PoiRenderMode;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the behaviour of a {@link Toolbox} on the {@link ViewerController}. A toolbox can be
 * closed or be in one of its modes as defined in {@link ToolboxMode}.
 */
public final class ToolboxPresenter implements Toolbox, DialogListener {
  /**
   * animating is true while the configuration-point overlay is on and is written by
   * setToolboxDisplay; focused is true while the information-point overlay is on and is written by
   * setFocused; threeDimensional keeps the last flag given to set3d and is what isOpen returns.
   */
  public boolean animating, focused, threeDimensional;
  /**
   * Last fullscreen value announced to listeners; updateFullscreen compares against it so that
   * each change is announced once, and isCloseOnChange returns it.
   */
  private boolean fullscreen;
  /**
   * Fullscreen is allowed only while this set is empty; updateFullscreen has to run after the set
   * changes for listeners to learn of it.
   */
  final Set<String> blockingKeys = Sets.newConcurrentHashSet();

  /**
   * Replaced in transitionTo only after the old mode's view has been hidden, so the hide switch
   * still sees the previous value.
   */
  public ToolboxMode toolbox = ToolboxMode.NO_TOOLBOX;
  /**
   * Written by setCategoryChooser and read when SHADE_CATEGORY_CHOOSER opens; while it is absent
   * that mode opens without showing anything.
   */
  private Optional<ConfigurationViewCategoryChooser> pendingCategoryChooser = Optional.absent();
  /**
   * Read when POII opens and by getPointOfInformation; while present, closeUnlessBusy closes it
   * before checking anything about modes.
   */
  Optional<PointOfInformation> pointOfInterest = Optional.absent();
  /**
   * Written by setPoiEntry, even for entries it then rejects, and read by CONFIGURATION mode and
   * isEditingConfiguration; closing the toolbox does not clear it.
   */
  private Optional<PoiEntry> pendingPart = Optional.absent();
  /**
   * Provides listeners, state manager, display state and UI-thread posting; set3d is the only
   * method here that checks it for null before use.
   */
  ViewerController context;
  /**
   * Used only by updateFullscreen, to delay the exit-fullscreen notification.
   */
  ScheduledExecutorService scheduler;

  /** Closes the toolbox if it is already in {@code mode}, otherwise opens it in that mode. */
  public final void toggleMode(ToolboxMode mode) {
    if (toolbox == mode) {
      transitionTo(ToolboxMode.NO_TOOLBOX, true);
    } else {
      transitionTo(mode, true);
    }
  }

  /**
   * Enables or disables the multi-selection in the engine and refreshes the parts.
   *
   * @param dimensioning whether multi-selection is enabled.
   */
  final void set3d(boolean dimensioning) {
    threeDimensional = dimensioning;
    // Engine failures are reported silently and do not change threeDimensional, so the field can
    // differ from the engine after an error.
    Commands.ErrorCallback callback =
        (future) ->
            ConfiguratorController
                .getOptions()
                .onReport(ErrorReport.silent(future).report);
    boolean enabled = threeDimensional;
    CommandFactory factory = CommandFactory.instance;
    MultiSelectionCommand command = new MultiSelectionCommand(factory.context);
    command.enabled = enabled;
    // Only a failure callback is set; success needs no handling because the field has already been
    // updated.
    command.setCallbacks(null, callback);
    factory.enqueue(command);
    // Listeners refresh their parts on the UI thread, since the part display depends on the
    // multi-selection flag that was just sent.
    if (context != null) {
      context.postToUiThread(
          () -> {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.refreshParts();
            }
          });
    }
  }

  /**
   * Shows or hides the configuration-point overlay. A request that matches the current animating
   * value does nothing, and an animated request made before the engine is initialized is dropped;
   * a non-animated request still proceeds without the engine.
   */
  public final void setToolboxDisplay(boolean displayed, boolean animated) {
    if (Commands.isInitialized() || !animated) {
      if (animating != displayed) {
        animating = displayed;
      } else
        return;
    } else
      return;
    // -1 tells the engine to select no configuration; it is used when nothing is selected or when
    // the selection is a room.
    long id = -1L;
    if (animating) {
      // Information-point focus is turned off first, because opening this overlay while focused
      // would leave both overlays on.
      setFocused(false, animated);
      Optional<Configuration> c = context.stateManager.currentChange.selectedOrSingleConfiguration();
      if (c.isPresent() && c.get().isRoom()) {
        c = Optional.absent();
      }
      for (ModeListener mode : context.listeners.modeListeners) {
        mode.setDrawingMode(true);
      }
      // If the engine fails, the overlay is closed without animation so that animating goes back
      // to false and matches the engine.
      if (animated)
        Commands.enqueueSelect(
            code -> {
              setToolboxDisplay(false, animated);
              ConfiguratorController
                  .getOptions()
                  .onReport(ErrorReport.silent(code).addRecap(context.stateManager.currentChange).report);
            },
            c.isPresent() ? c.get().instanceId() : id,
            true);
      // The engine tells when it closes the configuration points itself.
      if (animated)
        context.getBus().replaceSubscription("POIC", ObservableBridge.fromSubscribable(Commands.getFlagC())
            .observeOn(ConfiguratorController.getOptions().getDisposable()).subscribe(new ToggleObserver(this)));
    } else {
      // Closing sends -1 and false to the engine; a failure is only reported, and the overlay
      // stays closed on this side.
      if (animated)
        Commands.enqueueSelect(
            code -> {
              ConfiguratorController
                  .getOptions()
                  .onReport(ErrorReport.silent(code).addRecap(context.stateManager.currentChange).report);
            }, -1L, false);
      // Drawing mode is switched off on every mode listener even when not animated, so the UI
      // leaves drawing mode whether or not the engine was told.
      for (ModeListener mode : context.listeners.modeListeners) {
        mode.setDrawingMode(false);
      }
    }
  }

  /**
   * Notifies the export listeners when the fullscreen state changes. Leaving fullscreen is
   * delayed by the duration of the toolbox animation.
   */
  final void updateFullscreen() {
    // For example, a mode whose isFullscreen is true gives true while blockingKeys is empty, and
    // false as soon as any key is added.
    final boolean fullscreen =
        blockingKeys.isEmpty()
            && toolbox.isFullscreen;
    // An unchanged value returns here, so calling this after every transition does not notify
    // listeners again.
    if (fullscreen == this.fullscreen) {
      return;
    }
    this.fullscreen = fullscreen;
    // The lambda captures the local value, so a delayed run announces the state that was current
    // when it was scheduled.
    final Runnable notifyFullscreen =
        () -> {
          for (ExportListener listener : context.listeners.exportListeners) {
            if (fullscreen) {
              listener.enterFullscreen();
            } else {
              listener.exitFullscreen();
            }
          }
        };
    if (this.fullscreen) {
      notifyFullscreen.run();
    } else {
      // The delayed exit runs on the scheduler's thread, not on the UI thread, and calls the
      // listeners directly there.
      scheduler.schedule(
          notifyFullscreen,
          ModelConfiguration.configuratorToolboxAnimDuration,
          TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public final void setShadeCategory(ShadeCategory shadeCategory) {
    // A new category replaces any earlier one, and the state manager's listener leaves drawing
    // mode.
    context.stateManager.shadeCategory = Optional.of(shadeCategory);
    context.stateManager.listener.setDrawingMode(false);
  }

  @Override
  public final void setCategoryChooser(ConfigurationViewCategoryChooser categoryChooser) {
    // The chooser has to be stored before the transition, because opening SHADE_CATEGORY_CHOOSER
    // reads it; if that mode is already open it is hidden and shown again with the new chooser.
    pendingCategoryChooser = Optional.of(categoryChooser);
    transitionTo(ToolboxMode.SHADE_CATEGORY_CHOOSER, true);
  }

  /**
   * Stores the entry and then acts on the target configuration according to the entry's render
   * mode. Nothing else happens when the target is missing or cannot be displayed.
   */
  public final void setPoiEntry(PoiEntry poiEntry) {
    pendingPart = Optional.fromNullable(poiEntry);
    final Optional<Configuration> part =
        ConfiguratorController
            .getPriceService()
            .getSceneController()
            .currentChange
            .findConfiguration(poiEntry.targetId);
    if (!(part.isPresent() && part.get().canBeDisplayed() && pendingPart.isPresent())) {
      return;
    }
    // ADD, POI_CLASSIC, REPLACE and SHADE hide the parts and open CONFIGURATION with false, so no
    // PoiUnfocusCommand is sent and the engine keeps the point it has focused.
    switch (poiEntry.renderMode) {
      case ADD:
      case POI_CLASSIC:
      case REPLACE:
      case SHADE:
        context.displayState.hide();
        transitionTo(ToolboxMode.CONFIGURATION, false);
        break;
      case DELETE:
        // DELETE removes each accessory found at the entry's item and label location on the
        // target, one RemovePartAction per accessory, and opens no toolbox.
        for (Accessory accessory : part.get().accessoriesOnLocation(poiEntry.itemId, PartInstance.PartTarget.from(poiEntry.labels))) {
          ViewerController controller = context;
          long targetId = poiEntry.targetId;
          RemovePartAction action = new RemovePartAction(controller, targetId);
          action.part = accessory;
          action.partChooserItem = Optional.absent();
          action.furnitureIds = Collections.emptyList();
          // Rebuild and refresh are switched off for each removal action.
          action.rebuildRequired = false;
          action.refreshRequired = false;
          controller.stateLoader.removePart(action, false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Shows the point of information editor if {@code selected} is present, otherwise closes the
   * toolbox.
   *
   * @param selected the current point of information or nothing to hide the interface.
   */
  @Override
  public final void setPointOfInformation(Optional<PointOfInformation> selected) {
    pointOfInterest = selected;
    if (pointOfInterest.isPresent()) {
      // The point is stored before the transition because opening POII reads it; false keeps
      // whatever the engine has focused instead of sending an unfocus command.
      transitionTo(ToolboxMode.POII, false);
    } else {
      transitionTo(ToolboxMode.NO_TOOLBOX, true);
    }
  }

  @Override
  public final void onOpen() {
    // Opening a dialog closes any toolbox, and an unfocus is sent to the engine if CONFIGURATION
    // or POII was open.
    transitionTo(ToolboxMode.NO_TOOLBOX, true);
  }

  @Override
  public final void onClose() {
    // Selections are cleared on the UI thread, and the toolbox mode is left unchanged.
    context.postToUiThread(
        () -> {
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.clearSelection();
          }
        });
  }

  final void refreshSecondaryViews() {
    // Runs on the calling thread, unlike the posted refreshes in other methods.
    for (ExportListener listener : context.listeners.exportListeners) {
      listener.refreshBookmarks();
      listener.refreshPoiLabels();
      listener.refreshOverlay();
    }
  }

  @Override
  public final void dismiss() {
    // Only modes flagged closeOnFurnitureChange close; any other mode stays open.
    if (toolbox.closeOnFurnitureChange) {
      transitionTo(ToolboxMode.NO_TOOLBOX, true);
    }
  }

  public final void onConfigurationEvent(boolean fromServer) {
    // A server event always closes the toolbox and then reopens PROJECT_EDITION if it was open and
    // the project id is positive; with id 42 the view is shown again with fresh data, and with id
    // 0 it stays closed.
    if (fromServer) {
      final ToolboxMode before = toolbox;
      transitionTo(ToolboxMode.NO_TOOLBOX, true);
      if (before == ToolboxMode.PROJECT_EDITION
          && ConfiguratorController
              .getPriceService()
              .getSceneController()
              .currentChange
              .project
              .id() > 0L) {
        transitionTo(ToolboxMode.PROJECT_EDITION, true);
      }
    } else
      if (ModelConfiguration.closeToolboxOnConfigurationEvent
          && Lists.newArrayList(
              ToolboxMode.CONFIGURATION,
              ToolboxMode.THEMES,
              ToolboxMode.SHADE_CATEGORY_CHOOSER).contains(toolbox)) {
        transitionTo(ToolboxMode.NO_TOOLBOX, true);
      }
    // Configuration, overlay and parts are refreshed on the UI thread for both kinds of event.
    context.postToUiThread(
        () -> {
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.refreshConfiguration();
            listener.refreshOverlay();
            listener.refreshParts();
          }
        });
  }

  final void closeAndRefresh() {
    transitionTo(ToolboxMode.NO_TOOLBOX, true);
    // Listeners are called on the calling thread after the close.
    for (ExportListener listener : context.listeners.exportListeners) {
      listener.clearSelection();
      listener.refreshOverlay();
    }
  }

  @Override
  public final void setPart(ConfigurationViewPart configurationViewPart) {
    // The 3D targets come from the part's relationship location, and the entry uses the same
    // location's parentId.
    final PartInstance part = configurationViewPart.part.relationship();
    final List<String> targets = part.location().targetsFor3D;
    final List<String> illegal = Lists.newArrayList();
    final PoiRenderMode poiRenderMode;
    // Shade parts render as SHADE with no illegal entries; any other part renders as REPLACE with
    // one empty string per target, so with three targets illegal holds three empty strings.
    if (configurationViewPart.part.partType().equals(ModelType.shade)) {
      poiRenderMode = PoiRenderMode.SHADE;
    } else {
      poiRenderMode = PoiRenderMode.REPLACE;
      for (String target : targets)
        illegal.add("");
    }

    // The entry has a zero Vector2, a zero Vector3 and an identity Quaternion, and it targets the
    // part's configuration instanceId, which setPoiEntry then looks up.
    setPoiEntry(
        new PoiEntry(
            targets,
            illegal,
            "",
            part.location().parentId,
            configurationViewPart.part.configuration().instanceId(),
            new Vector2(),
            false,
            new Vector3(),
            new Quaternion(),
            poiRenderMode));
  }

  /**
   * Turns the information-point overlay on or off. When turned on, it closes the
   * configuration-point overlay and puts listeners into edit mode, but only while a configuration
   * is selected.
   */
  public final void setFocused(boolean focus, boolean animated) {
    // An animated request made before the engine is initialized is dropped; a non-animated request
    // still updates state and listeners.
    if (!Commands.isInitialized() && animated)
      return;

    focused = focus;
    if (focused) {
      setToolboxDisplay(false, animated);
      Optional<Configuration> selected =
          context.stateManager.currentChange.selectedOrSingleConfiguration();
      // With no selection, focused stays true but no listener or engine call is made.
      if (selected.isPresent()) {
        for (ModeListener mode : context.listeners.modeListeners) {
          mode.setEditMode(true);
        }
        if (animated)
          Commands.enqueueRange(
              future -> {
                setFocused(false, animated);
                ConfiguratorController
                    .getOptions()
                    .onReport(
                        ErrorReport.silent(future)
                            .addRecap(context.stateManager.currentChange)
                            .report);
              },
              selected.get().instanceId(),
              PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU
                      == ConfiguratorController
                          .getOptions()
                          .getDisplayMode()
                      && !selected.get().accessories().isEmpty()
                  ? selected
                      .get()
                      .accessories()
                      .values()
                      .iterator()
                      .next()
                      .relationship()
                      .id()
                  : -1L,
              true);
        // The engine tells when it closes the information points itself.
        if (animated)
          context.getBus().replaceSubscription("POII", ObservableBridge.fromSubscribable(Commands.getFlagB())
              .observeOn(ConfiguratorController.getOptions().getDisposable()).subscribe(new FocusConsumer(this)));
      }
    } else {
      if (animated) {
        // Unfocusing sends -1 for both ids with false; a failure is only reported.
        Commands.enqueueRange(
            future -> ConfiguratorController
                .getOptions()
                .onReport(
                    ErrorReport.silent(future)
                        .addRecap(
                            context.stateManager.currentChange)
                        .report),
            -1L,
            -1L,
            false);
      }
      // Edit mode is switched off on every mode listener even when not animated.
      for (ModeListener mode : context.listeners.modeListeners) {
        mode.setEditMode(false);
      }
    }
  }

  @Override
  public final ToolboxMode getMode() {
    return toolbox;
  }

  @Override
  public final boolean isCloseOnChange() {
    return fullscreen;
  }

  @Override
  public final Optional<PointOfInformation> getPointOfInformation() {
    return pointOfInterest;
  }

  @Override
  public final void setScreenshotFile(Optional<File> el) {
    // Each listener either shows the file or clears its screenshot, on the calling thread.
    for (ExportListener listener : context.listeners.exportListeners) {
      if (el.isPresent()) {
        listener.showScreenshot(el.get());
      } else {
        listener.clearScreenshot();
      }
    }
  }

  @Override
  public final void setSelectedIds(List<Long> ids) {
    DataLayer.version();
    // With bookmarks disabled, the ids are ignored.
    if (!ModelConfiguration.enableConfiguratorBookmarks) {
      return;
    }
    boolean refresh = false;
    // The loop stops at the first basic configuration whose furniture id is in ids; for example,
    // with ids [5] and furniture 5 one bookmark refresh is posted.
    for (Configuration c :
        context
            .stateManager
            .currentChange
            .project
            .basicConfigurations()) {
      if (ids.contains(c.furniture().id())) {
        refresh = true;
        break;
      }
    }
    if (refresh) {
      context.postToUiThread(
          () -> {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.refreshBookmarks();
            }
          });
    }
  }

  @Override
  public final boolean isOpen() {
    return threeDimensional;
  }

  @Override
  public final boolean isInModes(ToolboxMode... modes) {
    // Passes true for both flags, so unsaved changes consume the request and any mode outside
    // modes is closed with an unfocus.
    return closeUnlessBusy(true, true, modes);
  }

  /**
   * @return true if the request was consumed: a listener is busy, the first load is pending, a
   *     point of information was closed, the toolbox was closed from another mode, or a listener
   *     has unsaved changes
   */
  public final boolean closeUnlessBusy(
      boolean closeOnModification,
      boolean closeOnOtherModes,
      ToolboxMode... modes) {
    // The checks run in order and the first one that applies returns, so a busy listener stops the
    // request before any state is touched.
    for (ExportListener listener : context.listeners.exportListeners) {
      if (listener.isBusy()) {
        return true;
      }
    }
    if (ArStateController.finishFirstLoad()) {
      return true;
    }
    // An open point of information consumes the request even when the current mode is allowed.
    if (pointOfInterest.isPresent()) {
      setPointOfInformation(Optional.absent());
      return true;
    }
    List<ToolboxMode> allowed = Lists.newArrayList(modes);
    // NO_TOOLBOX is always allowed, so a closed toolbox never triggers a close; for example,
    // CATALOG with modes {CONFIGURATION} is closed and true is returned.
    allowed.add(ToolboxMode.NO_TOOLBOX);
    if (!allowed.contains(toolbox)) {
      transitionTo(ToolboxMode.NO_TOOLBOX, closeOnOtherModes);
      return true;
    }
    // Unsaved changes consume the request only when closeOnModification is set; otherwise false is
    // returned and the caller may go on.
    if (closeOnModification) {
      for (ExportListener listener : context.listeners.exportListeners) {
        if (listener.hasUnsavedChanges()) {
          return true;
        }
      }
    }
    return false;
  }

  private void showHiddenToolbox() {
    PartVisibility displayState = context.displayState;
    // Only HIDDEN is changed: the parts are enabled again and it becomes DISPLAYED, while any
    // other visibility is left as it is.
    switch (displayState.visibility) {
      case HIDDEN:
        displayState.setPartsEnabled(true);
        displayState.visibility = PartVisibility.Visibility.DISPLAYED;
        break;
      default:
        break;
    }
  }

  private void refreshState() {
    // Hides the parts while a panel mode is open; when that mode closes, transitionTo calls
    // showHiddenToolbox to undo this.
    context.displayState.hide();
  }

  @Override
  public final void setVisible(boolean displayed) {
    PartVisibility displayState = context.displayState;
    // Showing forces FORCE_DISPLAYED and enables the parts again if they were hidden.
    if (displayed) {
      if (displayState.visibility.equals(PartVisibility.Visibility.HIDDEN)) {
        displayState.setPartsEnabled(true);
      }
      displayState.visibility = PartVisibility.Visibility.FORCE_DISPLAYED;
    } else {
      // Hiding only lowers FORCE_DISPLAYED to DISPLAYED; it disables no parts.
      if (displayState.visibility.equals(PartVisibility.Visibility.FORCE_DISPLAYED)) {
        displayState.visibility = PartVisibility.Visibility.DISPLAYED;
      }
    }
  }

  @Override
  public final void setBusyState(BusyState state) {
    context.dialogs.beginState(state, Optional.absent());
  }

  @Override
  public final void hideToolbox() {
    ArStateController.finishFirstLoad();
  }

  public final boolean isEditingConfiguration(Optional<Configuration> optional) {
    // Returns true only while CONFIGURATION is open for an entry whose targetId equals the
    // configuration's instanceId, for example an entry with target 7 and a configuration with id
    // 7.
    if (optional.isPresent() && toolbox.equals(ToolboxMode.CONFIGURATION) && pendingPart.isPresent()) {
      return pendingPart.get().targetId == optional.get().instanceId();
    }
    return false;
  }

  @Override
  public final void setEvent(ToolboxMode newMode) {
    transitionTo(newMode, true);
  }

  /**
   * Hides the old mode's view, stores newMode, recomputes fullscreen, shows the new mode's view,
   * and when dismissPreviousAnimation is set and the old mode was CONFIGURATION or POII, asks the
   * engine to unfocus.
   */
  final void transitionTo(ToolboxMode newMode, boolean dismissPreviousAnimation) {
    boolean hasAnimations = false;
    ToolboxMode oldMode = this.toolbox;

    // Only a move from NO_TOOLBOX to NO_TOOLBOX is skipped; choosing the mode that is already open
    // hides it and shows it again.
    if (!(newMode.equals(this.toolbox) && newMode.equals(ToolboxMode.NO_TOOLBOX))) {
      newMode.equals(this.toolbox);
      // Reset previous
      switch (this.toolbox) {
        case NO_TOOLBOX:
          break;
        case THEMES:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideThemes();
          }
          showHiddenToolbox();
          break;
        case SHADE_CATEGORY_CHOOSER:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideShadeCategoryChooser();
          }
          showHiddenToolbox();
          break;
        case PROJECT_EDITION:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideProjectEdition();
          }
          showHiddenToolbox();
          break;
        case SCREENSHOTATOR_TOOLS:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideScreenshotTools();
          }
          break;
        case CATALOG:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideCatalog();
          }
          showHiddenToolbox();
          break;
        case DATASHEET:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideDatasheet();
          }
          showHiddenToolbox();
          break;
        case CATALOG_REPLACE:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideCatalogReplace();
          }
          showHiddenToolbox();
          break;
        case RECAP_ONLY:
          for (ExportListener listener : context.listeners.exportListeners) {
            ExportMode mode = ExportMode.NONE;
            listener.hideRecap();
          }
          showHiddenToolbox();
          break;
        case RECAP_CART:
          for (ExportListener listener : context.listeners.exportListeners) {
            ExportMode mode = ExportMode.CART;
            listener.hideRecap();
          }
          showHiddenToolbox();
          break;
        case RECAP_DIRECT_SEND:
          for (ExportListener listener : context.listeners.exportListeners) {
            ExportMode mode = ExportMode.DIRECT_SEND;
            listener.hideRecap();
          }
          showHiddenToolbox();
          break;
        case CONFIGURATION:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideConfiguration();
          }
          showHiddenToolbox();
          break;
        case POII:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hidePoi();
          }
          break;
        case SETTINGS:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.hideSettings();
          }
          showHiddenToolbox();
          break;
      }
      hasAnimations = true;
    }
    // The mode is stored before updateFullscreen so that fullscreen is computed from the new
    // mode's flag.
    this.toolbox = newMode;
    updateFullscreen();
    if (!toolbox.equals(ToolboxMode.NO_TOOLBOX)) {
      switch (this.toolbox) {
        case NO_TOOLBOX:
          break;
        case THEMES:
          // With no current configurations, THEMES is stored as the mode but nothing is shown and
          // the parts stay as they are.
          if (!ProjectState.currentConfigurations().isEmpty()) {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.showThemes();
            }
            refreshState();
          }
          break;
        case SHADE_CATEGORY_CHOOSER:
          if (pendingCategoryChooser.isPresent()) {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.showCategoryChooser(pendingCategoryChooser.get());
            }
          }
          break;
        case PROJECT_EDITION:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showProjectEdition();
          }
          refreshState();
          break;
        case SCREENSHOTATOR_TOOLS:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showScreenshotTools();
          }
          break;
        case CATALOG:
          Optional<Configuration> m = Optional.absent();
          Optional category = Optional.absent();
          // With the hint setting on, the last configuration is passed only if its furniture has a
          // collection, while its category is always looked up, and a null result becomes absent.
          if (ModelConfiguration.enableCatalogOpeningHint) {
            final Optional<Configuration> config =
                context
                    .stateManager
                    .currentChange
                    .project
                    .lastConfiguration();
            if (config.isPresent()) {
              if (config.get().furniture().collection().isPresent()) {
                m = config;
              }
              category = Optional.fromNullable(DataLayer.categories().categoryOf(config.get().furniture().id()));
            }
          }
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showCatalog(m, category);
          }
          refreshState();
          break;
        case DATASHEET:
          final Optional<Configuration> datasheet =
              ConfiguratorController
                  .getPriceService()
                  .getSceneController()
                  .currentChange
                  .selectedOrSingleConfiguration();
          // DATASHEET shows only when a configuration is selected or there is only one; otherwise
          // the mode is set with nothing shown.
          if (datasheet.isPresent()) {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.showDatasheet(datasheet.get());
            }
            refreshState();
          }
          break;
        case CATALOG_REPLACE:
          final Optional<Configuration> replace =
              ConfiguratorController
                  .getPriceService()
                  .getSceneController()
                  .currentChange
                  .selectedOrSingleConfiguration();
          // The replacement catalog needs a displayable configuration whose furniture has a
          // collection.
          if (replace.isPresent() && replace.get().canBeDisplayed() && replace.get().furniture().collection().isPresent()) {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.showCatalogReplace(replace.get());
            }
            refreshState();
          }
          break;
        case RECAP_ONLY:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showRecap(ExportMode.NONE);
          }
          refreshState();
          break;
        case RECAP_CART:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showRecap(ExportMode.CART);
          }
          refreshState();
          break;
        case RECAP_DIRECT_SEND:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showRecap(ExportMode.DIRECT_SEND);
          }
          refreshState();
          break;
        case CONFIGURATION:
          // Calls pendingPart.get() with no presence check, so entering CONFIGURATION relies on
          // setPoiEntry having stored an entry first. Every other path into this mode must keep
          // that order.
          final Optional<Configuration> find = ConfiguratorController
              .getPriceService()
              .getSceneController()
              .currentChange
              .findConfiguration(
                  pendingPart
                      .get()
                      .targetId);
          if (find.isPresent() && find.get().canBeDisplayed()) {
            for (ExportListener listener : context.listeners.exportListeners) {
              listener.showConfiguration(find.get(), pendingPart.get());
            }
            refreshState();
          }
          break;
        case POII:
          for (ExportListener listener : context.listeners.exportListeners) {
            // Calls pointOfInterest.get() with no check, so POII must only be entered while a point
            // of information is present, as setPointOfInformation does.
            listener.showPoi(pointOfInterest.get());
          }
          break;
        case SETTINGS:
          for (ExportListener listener : context.listeners.exportListeners) {
            listener.showSettings();
          }
          refreshState();
          break;
      }
      hasAnimations = true;
    }

    // hasAnimations is false only when both modes are NO_TOOLBOX, so every real change can send
    // the unfocus command, provided the engine is initialized.
    if (dismissPreviousAnimation && hasAnimations) {
      switch (oldMode) {
        case CONFIGURATION:
        case POII:
          if (Commands.isInitialized()) {
            CommandFactory factory = CommandFactory.instance;
            factory.enqueue(new PoiUnfocusCommand(factory.context));
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public final void refresh() {
    // Only once the price service is ready does this close the service's toolbox with animation,
    // and mark the first load as finished if the AR element state is still IDLE.
    if (ConfiguratorController.getPriceService().isReady()) {
      ConfiguratorController
          .getPriceService()
          .getToolbox()
          .setEvent(ToolboxMode.NO_TOOLBOX);
      if (ArStateController.getState().elementState.equals(ArStateController.LoadState.IDLE)) {
        ArStateController.setLoadState(
            ArStateController.LoadState.FIRST_LOAD_FINISHED,
            false);
      }
    }
  }
}
