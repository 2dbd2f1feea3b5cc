/*
 * Runs one screenshot at a time through a three-step status. takeScreenshot is accepted only from
 * IDLE: it moves to WAITING_3D_STATE, subscribes to the renderer's state changes and its pixmap
 * signal, shows the busy dialog and enqueues a scene load. When the renderer reports a screenshot
 * state, onScreenshotType moves to WAITING_RESULT and may enqueue the capture. Each pixmap is
 * written to a file using the stored request, and onScreenshotReceived keeps that file, passes it
 * on and returns to IDLE. Leaving IDLE adds a toolbox blocking key, and returning to IDLE removes
 * it.
 */
package com.talrerel.osmose.core.chooser;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.ChainedException;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ObservableBridge;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.core.app.state.ProcessingState;
import com.talrerel.osmose.core.app.state.ReportController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.SceneLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.helpers.LabelContent;
import com.talrerel.osmose.visualization.gdxengine.helpers.ScreenshotRenderer;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;

public final class ScreenshotManager implements ScreenshotFileProvider {
  /**
   * Set by takeScreenshot before the scene load is enqueued. It is read both when file parameters
   * are built and when the received file is handled.
   */
  private ScreenshotRequest request;
  /**
   * Within this class only setStatus writes it, which keeps the toolbox blocking key in step with
   * it.
   */
  ScreenshotStatus state = ScreenshotStatus.IDLE;
  /**
   * Not assigned in this class, yet every path uses it without a null check. It must be set before
   * takeScreenshot is called.
   */
  ViewerController controller;
  /**
   * Holds the last file received. getScreenshotFile also checks that the file still exists on
   * disk.
   */
  Optional<File> screenshotFile = Optional.absent();

  /**
   * Runs inside the pixmap map stage, so any failure here reaches onScreenshotError. For automatic
   * types it attaches the first basic configuration of the current project, and iterator().next()
   * throws NoSuchElementException if there are none.
   */
  final ScreenshotHelper.ScreenshotRequest createScreenshotParams(Pixmap pixmap) {
    ScreenshotHelper.ScreenshotRequest params = new ScreenshotHelper.ScreenshotRequest(pixmap);
    params.settings = request;
    if (request.type.isAutomatic()) {
      params.configuration =
          controller.stateManager.currentChange.project.basicConfigurations().iterator().next();
    }
    return params;
  }

  /**
   * Only in WAITING_RESULT is the file stored and passed on. A running script gets it first. If
   * the script does not report it as handled, a project screenshot goes to the shade service with
   * the request source, and any other type makes each refresh listener reload accessories. In any
   * other status a silent error report is sent instead. The finally block ends the busy state even
   * if a step throws.
   */
  final void onScreenshotReceived(File file) {
    try {
      Optional<File> screenshotFile = Optional.of(file);
      if (state.equals(ScreenshotStatus.WAITING_RESULT)) {
        this.screenshotFile = screenshotFile;
        ReportController scriptRunner = controller.scriptRunner;
        boolean challengeExecuted;
        if (scriptRunner.isRunning()) {
          final String msg = "TalrerelScripts : Screenshot received for" + scriptRunner.getScriptName();
          System.out.println(msg);
          challengeExecuted = scriptRunner.onScreenshot();
        } else {
          challengeExecuted = false;
        }
        if (!challengeExecuted) {
          if (request.type.equals(ScreenshotHelper.ScreenshotType.PROJECT)) {
            if (!screenshotFile.isPresent()) {
              throw new IllegalArgumentException(
                  "Screenshot file is required for" + " project screenshots."
              );
            }
            ConfiguratorController.getShadeService().dispatch(screenshotFile, request.source);
          } else {
            for (final AccessoryRefreshListener listener : controller.listeners.refreshListeners) {
              listener.refreshAccessories();
            }
          }
        }
      } else {
        ConfiguratorController.getOptions()
            .onReport(
                ErrorReport.silent(
                    new IllegalStateException(
                        "Received a screenshot," +
                        " but no screenshots should have been" +
                        " loading."
                    )
                )
                    .report
            );
      }
      // With internal screenshots disabled, the renderer's screenshot state is set back to
      // DEACTIVATED through a queued scene load.
      if (!ModelConfiguration.enableInternalScreenshots) {
        CommandFactory factory = CommandFactory.instance;
        SceneLoadCommand screenshotCommand = new SceneLoadCommand(factory.context);
        screenshotCommand.target = ScreenshotRenderer.ScreenshotState.DEACTIVATED;
        factory.enqueue(screenshotCommand);
      }
      setStatus(ScreenshotStatus.IDLE);
    } finally {
      controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
    }
  }

