/*
 * Drives capture creation and correction for the viewer: it owns the eraser, exposure and
 * line-editor tools and the view, and turns UI actions into engine commands queued on
 * CommandFactory. A capture request is accepted only when no dialog is busy and engine commands
 * are initialized; it marks the state WAITING_FOR_RESULT. onResult then stores the result, tells
 * project listeners and returns the state to NO_CURRENT_CAPTURE. Mask and verticality results come
 * back through onMask and onVerticality, which save them on the current capture, end the
 * PROCESSING busy state and switch back to the capture's own 3D mode.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.talrerel.osmose.core.app.state.ProcessingState;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.capture.options.CaptureStore;
import com.talrerel.osmose.core.exception.ConfigurationException;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ExportListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.support.ModelConverters;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.data.StringPair;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorClearCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorGetMaskCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorRedoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.EditorUndoCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.UpEditorGetResultCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor.NamedImage;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

import java.io.File;

public final class CaptureCorrectorImpl implements CaptureCorrector {

    /**
     * Assigned from outside this class and read without null checks by the capture, mask,
     * verticality and reset paths, so it must be set before any of them runs.
     */
    public ViewerController controller;
    public final EraserCorrectionTool eraserTool = new EraserCorrectionTool();
    public final ExposureCorrectionTool exposureTool = new ExposureCorrectionTool();
    public final LineEditorTool lineEditorTool = new LineEditorTool();

    public final WhitePageArController view = new WhitePageArController();

    /**
     * Within this class only showCaptureView sets WAITING_FOR_RESULT and only onResult sets it
     * back, so a result arriving in any other state is reported as an IllegalStateException.
     */
    public CaptureState state = CaptureState.NO_CURRENT_CAPTURE;
    /**
     * Used with the state by updateToolsVisibility to decide whether export listeners show the
     * capture tools.
     */
    public boolean canRefresh;
    /**
     * Starts true; while it stays true, onResult ignores results entirely and
     * updateToolsVisibility sends nothing.
     */
    public boolean active = true;

    /**
     * Files a displayed capture-creation error with the current change as recap, then ends the
     * PROCESSING busy state so processing does not stay open after the failure.
     */
    public void onCaptureError(final Throwable e) {
        ConfiguratorController.getOptions().onReport(
            ErrorReport.displayed(
                new ConfigurationException(
                    Model.instance().text(Strings.ERROR_CAPTURE_CREATION)))
                .addRecap(controller.stateManager.currentChange).report);
        controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);

    }

    /**
     * Same report and busy-state ending as onCaptureError, for an Exception.
     */
    public void onException(final Exception e) {
        ConfiguratorController.getOptions().onReport(
            ErrorReport.displayed(
                new ConfigurationException(
                    Model.instance().text(Strings.ERROR_CAPTURE_CREATION)))
                .addRecap(controller.stateManager.currentChange).report);
        controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);
    }

    /**
     * To be called at the end of capture
     *
     * @param current the capture that was created
     */
    public void onResult(
        final UserCapture current) {

        // Ends the PROCESSING busy state; it runs in the store callback on success or straight
        // away on an unexpected state, so the busy state ends on both branches.
        final Action finishAction = () -> controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);

        // Results are processed only while active is false; with active true the call has no
        // effect and the state is left as it was.
        if (!active) {
            switch (state) {
                case WAITING_FOR_RESULT:
                    // Attaches the capture to the price service's current change; the callback
                    // gets the updated project, ends the busy state first and then pushes that
                    // project to every project listener.
                    ConfiguratorController.getShadeService().setUserCapture(
                        ConfiguratorController.getPriceService().getSceneController().currentChange,
                        current,
                        project -> {
                            if (finishAction != null){
                                finishAction.run();
                            }

                            // Tell listeners that the project has changed
                            for (final ProjectListener l : controller
                                .listeners.projectListeners) {
                                l.setProject(project);
                            }
                        });
                    break;
                default:
                    // A result with no pending request goes through a silent error report naming
                    // the state, e.g. "onResult called when capture state = NO_CURRENT_CAPTURE",
                    // and the busy state still ends.
                    ConfiguratorController.getOptions().onReport(
                        ErrorReport.silent(
                            new IllegalStateException(
                                "onResult called when capture state = " +
                                    state.toString()))
                            .report);
                    finishAction.run();

            }
            // Reset right after the store call rather than inside its callback, so if that
            // callback runs later the state is already NO_CURRENT_CAPTURE before listeners hear of
            // the project.
            state = CaptureState.NO_CURRENT_CAPTURE;
            updateToolsVisibility();
        }
    }

    /**
     * Tools show only when no capture is pending and canRefresh is set: WAITING_FOR_RESULT gives
     * false whatever canRefresh holds, NO_CURRENT_CAPTURE with canRefresh true gives true; nothing
     * is sent while active is true.
     */
    public void updateToolsVisibility() {
        if (active) {
            return;
        }
        boolean visible =
            state.equals(CaptureState.NO_CURRENT_CAPTURE) && canRefresh;
        for (final ExportListener l : controller.listeners.exportListeners) {
            l.setCaptureToolsVisible(visible);
        }
    }

    @Override
    public void showCaptureView() {
        // Ignored while a dialog is busy or engine commands are not initialized; the state then
        // stays unchanged, so no result is awaited.
        if (!controller.dialogs.isBusy() &&
            Commands.isInitialized()) {
            controller.dialogs.setProcessing(false);
            // Set before the command is queued so the result that follows is accepted by onResult.
            state = CaptureState.WAITING_FOR_RESULT;
            final CommandFactory factory = CommandFactory.instance;
            final EditorGetMaskCommand command = new EditorGetMaskCommand(factory.context);
            // Queued without callbacks, so nothing here reacts to the command's completion.
            command.setCallbacks(null, null);
            factory.enqueue(command);
        }
    }

    /**
     * The mask editor's buttons drive the engine's shape editor: it opens on the capture's photo
     * with the capture's mask, then undoes, redoes or clears the drawing.
     */
    public void handleEvent(final ActionListener.Action action) {
        // Any action is dropped while engine commands are not initialized, including the mode-only
        // and reset cases.
        if (!Commands.isInitialized()) {
            return;
        }
        final CommandFactory factory = CommandFactory.instance;
        final Command command;
        switch (action) {
            case DRAWING_BEGIN:
                // The project menu offers the mask only on a capture.
                final BaseCapture capture =
                    controller.stateManager.currentChange.project.environment().currentBaseCapture().get();
                // Switches the viewer to the mask editor before the load command is queued.
                controller.supportsMode(Mode3d.MASK_EDITOR);
                final EditorLoadCommand load = new EditorLoadCommand(factory.context);
                // The capture's displayed photo is decoded into the command's maskImage, and the
                // stored mask string, or null when absent, goes into imageName.
                load.maskImage = new Pixmap(new FileHandle(new File(capture.photoToDisplay().get())));
                load.imageName = capture.mask().maskAsString.orNull();
                command = load;
                break;
            case DRAWING_UNDO:
                command = new EditorUndoCommand(factory.context);
                break;
            case DRAWING_REDO:
                command = new EditorRedoCommand(factory.context);
                break;
            case DRAWING_CLEAR:
                command = new EditorClearCommand(factory.context);
                break;
            // Validation queues no command of its own; it asks for the capture result exactly as
            // showCaptureView does.
            case DRAWING_VALIDATE:
                showCaptureView();
                return;
            // Beginning verticality only changes the mode; validating asks the engine for the
            // overlay result.
            case VERTICALITY_BEGIN:
                controller.supportsMode(Mode3d.VERTICALITY);
                return;
            case VERTICALITY_VALIDATE:
                showCaptureOverlay();
                return;
            // Reset acts only in VERTICALITY mode and is ignored in any other mode.
            case RESET:
                if (controller.stateManager.mode == Mode3d.VERTICALITY) {
                    resetCamera();
                }
                return;
            default:
                return;
        }
        // Reached only by the four cases that build a command; every other case has already
        // returned.
        command.setCallbacks(null, null);
        factory.enqueue(command);
    }

    /**
     * The verticality editor's camera (showCaptureOverlay: position, direction and up in min, max
     * and center) becomes the capture's.
     */
    public void onVerticality(final ModelSnapshot camera) {
        final BaseCapture capture =
            controller.stateManager.currentChange.project.environment().currentBaseCapture().get();
        capture.setCameraPosition(ModelConverters.toPosition(camera.min));
        capture.setCameraDirection(ModelConverters.toPosition(camera.max));
        capture.setCameraUp(ModelConverters.toPosition(camera.center));
        // Saved with only the VERTICALITY saving mode; save errors are reported silently and do
        // not stop the busy state from ending or the mode from switching back.
        ConfiguratorController.getShadeService().saveBaseCapture(capture,
            new CaptureStore.SavingMode[] {CaptureStore.SavingMode.VERTICALITY},
            error -> ConfiguratorController.getOptions().onReport(ErrorReport.silent(error).report));
        controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);
        // Leaves the verticality editor for the 3D mode tied to the capture.
        controller.supportsMode(capture.associated3dMode());
    }

    /**
     * The mask drawn in the editor (getStateSignal: its image, written to a file, and its description)
     * becomes the capture's.
     */
    public void onMask(final NamedImage mask) {
        final BaseCapture capture =
            controller.stateManager.currentChange.project.environment().currentBaseCapture().get();
        // The mask path joins the user capture mask directory with a name from
        // BaseCapture.captureFileName(); the PNG is written before saveMask stores that path with
        // the mask's name, so the stored path refers to a written file.
        final String file = Model.files().fileFor(DirectoryType.USER_CAPTURE_MASK, BaseCapture.captureFileName());
        PixmapIO.writePNG(new FileHandle(file), mask.image);
        DataLayer.environments().saveMask(capture, new StringPair(file, mask.name));
        controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);
        controller.supportsMode(capture.associated3dMode());
    }

    @Override
    public CorrectionTool getEraserTool() {
        return eraserTool;
    }

    @Override
    public CorrectionTool getExposureTool() {
        return exposureTool;
    }

    @Override
    public CorrectionTool getLineEditorTool() {
        return lineEditorTool;
    }

    @Override
    public CorrectionView getView() {
        return view;
    }

    @Override
    public void showCaptureOverlay() {
        // Same guard as showCaptureView, but the capture state is not touched; the engine is asked
        // for the verticality editor's result.
        if (!controller.dialogs.isBusy() && Commands.isInitialized()) {
            controller.dialogs.setProcessing(false);
            final CommandFactory factory = CommandFactory.instance;
            final UpEditorGetResultCommand command = new
                UpEditorGetResultCommand(factory.context);
            command.setCallbacks(null, null);
            factory.enqueue(command);
        }
    }

    public void resetCamera() {

        // Works on the first user capture of the environment, not on currentBaseCapture; with no
        // user capture nothing happens.
        final Optional<UserCapture> maybeCapture = controller.stateManager
            .currentChange.project.environment().userCaptures().first();
        if (maybeCapture.isPresent()){
            // The model is reset first, so the capture gets its original camera back even when the
            // engine is not ready or the mode does not display captures.
            maybeCapture.get().resetToOriginalCamera();
            if (Commands.isInitialized() &&
                controller.stateManager.mode.displayCapture()) {

                    // Packs the camera the way onVerticality unpacks it: min holds the position,
                    // max the direction and center the up vector, while radius carries the field
                    // of view.
                    final ModelSnapshot snapshot = new ModelSnapshot();
                    snapshot.min =
                        ModelConverters.toVector3((maybeCapture.get()
                            .getCameraPosition()));

                    snapshot.max =
                        ModelConverters.toVector3(maybeCapture.get()
                            .getCameraDirection());

                    snapshot.center =
                        ModelConverters.toVector3(maybeCapture.get()
                            .getCameraUp());

                    snapshot.radius = maybeCapture.get().getFov();

                // Errors while the engine sets the model are reported silently.
                Commands.enqueueModelSetter(
                    e -> ConfiguratorController.getOptions().onReport(
                        ErrorReport.silent(e).report),
                    snapshot);

            }
        }
    }
}
