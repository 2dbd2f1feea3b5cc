/*
 * Turns a whole project, one configuration, a replacement pair, a project file or a bare 3D mode
 * into a ProjectState and passes it to the price service's load. Every path except the mode-only
 * openers goes through validateAndLoad. It checks the configurations on the computation scheduler,
 * then runs loadState on the scheduler returned by the options' getDisposable. That subscription
 * is always stored under the same key in the caller's KeyedSubscriptions, so each open uses one
 * slot. When the price service is not ready yet, loadState does not load. It hands the state and
 * its resolved mode to the options as settings instead.
 */
package com.talrerel.osmose.core.support;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.ExpiredException;
import com.talrerel.osmose.core.exception.InvalidStateException;
import com.talrerel.osmose.core.exception.NotFoundException;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.ProjectState.ChangeType;
import com.talrerel.osmose.core.chooser.ScreenView.UiFlag;
import com.talrerel.osmose.core.exceptions.MessageException;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.json.JsonParser;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import io.reactivex.functions.Consumer;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConfiguratorOpener {

  /**
   * Helper method to load a Configurator {@link ProjectState}
   *
   * @param state issued {@link ProjectState} to load.
   */
  private static void loadState(ProjectState state) {
    // The mode is resolved up front, but only the not-ready branch below uses it.
    final Mode3d mode3d = ProjectLoadHelper.resolveMode(state);
    // Each furniture configuration is reset to its default variant before any branch loads or
    // stores the state.
    for (final Configuration configuration : state.project.allConfigurations()) {
      if (configuration.hasFurniture()) {
        configuration.furniture().resetDefaultVariant();
      }
    }
    // While the price service is not ready, the state and mode are handed to the options as UI
    // flags rather than loaded directly.
    if (!ConfiguratorController.getPriceService().isReady()) {
      final Map<UiFlag, Serializable> map = Maps.newHashMap();
      map.put(UiFlag.STATE_TO_LOAD, state);
      map.put(UiFlag.OPENING_MODE, mode3d);
      ConfiguratorController.getOptions().applySettings(map);
    } else {
      // The viewer is reset before every load; both inner branches below then call load with the
      // same state.
      ConfiguratorController.getPriceService().getViewer().reset();
      if (ConfiguratorController.getOptions().isReady() &&
          !state.changeType.isClean()) {
        // An additive load into a ROOM_3D environment becomes CLEAN_LOAD_CONFIG when the current
        // mode does not display room configurations. This only happens when the options are ready
        // and the change type is not already clean. For example, ADD_CONFIGURATIONS in a ROOM_3D
        // project, with displayRoomConfiguration() false, is loaded as CLEAN_LOAD_CONFIG.
        if (state.changeType.equals(ProjectState.ChangeType.ADD_CONFIGURATIONS) &&
            state.project.environment().type().equals(
                EnvironmentType.ROOM_3D)
        ) {
          if (!ConfiguratorController
              .getPriceService()
              .stateManager.mode
              .displayRoomConfiguration()
              ) {
            state.changeType = ChangeType.CLEAN_LOAD_CONFIG;
          }
        }
        ConfiguratorController.getPriceService().load(state);
      } else {
        ConfiguratorController.getPriceService().load(state);
      }
    }
  }

  /**
   * Requires every configuration of the state to carry a typed data document of file type "model"
   * or "param", then loads the state. onFinish runs when the stream completes or fails. Errors
   * from validation, and exceptions thrown by loadState, both reach onError.
   */
  private static void validateAndLoad(
      KeyedSubscriptions subscriptions,
      Optional<Action> onFinish,
      Consumer<Throwable> onError,
      ProjectState state
  ) {
    Observable<ValidationStatus> validator;
    // A state without configurations skips the check and counts as valid.
    if (state.project.allConfigurations().isEmpty()) {
      validator = Observable.just(ValidationStatus.VALID);
    } else {
      final Maybe<ValidationStatus> reduced = Observable.fromIterable(state.project.allConfigurations())
          .map(configuration -> {
            final List<TypedData> dataList = configuration
                .structure()
                .getTypedDatas();
            for (final TypedData typedData : dataList) {
              if (typedData.document().fileType().equals("model")) {
                return ValidationStatus.VALID;
              }
              if (typedData.document().fileType().equals("param")) {
                return ValidationStatus.VALID;
              }
            }
            return ValidationStatus.NO_MODEL_ERROR;
          })
          .reduce((item1, item2) -> {
            if (item1 != ValidationStatus.VALID) {
              return item1;
            }
            if (item2 != ValidationStatus.VALID) {
              return item2;
            }
            return ValidationStatus.VALID;
          });
      // Falls back to VALID when nothing was emitted.
      final ValidationStatus defaultStatus = ValidationStatus.VALID;
      validator = reduced.defaultIfEmpty(defaultStatus).toObservable();
    }
    subscriptions.replaceSubscription(
        "ConfiguratorOpennerKey",
        validator.flatMap((ValidationStatus result) -> {
          switch (result) {
            case VALID:
              return Observable.just(state);
            case NO_MODEL_ERROR:
              // A missing model surfaces as an ExpiredException with the localized ERROR_NO_MODEL
              // text, which reaches onError through the subscribe error path.
              return Observable.error(new ExpiredException(Model.instance().text(
                  Strings.ERROR_NO_MODEL)));
            default:
              return Observable.error(new RuntimeException(Model.instance().text(
                  Strings.ERROR_GENERIC)));
          }
        })
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .observeOn(ConfiguratorController.getOptions().getDisposable())
            .doOnTerminate(() -> {
              if (onFinish.isPresent()) {
                onFinish.get().run();
              }
            })
            .subscribe((ProjectState loopState) -> {
                  // loadState runs inside the success callback, so its exceptions are caught here
                  // and forwarded to onError.
                  try {
                    loadState(loopState);
                  } catch (final Exception error) {
                    onError.accept(error);
                  }
                },
                onError)
    );
  }

  /**
   * Open the entire {@link Project} in Configurator. * @param subscriptions
   * Bundle of active Subscriptions. * @param onError Error handler.
   * @param project {@link Project} to load.
   */
  public static void openProject(
      KeyedSubscriptions subscriptions,
      Consumer<Throwable> onError,
      Project project,
      boolean forceRecompute
  ) {
    // A whole-project open has no finish callback.
    final Optional<Action> noop = Optional.absent();
    final ProjectState state = new ProjectState();
    state.updateProject(project);
    ChangeType changeType = ChangeType.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
    // With forceRecompute, every configuration gets a placement built from a default Vector32 and
    // Rgba. The load then uses the NO_TRANSFORMATIONS change type instead of keeping saved
    // transformations.
    if (forceRecompute) {
      changeType = ChangeType.CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS;
      for (final Configuration configuration : state.project.configurations.values()) {
        configuration.setTransformations(new Placement(
            new Vector32(),
            new Rgba()
        ));
      }
    }
    state.changeType = changeType;
    validateAndLoad(subscriptions, noop, onError, state);
  }

  /**
   * Open a single {@link Configuration} in Configurator.
   *
   * @param subscriptions Bundle of active Subscriptions.
   * @param configuration {@link Configuration} to load.
   * @param changeType    Reason to load the Configuration.
   * @param onError       Error handler.
   */
  public static void openConfiguration(
      KeyedSubscriptions subscriptions,
      Configuration configuration,
      ChangeType changeType,
      Optional<Action> onFinish,
      Consumer<Throwable> onError
  ) {
    final ProjectState state = new ProjectState();
    state.changeType = changeType;
    // Only additive change types register the configuration in the current scene change's project
    // before it is added to the new state.
    if (changeType.isAdditive()) {
      // The added configuration keeps the id it is given in the scene, so the engine's placements
      // for it reach it (and not the configuration that had that id).
      ConfiguratorController.getPriceService().getSceneController().currentChange.project
          .prepareConfigurationsToAdd(Collections.singletonList(configuration));
    }
    state.project.addConfiguration(configuration);
    validateAndLoad(subscriptions, onFinish, onError, state);
  }

  /** * Replace one {@link Configuration} with another. * * @param subscriptions Bundle of active Subscriptions. * @param olds
   * {@link Configuration} to replace. * @param news
   * {@link Configuration} to add. * @param onError Error handler.
   */
  public static Optional<Configuration> replaceConfiguration(
      KeyedSubscriptions subscriptions,
      Configuration olds,
      Configuration news,
      Optional<Action> onFinish,
      Consumer<Throwable> onError
  ) {
    // When the price service is not ready, nothing is replaced and the result is absent. The error
    // goes to onError synchronously instead.
    if (!ConfiguratorController.getPriceService().isReady()) {
      try {
        onError.accept(new IllegalStateException("Cannot replace a " +
            "configuration " +
            ": configurator is" +
            " not ready"));
      } catch (final Exception nested) {
        // Consumer.accept may throw a checked exception, so a failure inside the error handler is
        // rethrown unchecked.
        throw new RuntimeException(nested);
      }
      return Optional.absent();
    } else {
      ChangeType changeType = ChangeType.REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS;
      // Transformations are carried over only when both the transformation flag and the support
      // match. For example, equal flags with different supports give
      // REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS.
      if (news.structure().transformationFlag() ==
          olds.structure().transformationFlag() &&
          news.structure().support().equals(olds
              .structure()
              .support())) {
        // Keep the same transformations if the configurations have the same
        // support and transformation flag.
        news.setTransformations(olds.transformations());
        changeType = ChangeType.REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;
      }
      ProjectState state = new ProjectState();
      state.changeType = changeType;
      state.removedConfigurations.add(olds);
      // As an added one, the new configuration keeps the id it is given in the scene, where the engine picks it by that id.
      ConfiguratorController.getPriceService().getSceneController().currentChange.project
          .prepareConfigurationsToAdd(Collections.singletonList(news));
      // The id returned here is used to look the new configuration up in the state after loading
      // has been started.
      long inId = state.project.addConfiguration(news);
      validateAndLoad(subscriptions, onFinish, onError, state);
      return state.findConfiguration(inId);
    }
  }

  /**
   * Open a single {@link Configuration} in Configurator, based on its id.
   * * @param subscriptions Bundle of active Subscriptions. * @param configurationId Id of the
   * {@link Configuration}. * @param changeType Reason to load the Configuration. * @param onError Error handler.
   */
  public static void openConfigurationById(
      KeyedSubscriptions subscriptions,
      long configurationId,
      Optional<ParametricInformation> parametricInformation,
      ChangeType changeType,
      Optional<Action> onFinish,
      Consumer<Throwable> onError
  ) {
    // The configuration is fetched asynchronously, and each one delivered is opened with the same
    // change type and callbacks.
    ProjectLoadHelper.loadConfiguration(configurationId,
        parametricInformation,
        subscriptions,
        configuration -> openConfiguration(subscriptions,
            configuration,
            changeType,
            onFinish,
            onError),
        onError
    );
  }

  /**
   * Open a single {@link Project} in Configurator, from a {@link File}. * @param subscriptions Bundle of active
   * Subscriptions. * @param projectFile Project file to load.
   */
  public static void openProjectFile(
      KeyedSubscriptions subscriptions,
      final File projectFile
  ) {
    // Ids are stripped from the parsed project before it is opened, and open errors are reported
    // through the options as displayed reports.
    final Consumer<Project> onSuccess = project -> {
      project.removeAllIds();
      ConfiguratorOpener.openProject(subscriptions,
          error -> {
            final ErrorReport report = ErrorReport.displayed(error);
            ConfiguratorController.getOptions().onReport(report.report);
          },
          project,
          false
      );
    };
    final Consumer<Throwable> onError = throwable -> {
      final ErrorReport errorReport = ErrorReport.displayed(throwable);
      // Read and parse errors are mapped by exact class, so subclasses of these exceptions get a
      // report without a localized subject.
      final Class<? extends Throwable> eType = throwable.getClass();
      Strings mess = null;

      // A NotFoundException is shown as needing an app update, and it is not logged.
      if (eType.equals(NotFoundException.class)) {
        errorReport.disableLogging();
        mess = Strings.ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE;
      } else if (eType.equals(InvalidStateException.class)) {
        mess = Strings.ERROR_PROJECT_VERSION_UNREADABLE;
      } else if (eType.equals(MessageException.class)) {
        mess = Strings.ERROR_PROJECT_INVALID;
      }
      if (mess != null) {
        errorReport.setSubject(Model.instance().text(mess));
      }
      ConfiguratorController.getOptions().onReport(errorReport.report);
    };
    // Single.just has no subscribeOn here, so reading, parsing and project extraction run on the
    // calling thread when this subscribes.
    subscriptions.replaceSubscription("PROJECT_READING",
        Single
            .just(projectFile)
            .map(file -> ProjectLoadHelper.readFileText(projectFile,
                    file))
            .map(JsonParser::parse)
            .map(ProjectLoadHelper::searchProjects)
            .map(ProjectLoadHelper::singleProject)
            .subscribe(onSuccess, onError)
    );
  }

  public static void openDefault() {
    // AR is used when the configuration flag reports it as available; otherwise the plain viewer
    // is used.
    if (ModelConfiguration.isARAvailable) {
      openWithMode(Mode3d.AR);
    } else {
      openWithMode(Mode3d.VIEWER);
    }
  }

  public static void openWithMode(final Mode3d mode3d) {
    // The state carries an empty project, so resolveMode uses the forced mode unless the
    // environment type requires another one.
    final ProjectState state = new ProjectState();
    state.changeType = ChangeType.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
    state.mode3d = Optional.of(mode3d);
    // Mode-only opens call loadState directly without validation; an empty project would pass
    // validation anyway.
    loadState(state);
  }

  public static void openWhitePageCamera() {
    final ProjectState state = new ProjectState();
    state.changeType = ChangeType.CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS;
    state.mode3d = Optional.of(Mode3d.WHITEPAGE_CAMERA);
    loadState(state);
  }

  /**
   * The switch in validateAndLoad handles both values; its default branch covers any value added
   * later.
   */
  private enum ValidationStatus {VALID, NO_MODEL_ERROR}
}