  /**
   * Hides the busy dialog and returns to IDLE, so later takeScreenshot calls are accepted
   * again.
   */
  final void onScreenshotError(Throwable error) {
    // The report is built as silent and carries a recap of the current change.
    ConfiguratorController.getOptions()
        .onReport(ErrorReport.silent(error).addRecap(controller.stateManager.currentChange).report);
    setStatus(ScreenshotStatus.IDLE);
    controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
  }

  /**
   * PROJECT_SCREENSHOT and SCREENSHOT both move the status to WAITING_RESULT. Every other state
   * leaves the status as it is.
   */
  final void onScreenshotType(ScreenshotRenderer.ScreenshotState screenshotState) {
    switch (screenshotState) {
      case PROJECT_SCREENSHOT:
      case SCREENSHOT: {
        setStatus(ScreenshotStatus.WAITING_RESULT);
        // Only when internal screenshots are enabled does this class enqueue the capture command
        // itself.
        if (ModelConfiguration.enableInternalScreenshots) {
          CommandFactory factory = CommandFactory.instance;
          ScreenshotCommand screenshotCommand = new ScreenshotCommand(factory.context);
          screenshotCommand.delay = 1;
          factory.enqueue(screenshotCommand);
        } else {
          for (final AccessoryRefreshListener listener : controller.listeners.refreshListeners) {}
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Unlike onScreenshotError, this ends the busy state without touching the status.
   */
  final void onScreenshotException(Throwable throwable) {
    ConfiguratorController.getOptions()
        .onReport(ErrorReport.silent(throwable).addRecap(controller.stateManager.currentChange).report);
    controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
  }

  /**
   * Starts a screenshot of the given type unless one is already in progress.
   */
  public final void takeScreenshot(
      ScreenshotHelper.ScreenshotType type,
      ActionListener.Action source
  ) {
    // A call made while a screenshot is in progress is ignored, and no report is made.
    if (state.equals(ScreenshotStatus.IDLE)) {
      setStatus(ScreenshotStatus.WAITING_3D_STATE);
      // The renderer tells its screenshot state, then hands the captured image to be saved.
      controller.getBus().replaceSubscription("SCREENSHOT_STATE", ObservableBridge
          .fromSubscribable(CommandFactory.instance.context.viewManager.stateChanges)
          .subscribe(this::onScreenshotType, this::onScreenshotException));
      controller.getBus().replaceSubscription("SCREENSHOT_RESULT", ObservableBridge
          .fromSubscribable(Commands.getPixmapSignal())
          .map(pixmap -> ScreenshotHelper.createScreenshotFile(createScreenshotParams(pixmap)))
          .subscribe(this::onScreenshotReceived, this::onScreenshotError));
      // Stored after subscribing but before the scene load, so createScreenshotParams sees it when
      // the pixmap arrives.
      this.request = new ScreenshotRequest(type, source);
      controller.dialogs.beginState(
          ProcessingState.BusyState.SCREENSHOT,
          Optional.absent()
      );

      // Project screenshots skip label generation and use camera limits of positive infinity for
      // all three values.
      if (type.equals(ScreenshotHelper.ScreenshotType.PROJECT)) {
        final CameraAnimator.CameraLimits cameraLimits =
            new CameraAnimator.CameraLimits(
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY
            );
        // If the scene load fails, the status returns to IDLE, a displayed report with the
        // localized creation-failure text is sent, and the busy state ends.
        Commands.ErrorCallback errorCallback = th -> {
          setStatus(ScreenshotStatus.IDLE);
          ConfiguratorController.getOptions()
              .onReport(
                  ErrorReport.displayed(
                      new ChainedException(
                          Model.instance().text(
                              Strings.ERROR_SCREENSHOT_CREATION),
                          th
                      ))
                      .addRecap(controller.stateManager.currentChange)
                      .report
              );
          controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
        };
        LabelContent content = new LabelContent();
        CommandFactory factory = CommandFactory.instance;
        SceneLoadCommand command = new SceneLoadCommand(factory.context);
        command.target = ScreenshotRenderer.ScreenshotState.PROJECT_SCREENSHOT;
        command.source = content;
        command.stage = cameraLimits;
        command.setCallbacks(null, errorCallback);
        factory.enqueue(command);
      } else {
        // Automatic types take camera settings from the state manager; other types pass null.
        final CameraAnimator.CameraLimits cameraLimits =
            type.isAutomatic() ? controller.stateManager.createCameraSettings() : null;
        KeyedSubscriptions bus = controller.getBus();
        // Read once here, so labels are generated for the project that was current when the
        // request was made.
        final Project project = controller.stateManager.currentChange.project;
        // Labels are generated on the computation scheduler. Only the first emitted item is used,
        // and a new default LabelContent is used if the source completes without emitting.
        bus.replaceSubscription(
            "SCREENSHOT_TEXT",
            Flowable.<LabelContent>create(
                emitter -> ScreenshotHelper.generateScreenshot(project, emitter),
                BackpressureStrategy.BUFFER
            )
                .subscribeOn(Schedulers.computation())
                .first(new LabelContent())
                .subscribe(content -> {
                  Commands.ErrorCallback errorCallback = th -> {
                    setStatus(ScreenshotStatus.IDLE);
                    ConfiguratorController.getOptions()
                        .onReport(
                            ErrorReport.displayed(
                                new ChainedException(
                                    Model.instance().text(
                                        Strings.ERROR_SCREENSHOT_CREATION),
                                    th
                                ))
                                .addRecap(controller.stateManager.currentChange)
                                .report
                        );
                    controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
                  };
                  CommandFactory factory = CommandFactory.instance;
                  SceneLoadCommand command = new SceneLoadCommand(factory.context);
                  command.target = ScreenshotRenderer.ScreenshotState.SCREENSHOT;
                  command.source = content;
                  command.stage = cameraLimits;
                  command.setCallbacks(null, errorCallback);
                  factory.enqueue(command);
                }, th -> {
              setStatus(ScreenshotStatus.IDLE);
              ConfiguratorController.getOptions()
                  .onReport(
                      ErrorReport.displayed(
                          new ChainedException(
                              Model.instance().text(
                                  Strings.ERROR_SCREENSHOT_CREATION),
                              th
                          ))
                          .addRecap(controller.stateManager.currentChange)
                          .report
                  );
              controller.dialogs.endState(ProcessingState.BusyState.SCREENSHOT);
            })
        );
      }
    }
  }

  /**
   * Does nothing when the status is unchanged. For example, IDLE to WAITING_3D_STATE adds the
   * "Screenshot" key, WAITING_3D_STATE to WAITING_RESULT changes nothing, and WAITING_RESULT to
   * IDLE removes the key. Each add or remove is followed by a fullscreen update.
   */
  private void setStatus(ScreenshotStatus newState) {

    if (newState.equals(state)) {
      return;
    }

    final ScreenshotStatus oldState = state;
    state = newState;
    if (oldState.equals(ScreenshotStatus.IDLE)) {
      controller.toolbox.blockingKeys.add("Screenshot");
      controller.toolbox.updateFullscreen();
    } else if (state.equals(ScreenshotStatus.IDLE)) {
      controller.toolbox.blockingKeys.remove("Screenshot");
      controller.toolbox.updateFullscreen();
    }
  }

  @Override
  public final Optional<File> getScreenshotFile() {
    // A stored file that has since been deleted is reported as absent, while the field still holds
    // it.
    final boolean available = screenshotFile.isPresent() && screenshotFile.get().exists();
    return available ? screenshotFile : Optional.absent();
  }

  /**
   * IDLE accepts new requests. WAITING_3D_STATE waits for the renderer's state, and WAITING_RESULT
   * waits for the captured file.
   */
  enum ScreenshotStatus {
    IDLE, WAITING_3D_STATE, WAITING_RESULT
  }

  public static final class ScreenshotRequest implements Serializable {
    public ScreenshotRequest(ScreenshotHelper.ScreenshotType type, ActionListener.Action source) {
      this.type = type;
      this.source = source;
    }

    /**
     * Field initializers run before the constructor body, so this constructor yields type
     * SCREENSHOT with a null source, not the ADD_TO_CART default.
     */
    public ScreenshotRequest() {
      this(ScreenshotHelper.ScreenshotType.SCREENSHOT, null);
    }

    public ScreenshotHelper.ScreenshotType type = ScreenshotHelper.ScreenshotType.SCREENSHOT;
    public ActionListener.Action source = ActionListener.Action.ADD_TO_CART;
  }
}
