/*
 * Keeps the scene state for one editing session and reports every change to the single
 * SceneListener given at construction. Project changes are merged into currentChange by
 * applyProjectChange, which first applies queued configuration moves and retries pending
 * selections, then passes the result to dispatchChange for analytics and listener calls. Part
 * loading is tracked per configuration and part instance as a stack of pending PartEvents that
 * findPart replays to guess what is shown. Element progress is tracked as ElementTasks keyed by
 * configuration instance id and chooser item. Mode and environment changes go through setMode,
 * removeFromEnvironment and clearEnvironment.
 */
package com.talrerel.osmose.core.mapping;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.app.project.actions.DownloadQueue;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SceneController {
  /**
   * Pending loading steps per (configuration id, part instance), oldest first; recordPartEvent
   * pushes and pops entries and findPart reads them.
   */
  public final Map<Pair<Long, PartInstance>, List<PartEvent>> partEvents = new HashMap();
  public final List<ShapeEditorCallback.EditAction> displayedElements = Lists.newArrayList();
  private float screenshotAngleVertical;
  /**
   * Selection ids that could not all be resolved in the last updateInstances call, kept so
   * applyProjectChange can retry them.
   */
  public final List<Long> pendingInstanceIds = Lists.newArrayList();
  public Tracker.OrientationState orientationState =
      Tracker.OrientationState.ORIENTATION_NOT_ENOUGH;
  public Tracker.SearchState searchState = Tracker.SearchState.SEARCHING;
  public Mode3d mode = Mode3d.VIEWER;
  public final Map<Pair<Long, Long>, Placement> instanceStates = new HashMap();
  public final SceneListener listener;
  public ArStateController.LoadState elementState = ArStateController.LoadState.IDLE;
  /**
   * Placements waiting to be applied, keyed by configuration id; moveConfigurations drops an entry
   * only once the project accepts that move.
   */
  public final Map<Long, Placement> movedConfigurations = new HashMap();
  public final DownloadQueue downloadQueue = new DownloadQueue();
  public ProjectState.ChangeType changeState = ProjectState.ChangeType.IDLE;
  public Optional<ShadeCategory> shadeCategory = Optional.absent();
  public final Map<Integer, ShadeSearch> shadeSearches = new HashMap();
  /**
   * In-progress element tasks keyed by ElementTask.computeKey; updateElementTask removes a task
   * only when it reaches DONE or ERROR.
   */
  public final Map<Long, ElementTask> elementTasks = new HashMap();
  public boolean pendingRefresh;
  public Tracker.DistanceState distanceState = Tracker.DistanceState.DISTANCE_NOT_ENOUGH;
  public ProjectState pendingChange = new ProjectState();
  public float screenshotAngleHorizontal;
  public Optional<File> exportFile = Optional.absent();
  /**
   * The project state shown in the scene; pendingChange is a separate buffer that
   * applyProjectChange merges into this one.
   */
  public final ProjectState currentChange = new ProjectState();
  public ArStateController.ArState partState = ArStateController.ArState.IDLE;
  public boolean frozen;

  public SceneController(SceneListener listener)
  {
    this.listener = listener;
  }

  public final Mode3d getMode() {
    return this.mode;
  }

  /**
   * Analytics fire only on a real mode switch, but the environment check, the assignment and
   * onModeRefresh run even when the mode is unchanged.
   */
  public final void setMode(Mode3d mode) {
    if (this.mode != mode) {
      AnalyticsTracker.trackModeSwitch(this.mode, mode, this.currentChange);
    }
    switch (this.currentChange.project.environment().type()) {
      // Capture environments are dropped when leaving for AR or VIEWER; any other target mode
      // keeps them.
      case USER_CAPTURE:
      case SERVER_CAPTURE:
      case WHITEPAGE_CAPTURE:
        if ((mode != Mode3d.AR) && (mode != Mode3d.VIEWER)) {
          break;
        }
        // The project's own id is passed, so removeFromEnvironment acts here whenever that id is
        // above -1.
        removeFromEnvironment(this.currentChange.project.id());
        this.currentChange.project.environment().setType(EnvironmentType.NONE);
        break;
      case ROOM_3D:
        // A ROOM_3D environment is dropped only when entering one of these editing modes; any
        // other mode keeps it.
        if ((mode != Mode3d.MASK_EDITOR) && (mode != Mode3d.LINE_EDITOR) && (mode != Mode3d.ERASER) && (mode != Mode3d.EXPOSURE_FIX) && (mode != Mode3d.FREEZE) && (mode != Mode3d.FREEZE_PRECOMPUTED) && (mode != Mode3d.VERTICALITY))
        {
          break;
        }
        removeFromEnvironment(this.currentChange.project.id());
        this.currentChange.project.environment().setType(EnvironmentType.NONE);
        break;
      default:
        break;
    }

    this.mode = mode;
    this.listener.onModeRefresh();
  }

  public final void setDisplayedElements(ShapeEditorCallback.EditAction[] elements) {
    this.displayedElements.clear();
    Collections.addAll(this.displayedElements, elements);

    this.listener.onElementsChanged();
  }

  /**
   * Returns false when no configuration has this id, without asking any instance state.
   */
  public final boolean isInstanceOpaque(long configurationId, long furnitureId) {
    Optional<Configuration> config = this.currentChange.findConfiguration(configurationId);
    return (config.isPresent()) &&
      (((Configuration)config.get()).instanceState(furnitureId).isOpaque());
  }

  public final boolean isInstanceRotated(long configurationId, long furnitureId) {
    Optional<Configuration> config = this.currentChange.findConfiguration(configurationId);
    return (config.isPresent()) &&
      (((Configuration)config.get()).instanceState(furnitureId).isRotated());
  }

  /**
   * One ShadeSearch per loading-info hash code, created on first request; the cache is emptied by
   * applyProjectChange on clean changes.
   */
  public final ShadeSearch shadeSearchFor(PartChooserService.PartLoadingInfo loadingInfo) {
    int key = loadingInfo.hashCode();
    ShadeSearch shadeSearch = this.shadeSearches.get(key);
    if (shadeSearch == null) {
      shadeSearch = new ShadeSearch();
      this.shadeSearches.put(key, shadeSearch);
    }
    return shadeSearch;
  }

  /**
   * Caches the first banner category. If the data layer has none, the field stays absent and the
   * lookup runs again on the next call.
   */
  public final Optional<ShadeCategory> findDefaultShadeCategory() {
    if (!this.shadeCategory.isPresent()) {
      List<ShadeCategory> categories = DataLayer.shadeCategories().getBannerCategories();
      if (!categories.isEmpty()) {
        this.shadeCategory = Optional.of(categories.get(0));
      }
    }
    return this.shadeCategory;
  }

  /**
   * The screenshot generator uses the angles stored by resetCameraAngles; otherwise the configured
   * defaults are used. The vertical angle is negated on both paths, so both have the same sign.
   */
  public final CameraAnimator.CameraLimits createCameraSettings()
  {
    return new CameraAnimator.CameraLimits(ModelConfiguration.isScreenshotGenerator ? this.screenshotAngleHorizontal : ModelConfiguration.cameraDefaultAngleHorizontal, (ModelConfiguration.isScreenshotGenerator ? this.screenshotAngleVertical : -ModelConfiguration.cameraDefaultAngleVertical), ConfiguratorController.getOptions().getCameraSetting(Scene3dView.CameraSetting.CAMERA_INITIAL_POSITION_FACTOR).floatValue());
  }

  public final void resetCameraAngles()
  {
    this.screenshotAngleHorizontal = ConfiguratorController.getOptions().getCameraSetting(Scene3dView.CameraSetting.SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL).floatValue();
    this.screenshotAngleVertical = (-ConfiguratorController.getOptions().getCameraSetting(Scene3dView.CameraSetting.SCREENSHOTATOR_VIEW_ANGLE_VERTICAL).floatValue());
  }

  public final ProjectState getProjectChange() {
    return this.currentChange;
  }

  /**
   * Order matters: the old project is copied before the merge so dispatchChange can compare ids
   * and report old configurations, and moves are applied to the incoming project before it is
   * merged.
   */
  public final void applyProjectChange(ProjectState pendingChange)
  {
    Project oldProject = this.currentChange.project.copy();

    moveConfigurations(pendingChange.project);

    pendingChange.applyChangesTo(this.currentChange, false);

    // A copy is passed because updateInstances empties pendingInstanceIds before it reads its
    // argument; passing the field itself would retry nothing.
    updateInstances(Lists.newArrayList(this.pendingInstanceIds), false);

    if (pendingChange.changeType.isClean()) {
      this.shadeSearches.clear();
    }
    if (pendingChange.changeType.changesFurnitures()) {
      this.partEvents.clear();
    }
    dispatchChange(pendingChange, oldProject, this.currentChange.project, false);
  }

  /**
   * Does nothing unless the change type alters furnitures. Clean changes report a project switch,
   * and additive or negative ones report per-configuration analytics. justModelChanged suppresses
   * only the start-tracking calls.
   */
  public final void dispatchChange(ProjectState change, Project oldProject, Project newProject, boolean justModelChanged) {
    Project changeProject = change.project;
    if (change.changeType.changesFurnitures()) {
      if (change.changeType.isClean()) {
        AnalyticsTracker.trackProjectSwitch(this.mode, Optional.of(oldProject));

        if (!justModelChanged)
          AnalyticsTracker.startTrackingProject(this.mode, newProject);
      }
      else {
        if ((!justModelChanged) && (change.changeType.isAdditive())) {
          AnalyticsTracker.startTrackingProject(this.mode, changeProject);
        }

        if (change.changeType.isNegative()) {
          AnalyticsTracker.trackConfigurationChange(this.mode, change.removedConfigurations, Optional.of(newProject));
        }
      }

      // The listener is told the project id changed when old and new ids differ, e.g. loading
      // project 7 over project 3 passes true.
      boolean sameId = oldProject.id() == newProject.id();

      switch (change.changeType) {
        case ADD_CONFIGURATIONS:
          this.listener.onProjectChanged(newProject, !sameId, changeProject.allConfigurations(), Collections.emptyList(), Collections.emptyList(), justModelChanged);
          break;
        case CLEAN_LOAD_CONFIG:
          this.listener.onProjectChanged(newProject, !sameId, changeProject.allConfigurations(), Collections.emptyList(), oldProject.allConfigurations(), justModelChanged);
          break;
        case CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS:
        case CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS:
          this.listener.onProjectChanged(newProject, !sameId, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), justModelChanged);
          break;
        case REMOVE_CONFIGURATIONS:
          this.listener.onProjectChanged(newProject, !sameId, Collections.emptyList(), Collections.emptyList(), change.removedConfigurations, justModelChanged);
          break;
        case REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS:
        case REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS:
          this.listener.onProjectChanged(newProject, !sameId, changeProject.allConfigurations(), Collections.emptyList(), change.removedConfigurations, justModelChanged);
          break;
        default:
          break;
      }

      // Called after every furniture change, including types that the switch above sends no
      // onProjectChanged for.
      this.listener.onEnvironmentChanged(this.currentChange.selectedOrSingleConfiguration());
    }
  }

  /**
   * Returns the configurations whose move result flags them as added. A move whose result is
   * absent stays in movedConfigurations for a later call, such as the next updateProject.
   */
  public final List<Configuration> moveConfigurations(Project inProject) {
    List addedConfigurations = Lists.newArrayList();
    Iterator iterator = this.movedConfigurations.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry move = (Map.Entry)iterator.next();
      Optional maybePair = inProject.moveConfiguration(((Long)move.getKey()).longValue(), (Placement)move.getValue());
      if (maybePair.isPresent()) {
        iterator.remove();
        if (((Boolean)((Pair)maybePair.get()).second).booleanValue()) {
          addedConfigurations.add(((Pair)maybePair.get()).first);
        }
      }
    }
    return addedConfigurations;
  }

  /**
   * Acts only for a non-negative id equal to the current project id. It strips ids, announces the
   * project as changed, then clears the environment if nothing remains in it.
   */
  public final void removeFromEnvironment(long environmentId) {
    if ((environmentId > -1L) && (this.currentChange.project.id() == environmentId)) {
      this.currentChange.project.removeAllIds();
      this.listener.onProjectChanged(this.currentChange.project, true, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);

      if (!hasEnvironmentContent())
        clearEnvironment();
    }
  }

  /**
   * Only environment types with ordinal 2 to 5 can report no content, via their isEmpty; every
   * other type counts as having content.
   */
  public final boolean hasEnvironmentContent() {
    EnvironmentManager environment = this.currentChange.project.environment();
    switch (environment.type().ordinal()) {
      case 2:
      case 3:
      case 4:
      case 5:
        return !environment.isEmpty();
      default:
        return true;
    }
  }

  /**
   * For the same ordinal range as hasEnvironmentContent, empties the environment and ids and
   * switches the price service mode. The type is read before clearing so the AR check sees the old
   * type. The controller's own mode field is not changed here.
   */
  public final void clearEnvironment()
  {
    EnvironmentType currentType = this.currentChange.project.environment().type();
    switch (currentType.ordinal()) {
      case 2:
      case 3:
      case 4:
      case 5:
        this.currentChange.project.environment().clear();
        this.currentChange.project.removeAllIds();
        Mode3d mode = (currentType.equals(EnvironmentType.USER_CAPTURE)) && (ModelConfiguration.isARAvailable) ? Mode3d.AR : Mode3d.VIEWER;

        ConfiguratorController.getPriceService().switchMode(mode);
        break;
      default:
        break;
    }
  }

  /**
   * Applies queued moves to the saved project, then, when the id is unchanged, copies saved
   * metadata and per-configuration ids matched by instance id. Configurations added by moves go
   * out through onProjectChanged; otherwise only onSceneChanged fires.
   */
  public final void updateProject(Project withIds) {
    boolean changedProjectId = this.currentChange.project.id() != withIds.id();

    List<Configuration> configurations = moveConfigurations(withIds);
    if (!changedProjectId) {
      this.currentChange.project.setId(withIds.id());
      this.currentChange.project.setSaved();
      this.currentChange.project.setName(withIds.name());
      this.currentChange.project.setPhoto(withIds.photo());
      this.currentChange.project.tags().clear();
      this.currentChange.project.tags().addAll(withIds.tags());
      for (Configuration configuration : withIds.allConfigurations()) {
        Optional<Configuration> config = this.currentChange.findConfiguration(configuration.instanceId());
        if (config.isPresent()) {
          ((Configuration)config.get()).setId(configuration.getId());
        }
      }
    }
    if (!configurations.isEmpty())
    {
      this.listener.onProjectChanged(this.currentChange.project, changedProjectId, Collections.emptyList(), configurations, Collections.emptyList(), false);
    }
    else
      this.listener.onSceneChanged(changedProjectId);
  }

  /**
   * Compares the capture with the first user capture or the white-page capture of the environment.
   * Any other capture type throws before the listener is called.
   */
  public final void selectCapture(BaseCapture capture)
  {
    Optional selectedCapture;
    switch (capture.type()) {
    case USER:
      selectedCapture = this.currentChange.project.environment().userCaptures().first();
      break;
    case WHITEPAGE:
      selectedCapture = this.currentChange.project.environment().whitePageCaptures().capture();
      break;
    default:
      throw new IllegalArgumentException("Unsupported capture type : " + capture.type());
    }

    boolean isSelected = (selectedCapture.isPresent()) && (((BaseCapture)selectedCapture.get()).id() == capture.id());
    this.listener.onCaptureChanged(capture, isSelected);
  }

  public final void refreshPendingChange() {
    this.pendingChange.reset(false);
  }

  /**
   * Returns true only when the selection really changed. An empty list returns false without
   * touching the selection.
   */
  public final boolean updateInstances(List<Long> ids, boolean shouldUpdateListeners) {
    this.pendingInstanceIds.clear();
    if (!ids.isEmpty()) {
      List<Long> previousIds = this.currentChange.copySelectedIds();
      int previousSize = ids.size();

      boolean scrap = false;
      this.currentChange.selectedIds.clear();
      for (Long instanceId : ids) {
        long id = instanceId.longValue();
        Optional<Configuration> config = this.currentChange.findConfiguration(id);
        // Ids with no displayable configuration are dropped; a non-negative one also marks the
        // whole request for retry.
        if ((config.isPresent()) && (((Configuration)config.get()).canBeDisplayed())) {
          this.currentChange.selectedIds.add(Long.valueOf(id));
          continue;
        }
        if (id >= 0L) scrap = true;
      }
      // On retry, the whole request is stored in pendingInstanceIds and false is returned, while
      // selectedIds keeps the subset that resolved.
      if (scrap) {
        this.pendingInstanceIds.addAll(ids);
      } else {
        List<Long> selectedIds = this.currentChange.copySelectedIds();
        // Same size plus containsAll treats the old and new selections as equal, e.g. [4, 9] and
        // [9, 4], so no listener is called.
        if ((previousIds.size() == selectedIds.size()) && (previousIds.containsAll(selectedIds)))
        {
          return false;
        }
        if (shouldUpdateListeners) {
          // A configuration is sent only when exactly one id was requested; a multi-id request
          // sends absent.
          Optional config = (previousSize == 1) ?
            this.currentChange.findConfiguration(((Long)ids.get(0)).longValue()) : Optional.absent();
          this.listener.onEnvironmentChanged(config);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Updates the configuration's stored parts, then pushes or pops a pending PartEvent. WILL_*
   * actions push a step, and the matching finish, cancel or error action pops the same step. A
   * null configuration is reported silently and stops here, before any element task update.
   */
  public final void applyPartAction(PartAction action, Configuration configuration, FurniturePart part, Optional<PartChooserItem> item)
  {
    if (configuration == null) {
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Cannot find configuration for part action.")).addParts(Lists.newArrayList(new FurniturePart[] { part })).report);
      return;
    }

    long instanceId = configuration.instanceId();
    boolean isAccessory = part.partType().equals(ModelType.accessory);
    boolean isShade = part.partType().equals(ModelType.shade);
    Accessory accessory = isAccessory ? (Accessory)part : null;
    Shade shade = isShade ? (Shade)part : null;
    switch (action) {
    case ADDED:
      // Copies are stored, so later changes to the chooser's part object do not alter the
      // configuration.
      if (isAccessory) configuration.storeDisplayedAccessory(accessory.copy());
      if (isShade) configuration.storeDisplayedShade(shade.copy());
      markLoadingIn3d(instanceId, part, false);
      break;
    case REMOVED:
      if (isAccessory) {
        // Removing an accessory also clears anything anchored on its relationship and its theme
        // target.
        configuration.cleanAnchorConfiguration(accessory.relationship().id());
        configuration.assemblyThemeInstance().clearTarget(Modifiable.ModifiableType.ACCESSORIES, accessory.relationship());
      }

      markUnloadingFrom3d(instanceId, part, false);
      break;
    case LOADING_FROM_CACHE_ERROR:
    case CANCEL_LOADING:
    case FINISH_CACHE_LOADING:
      markLoadingFromCache(instanceId, part, false);
      break;
    case LOADING_IN_3D_ERROR:
      markLoadingIn3d(instanceId, part, false);
      break;
    case UNLOADING_FROM_CACHE_ERROR:
    case FINISH_CACHE_UNLOADING:
      markUnloadingFromCache(instanceId, part, false);
      break;
    case UNLOADING_IN_3D_ERROR:
      markUnloadingFrom3d(instanceId, part, false);
      break;
    case WILL_LOAD_FROM_CACHE:
      markLoadingFromCache(instanceId, part, true);
      break;
    case WILL_UNLOAD_FROM_CACHE:
      markUnloadingFromCache(instanceId, part, true);
      break;
    case WILL_ADD_IN_3D:
      markLoadingIn3d(instanceId, part, true);
      break;
    case WILL_REMOVE_FROM_3D:
      markUnloadingFrom3d(instanceId, part, true);
      break;
    default:
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Cannot take action (" + action.name() + ") on part")).addParts(Lists.newArrayList(new FurniturePart[] { part })).report);
      break;
    }

    // Runs for every action, including ones the switch above reported as unsupported.
    notifyElementAction(action, configuration, item);
  }

  public final void applyElementAction(PartAction action, Configuration configuration, Optional<PartChooserItem> item)
  {
    if (configuration == null) {
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Cannot find configuration for element action.")).report);
      return;
    }

    notifyElementAction(action, configuration, item);
  }

  /**
   * Maps a part action to an element status. Without a chooser item there is no task, so
   * updateElementTask returns at once. A new task exists only in this call until updateElementTask
   * stores it.
   */
  private void notifyElementAction(PartAction action, Configuration configuration, Optional<PartChooserItem> item)
  {
    if (configuration == null) {
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Cannot find configuration for element action.")).report);
      return;
    }

    long instanceId = configuration.instanceId();

    Optional task = Optional.absent();
    if (item.isPresent()) {
      task = Optional.fromNullable(this.elementTasks.get(Long.valueOf(ElementTask.keyOf(instanceId, (PartChooserItem)item.get()))));

      if (!task.isPresent()) {
        task = Optional.of(new ElementTask(instanceId, (PartChooserItem)item.get()));
      }
    }
    switch (action) {
    case ADDED:
      updateElementTask(task, ElementStatus.DONE);
      break;
    case REMOVED:
      updateElementTask(task, ElementStatus.DONE);
      break;
    case LOADING_FROM_CACHE_ERROR:
      updateElementTask(task, ElementStatus.ERROR);
      break;
    case LOADING_IN_3D_ERROR:
      updateElementTask(task, ElementStatus.ERROR);
      break;
    case UNLOADING_FROM_CACHE_ERROR:
    case UNLOADING_IN_3D_ERROR:
      updateElementTask(task, ElementStatus.ERROR);
      break;
    case WILL_LOAD_FROM_CACHE:
      updateElementTask(task, ElementStatus.DOWNLOADING);
      break;
    case CANCEL_LOADING:
      updateElementTask(task, ElementStatus.DONE);
      break;
    case WILL_ADD_IN_3D:
      updateElementTask(task, ElementStatus.LOADING_IN_3D);
      break;
    // These steps leave the element task unchanged.
    case WILL_UNLOAD_FROM_CACHE:
    case FINISH_CACHE_LOADING:
    case FINISH_CACHE_UNLOADING:
    case WILL_REMOVE_FROM_3D:
      break;
    default:
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(new IllegalArgumentException("Cannot take action (" + action.name() + ") on element")).report);
      break;
    }
  }

  public final void clearTasks()
  {
    this.elementTasks.clear();
    this.partEvents.clear();
  }

  /**
   * Counts each DONE, ERROR and DOWNLOADING step on the task and derives the status to publish.
   */
  private void updateElementTask(Optional<ElementTask> optional, ElementStatus status)
  {
    if (!optional.isPresent()) {
      return;
    }
    ElementTask task = (ElementTask)optional.get();
    // A finished step keeps the previous status until every started download has ended.
    ElementStatus newStatus = status;
    switch (status) {
      case DONE:
        task.doneCount += 1;

        // With two downloads started, the first DONE leaves doneCount 1 below downloadingCount 2,
        // so the earlier status stays. The second DONE makes 2 >= 2 and switches to DONE.
        newStatus = (task.status == status) || (task.isComplete()) ? status : task.status;

        break;
      case ERROR:
        task.errorCount += 1;

        newStatus = (task.status == status) || (task.isComplete()) ? status : task.status;

        break;
      case DOWNLOADING:
        task.downloadingCount += 1;
        break;
      default:
        break;
    }

    boolean shouldNotify = task.status != newStatus;
    task.status = newStatus;

    switch (status) {
    case DONE:
    case ERROR:
      // The short-circuit keeps the task in the map while its status is unchanged. A task that was
      // never stored, e.g. an ERROR on a fresh task, finds nothing to remove, so the listener is
      // not called.
      shouldNotify = shouldNotify
        && (this.elementTasks.remove(Long.valueOf(task.getKey())) != null);
      break;
    default:
      // Non-final statuses always store the task, even when nothing is notified.
      this.elementTasks.put(task.getKey(), task);
      break;
    }

    if (shouldNotify)
      this.listener.onElementTaskChanged(task);
  }

  /**
   * Finds only tasks still in progress, because finished tasks are removed from elementTasks.
   */
  public final Optional<ElementTask> findElementTask(Configuration configuration, PartChooserItem item)
  {
    return Optional.fromNullable(this.elementTasks.get(Long.valueOf(ElementTask.keyOf(configuration.instanceId(), item))));
  }

  private void markLoadingIn3d(long configId, FurniturePart part, boolean willMark) {
    recordPartEvent(configId, part, PartLoadingStep.LOADING_IN_3D, willMark);
  }

  private void markLoadingFromCache(long configId, FurniturePart part, boolean willMark) {
    recordPartEvent(configId, part, PartLoadingStep.LOADING_FROM_CACHE, willMark);
  }

  private void markUnloadingFrom3d(long configId, FurniturePart part, boolean willMark) {
    recordPartEvent(configId, part, PartLoadingStep.UNLOADING_FROM_3D, willMark);
  }

  private void markUnloadingFromCache(long configId, FurniturePart part, boolean willMark) {
    recordPartEvent(configId, part, PartLoadingStep.UNLOADING_FROM_CACHE, willMark);
  }

  /**
   * With stackCommand the event is appended, creating the list if needed. Without it, one equal
   * event (same step and part) is removed, and an emptied list drops its key. A pop with no list
   * does nothing.
   */
  private void recordPartEvent(long configId, FurniturePart part, PartLoadingStep step, boolean stackCommand) {
    Pair key = new Pair(Long.valueOf(configId), part.relationship());
    PartEvent event = new PartEvent(part, step);
    if (this.partEvents.containsKey(key)) {
      List<PartEvent> events = this.partEvents.get(key);
      if (stackCommand) {
        events.add(event);
      }
      else {
        events.remove(event);
        if (events.isEmpty())
          this.partEvents.remove(key);
      }
    }
    else if (stackCommand)
      this.partEvents.put(key, Lists.newArrayList(new PartEvent[] { event }));
  }

  /**
   * Starts from the part stored in the configuration and overrides it with pending events of the
   * requested type. The newest 3D step wins when loaded is false. With loaded true, the newest
   * cache step found while walking back decides and stops the search.
   */
  public final Optional<FurniturePart> findPart(long configurationId, PartInstance instance, ModelType type, boolean loaded)
  {
    Optional config = this.currentChange.findConfiguration(configurationId);
    Pair key = new Pair(Long.valueOf(configurationId), instance);

    Optional part = Optional.absent();
    if (config.isPresent()) {
      switch (type) {
      case accessory:
        part = Optional.fromNullable(((Configuration)config.get()).accessories().get(instance));
        break;
      case shade:
        part = Optional.fromNullable(((Configuration)config.get()).shades().get(instance));
        break;
      default:
        // The type is checked only when the configuration exists, so an unknown type with no
        // configuration returns absent.
        throw new IllegalArgumentException("Unknown part type");
      }
    }

    List<PartEvent> events = this.partEvents.get(key);
    if ((events == null) || (events.isEmpty())) {
      return part;
    }
    int size = events.size();
    boolean searching = true;
    boolean lastEvent = true;
    // Pending events are replayed from the newest to the oldest.
    for (int i = size - 1; (i >= 0) && (searching); i--) {
      PartEvent event = events.get(i);
      // Events of another part type are skipped and do not count as the newest event.
      if (!event.part.partType().equals(type))
        continue;
      switch (PartEvent.stepOf(event)) {
      case LOADING_IN_3D:
        if (lastEvent)
          part = Optional.of(event.part);
        break;
      case LOADING_FROM_CACHE:
        // Cache steps continue past the lastEvent update. For events [cache-load A, 3D-load B]
        // with loaded true, B is taken first, then A replaces it and the search stops.
        if (loaded) {
          part = Optional.of(event.part);
          searching = false;
        }
        continue;
      case UNLOADING_FROM_3D:
        if (lastEvent)
          part = Optional.absent();
        break;
      case UNLOADING_FROM_CACHE:
        if (loaded) {
          if (searching)
            part = Optional.absent();
          searching = false;
        }
        continue;
      default:
        throw new IllegalArgumentException("Unsupported event type : " + PartEvent.stepOf(event));
      }

      lastEvent = false;
    }

    return part;
  }

  /**
   * Reports one configuration as updated on the current project without changing currentChange.
   */
  public final void addConfiguration(Configuration configuration)
  {
    this.listener.onProjectChanged(this.currentChange.project, false, Collections.emptyList(), 
      Lists.newArrayList(new Configuration[] { configuration }), Collections.emptyList(), false);
  }

  /**
   * Receives every scene notification from this controller. The shown methods call only some of
   * these callbacks.
   */
  public static abstract interface SceneListener
  {
    public abstract void onEnvironmentChanged(Optional<Configuration> configuration);

    public abstract void onCaptureChanged(BaseCapture capture, boolean selected);

    public abstract void onRefresh();

    public abstract void onModeChanged();

    public abstract void onReset();

    public abstract void onModeRefresh();

    public abstract void onElementTaskChanged(ElementTask task);

    public abstract void onInstanceStateChanged(long configurationId, long instanceId);

    public abstract void onPartsChanged();

    public abstract void onInstanceChanged(long configurationId, long instanceId);

    public abstract void onElementsChanged();

    public abstract void onClear();

    public abstract void onSceneChanged(boolean changedProjectId);

    public abstract void onProjectChanged(Project project, boolean changedProjectId, Collection<Configuration> addedConfigurations, Collection<Configuration> updatedConfigurations, Collection<Configuration> removedConfigurations, boolean justModelChanged);

    public abstract void onSearchChanged();

    public abstract void onArChanged();

    public abstract void onLoadChanged();

    public abstract void setDrawingMode(boolean drawing);
  }

  /**
   * Pending steps stored in PartEvents; findPart treats the 3D steps and the cache steps
   * differently.
   */
  public static enum PartLoadingStep
  {
    LOADING_FROM_CACHE, LOADING_IN_3D, UNLOADING_FROM_CACHE, UNLOADING_FROM_3D;
  }

  /**
   * Events fed into applyPartAction and applyElementAction. WILL_* values start a step, and the
   * others finish, cancel or fail one.
   */
  public static enum PartAction
  {
    ADDED, REMOVED, LOADING_FROM_CACHE_ERROR, LOADING_IN_3D_ERROR, UNLOADING_FROM_CACHE_ERROR, UNLOADING_IN_3D_ERROR, WILL_LOAD_FROM_CACHE, WILL_UNLOAD_FROM_CACHE, CANCEL_LOADING, FINISH_CACHE_LOADING, FINISH_CACHE_UNLOADING, WILL_ADD_IN_3D, WILL_REMOVE_FROM_3D;
  }

  public static enum ElementStatus
  {
    DONE, DOWNLOADING, ERROR, LOADING_IN_3D;
  }

  /**
   * Tracks one chooser item for one configuration instance. Its counters decide when repeated DONE
   * or ERROR steps end the task.
   */
  public static final class ElementTask
  {
    private final long configurationInstanceId;
    public final PartChooserItem item;
    public ElementStatus status;
    public long version;
    private int doneCount;
    private int errorCount;
    private int downloadingCount;
    private long contentHash;

    public static long keyOf(long configurationInstanceId, PartChooserItem part)
    {
      return computeKey(configurationInstanceId, part);
    }

    /**
     * Stores the new version and content hash, and returns true if either differs from what was
     * stored before.
     */
    public static boolean updateVersion(ElementTask task, long version, long contentHash)
    {
      boolean shouldNotify = (task.version != version) || (task.contentHash != contentHash);

      task.version = version;
      task.contentHash = contentHash;

      return shouldNotify;
    }

    public ElementTask(long configurationInstanceId, PartChooserItem item) {
      this.configurationInstanceId = configurationInstanceId;
      this.item = item;
      // Starts as DONE, so the first DOWNLOADING or LOADING_IN_3D step is always seen as a change.
      this.status = ElementStatus.DONE;
    }

    private boolean isComplete() {
      // Counts finished steps against started downloads. With no downloads started, any DONE or
      // ERROR completes the task.
      return this.errorCount + this.doneCount >= this.downloadingCount;
    }

    private long getKey() {
      return computeKey(this.configurationInstanceId, this.item);
    }

    /**
     * The same configuration instance id and item always give the same key, and this key indexes
     * elementTasks.
     */
    public static long computeKey(long carId, PartChooserItem item) {
      return CommonUtils.combineHashLong(
        CommonUtils.combineHashLong(
        0L, Long.valueOf(carId)), item);
    }

    public final int hashCode()
    {
      return CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(
        0, Long.valueOf(getKey())), this.status), Long.valueOf(this.version)), Long.valueOf(this.contentHash));
    }

    /**
     * Equality compares instance id, item, status, version and content hash, but not the counters.
     */
    public final boolean equals(Object object)
    {
      if (object == null) {
        return false;
      }
      if (object.getClass() != getClass()) {
        return false;
      }
      ElementTask rhs = (ElementTask)object;
      if (!CommonUtils.objectsEqual(Long.valueOf(this.configurationInstanceId), Long.valueOf(rhs.configurationInstanceId)))
        return false;
      if (!CommonUtils.objectsEqual(this.item, rhs.item))
        return false;
      if (!CommonUtils.objectsEqual(this.status, rhs.status))
        return false;
      if (!CommonUtils.objectsEqual(Long.valueOf(this.version), Long.valueOf(rhs.version)))
        return false;
      if (!CommonUtils.objectsEqual(Long.valueOf(this.contentHash), Long.valueOf(rhs.contentHash))) {
        return false;
      }
      return true;
    }
  }

  /**
   * One pending loading step for one part. Equality by step and part lets recordPartEvent remove
   * the entry that matches a finished step.
   */
  public static final class PartEvent implements Serializable {
    private final PartLoadingStep step;
    private final FurniturePart part;

    public static PartLoadingStep stepOf(PartEvent event) {
      return event.step;
    }

    private PartEvent(FurniturePart part, PartLoadingStep step)
    {
      this.part = part;
      this.step = step;
    }

    public final int hashCode()
    {
      return CommonUtils.combineHash(CommonUtils.combineHash(0, this.step), this.part);
    }

    public final boolean equals(Object object)
    {
      if (object == null) {
        return false;
      }
      if (object.getClass() != getClass()) {
        return false;
      }
      PartEvent rhs = (PartEvent)object;
      if (!CommonUtils.objectsEqual(this.step, rhs.step))
        return false;
      if (!CommonUtils.objectsEqual(this.part, rhs.part)) {
        return false;
      }
      return true;
    }
  }
}
