/*
 * Persists projects, configurations and captures through the data layer and notifies project
 * listeners about file actions. The resetProject, createFrom, setUserCapture and
 * setWhitePageCapture methods each build a modified project from a ProjectState. Each hands it to
 * saveAsNew, which strips data that does not match the environment type and creates it
 * asynchronously. finishSave then applies the result to the component's state manager. The other
 * save methods send copies to DAO callables on the computation scheduler, register each
 * subscription under an Operation key, and report back through the caller's callbacks.
 */
package com.talrerel.osmose.core.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.AnalyticsService;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView.Destination;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.lifecycle.BaseManagedComponent;
import com.talrerel.osmose.core.chooser.Toolbox;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.loading.ProjectDao;
import com.talrerel.osmose.core.capture.options.CaptureStore;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.function.Consumer;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class DefaultProjectPersister extends BaseManagedComponent implements ProjectPersister {
  /**
   * Source of the state manager, screenshot helper, listeners, toolbox and enabled flag that every
   * method reads.
   */
  private final ViewerController component;

  public DefaultProjectPersister(ViewerController component) {
    this.component = component;
  }

  @Override
  public final void send(SendType sendType, ActionListener.Action action) {
    // A screenshot is taken only when the send type asks for one and the current mode does not use
    // the camera; in every other case listeners get an absent file at once.
    if (sendType.needsScreenshot() && !component.stateManager.mode.useCamera()) {
      component.screenshots.takeScreenshot(ScreenshotHelper.ScreenshotType.PROJECT, action);
    } else {
      dispatch(Optional.absent(), action);
    }
  }

  @Override
  public final void dispatch(Optional<File> screenshot, ActionListener.Action type) {
    // Listeners are notified synchronously, in the order the collection returns them.
    for (ProjectListener pl : component.listeners.projectListeners) {
      pl.onFileAction(screenshot, type);
    }
  }

  @Override
  public final void resetProject(ProjectState state, ProjectSnapshot creationInfo) {
    ProjectState copy = state.copy();
    // With multi-without-room support every configuration is dropped. Otherwise the first key the
    // iterator returns survives: keys 3, 7, 9 iterated in that order leave only 3.
    if (state.supportsMultiWithoutRoom()) {
      copy.project.configurations.clear();
    } else {
      // keep only the first configuration
      Iterator<Long> idIterator = copy.project.configurations.keySet().iterator();
      if (idIterator.hasNext()) {
        idIterator.next();
      }
      while (idIterator.hasNext()) {
        copy.project.removeConfiguration(idIterator.next());
      }
    }

    ProjectState.applyCreationInfo(copy.project, creationInfo);
    copy.project.prepareForCreation(true, false, true);
    // Passing false for changeContext makes finishSave point the current change at the new
    // project's id.
    saveAsNew(copy.project, project -> finishSave(project, false, null));
  }

  @Override
  public final void createFrom(ProjectState state, ProjectSnapshot pic) {
    saveAsNew(state.createFrom(pic).project, project -> finishSave(project, false, null));
  }

  /**
   * Replaces any existing user captures with the single given one and switches the environment to
   * USER_CAPTURE, so saveAsNew keeps the captures instead of clearing them.
   */
  @Override
  public final void setUserCapture(
      ProjectState state, UserCapture capture, Consumer<Project> onFinish) {
    ProjectState copy = state.copy();
    copy.project.environment().userCaptures().clear();
    copy.project.environment().userCaptures().add(capture);
    copy.project.environment().setType(EnvironmentType.USER_CAPTURE);
    copy.project.prepareForCreation(false, false, true);
    // changeContext true skips updating the current change, and the caller's onFinish receives the
    // saved project.
    saveAsNew(copy.project, project -> finishSave(project, true, onFinish));
  }

  @Override
  public final void setWhitePageCapture(
      ProjectState state, WhitePageCapture capture, Consumer<Project> onFinish) {
    ProjectState copy = state.copy();
    copy.project.environment().whitePageCaptures().clear();
    copy.project.environment().whitePageCaptures().set(capture);
    copy.project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
    copy.project.prepareForCreation(false, false, true);
    saveAsNew(copy.project, project -> finishSave(project, true, onFinish));
  }

  /**
   * The state-manager update and toolbox closing happen only while the component is enabled. The
   * action runs regardless and may be null.
   */
  private void finishSave(Project linear, boolean changeContext, Consumer<Project> action) {
    if (component.enabled) {
      if (!changeContext) {
        component.stateManager.currentChange.project.setId(linear.id());
        component.stateManager.updateProject(linear);
      }

      if (component.toolbox.isCloseOnChange()) {
        component.toolbox.setEvent(Toolbox.ToolboxMode.NO_TOOLBOX);
      }
    }

    if (action != null) {
      action.accept(linear);
    }
  }

  /**
   * Copies the project and marks the copy and each of its configurations with id -1 so the DAO
   * treats them as new. Captures, room and white-page draft data not belonging to the environment
   * type are removed.
   */
  private void saveAsNew(Project project, Consumer<Project> onFinish) {
    Project copy = project.copy();
    copy.setId(-1L);

    // An empty name is replaced by the localized default project name before saving.
    if (copy.name().isEmpty()) {
      copy.setName(Model.instance().text(Strings.PROJECT_DEFAULT_NAME));
    }

    EnvironmentType type = copy.environment().type();
    if (type != EnvironmentType.USER_CAPTURE) {
      copy.environment().userCaptures().clear();
    }

    if (type != EnvironmentType.WHITEPAGE_CAPTURE) {
      copy.environment().whitePageCaptures().clear();
    }

    boolean isRoom = type == EnvironmentType.ROOM_3D;
    if (!isRoom) {
      copy.environment().room().clear();
    }

    // The white-page draft is cleared for every environment type, unlike the captures and room,
    // which are kept when they match the type.
    copy.environment().whitePageDraft().clear();

    for (Configuration polyK : copy.allConfigurations()) {
      polyK.setId(-1L);
    }

    // && binds tighter than ||, so the project is persisted when projects are displayed, or when
    // it is a user capture and user captures are enabled.
    if (DataLayer.version().isProjectsDisplayed()
        || type == EnvironmentType.USER_CAPTURE
            && DataLayer.version().getVersion().enableUserCaptures) {
      ProjectDao projects = DataLayer.projects();
      state.replaceSubscription(
          Operation.CREATE_PROJECT,
          Flowable.create(
                  new ProjectDao.CreateProjectOnSubscribe(projects, copy),
                  BackpressureStrategy.BUFFER)
              .subscribeOn(Schedulers.computation())
              .observeOn(ConfiguratorController.getOptions().getDisposable())
              .subscribe(
                  l -> {
                    // The emitted value is the database id of the created project; setting it here
                    // makes the id visible to onFinish on completion.
                    copy.setId(l);
                    copy.setSaved();
                  },
                  e ->
                      ConfiguratorController.getOptions()
                          .onReport(ErrorReport.displayed(e).addProject(copy).report),
                  () -> {
                    ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS);
                    onFinish.accept(copy);
                  }));
      // Tracked when the subscription is set up, before the outcome of the create is known.
      AnalyticsTracker.trackEvent(AnalyticsService.AnalyticsEvent.CREATE_PROJECT);
    } else {
      // Without persistence onFinish still runs synchronously, with the copy still carrying id -1.
      onFinish.accept(copy);
    }
  }

  @Override
  public final void saveExistingProject(
      Project currentProject,
      Consumer<Project> onFinish,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError) {
    // Projects without a positive id are ignored silently, and neither callback runs.
    if (currentProject.id() > 0L) {
      Project result = new Project();
      ProjectDao projects = DataLayer.projects();
      // No observeOn is applied here, so the callbacks run on the thread the DAO emits on. Each
      // emitted project is copied into result, and result is what onFinish receives.
      state.replaceSubscription(
          Operation.SAVE_PROJECT,
          Flowable.create(
                  new ProjectDao.SaveProjectOnSubscribe(projects, currentProject.copy()),
                  BackpressureStrategy.BUFFER)
              .subscribeOn(Schedulers.computation())
              .onBackpressureBuffer()
              .subscribe(
                  updated -> updated.copyIn(result),
                  onError::accept,
                  () -> {
                    onFinish.accept(result);
                    ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS);
                  }));
    }
  }

  @Override
  public final void saveConfigurationChanges(
      Project currentProject,
      Collection<Configuration> added,
      Collection<Configuration> modified,
      Collection<Configuration> removed,
      Consumer<Project> onFinish,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError) {
    if (currentProject.id() > 0L) {
      // Only instance ids of added and modified configurations reach the DAO; removed ones are
      // passed as objects.
      Collection<Long> saved = Lists.newArrayList();
      for (Configuration poly : added) {
        saved.add(poly.instanceId());
      }

      Collection<Long> merged = Lists.newArrayList();
      for (Configuration poly : modified) {
        merged.add(poly.instanceId());
      }

      // When all three collections are empty nothing is saved and onFinish is never called.
      if (!(saved.isEmpty() && merged.isEmpty() && removed.isEmpty())) {
        Project result = new Project();
        ProjectDao projects = DataLayer.projects();

        state.replaceSubscription(
            Operation.SAVE_PROJECT,
            Flowable.create(
                    new ProjectDao.UpdateProjectOnSubscribe(
                        projects, removed, currentProject.copy(), saved, merged),
                    BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.computation())
                .onBackpressureBuffer()
                .subscribe(
                    updated -> updated.copyIn(result),
                    onError::accept,
                    () -> {
                      onFinish.accept(result);
                      ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS);
                    }));
      }
    }
  }

  @Override
  public final void saveProject(Project project) {
    ProjectDao projects = DataLayer.projects();
    state.replaceSubscription(
        Operation.SAVE_PROJECT,
        Completable.fromAction(new ProjectDao.SaveProjectAction(projects, project.copy()))
            .subscribeOn(Schedulers.computation())
            .observeOn(ConfiguratorController.getOptions().getDisposable())
            .subscribe(
                () -> {
                  ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS);

                  if (component.enabled) {
                    component.stateManager.updateProject(project);
                  }
                },
                e ->
                    ConfiguratorController.getOptions()
                        .onReport(ErrorReport.silent(e).addProject(project).report)));
  }

  @Override
  public final void saveBaseCapture(
      BaseCapture capture,
      CaptureStore.SavingMode[] savingModes,
      com.talrerel.osmose.core.function.Consumer<Throwable> onError) {
    // Only captures with a positive id are saved; the copy is written with the given saving modes.
    if (capture.id() > 0L) {
      CaptureStore captures = DataLayer.environments();
      state.replaceSubscription(
          Operation.SAVE_BASE_CAPTURE,
          Completable.fromAction(
                  new CaptureStore.SaveCaptureAction(captures, capture.copy(), savingModes))
              .subscribeOn(Schedulers.computation())
              .subscribe(
                  () -> ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS),
                  onError::accept));
    }
  }

  @Override
  public final void removeBasicConfigurations(
      Project project, boolean openProjectViewsWhenDone) {
    // Removes the configurations from the passed project in place before saving. If there are
    // none, saveConfigurationChanges returns early and the callback does not run.
    Collection<Configuration> removed = Lists.newArrayList();
    for (Configuration configuration : project.basicConfigurations()) {
      removed.add(configuration);
      project.removeConfiguration(configuration.instanceId());
    }

    saveConfigurationChanges(
        project,
        Collections.emptyList(),
        Collections.emptyList(),
        removed,
        saved -> {
          if (openProjectViewsWhenDone && component.enabled) {
            component.setProject(saved);
          }
          ConfiguratorController.getOptions().openDestinations(Destination.PROJECTS);
        },
        e -> ConfiguratorController.getOptions().onReport(ErrorReport.displayed(e).report));
  }

  /**
   * Keys for subscription registration; saveExistingProject, saveConfigurationChanges and
   * saveProject all use SAVE_PROJECT.
   */
  public enum Operation {
    REMOVE,
    CREATE_PROJECT,
    SAVE_PROJECT,
    SAVE_BASE_CAPTURE
  }
}
