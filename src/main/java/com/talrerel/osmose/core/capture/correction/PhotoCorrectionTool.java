/*
 * Shared workflow for photo corrections: startCorrection works on a copy of the capture, apply
 * runs the subclass's correct step on the computation scheduler into a temporary file, reset
 * switches back to the original photo, and validateCorrection writes the chosen photo to the
 * capture and saves it. The state is the capture copy, the temporary corrected file and the
 * usingOriginal flag; clearState resets all three and deletes the temporary file. saveState and
 * restoreState carry them through a flag map under subclass keys. currentFile picks what is shown,
 * and updateDisplay hands it to the toolbox only while the controller is in the subclass's mode.
 */
package com.talrerel.osmose.core.capture.correction;

import com.talrerel.osmose.core.app.state.ProcessingState;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.ResourceException;
import com.talrerel.osmose.core.chooser.ScreenView.UiFlag;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.capture.options.CaptureStore;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * Base for tools that correct a capture's photo through a native processing
 * step, then store the corrected photo on the capture.
 */
public abstract class PhotoCorrectionTool extends AbstractCorrectionTool {

    /** Result of native photo processing */
    private Optional<File> correctedFile = Optional.absent();
    /**
     * True after reset: the original photo is shown and validation passes no corrected path.
     */
    private boolean usingOriginal;

    /**
     * Holds a copy of the capture, so edits reach the project's capture only on validation.
     */
    protected Optional<? extends BaseCapture> capture =
        Optional.absent();

    /**
     * The corrected file and capture copy are stored only when present, but the reset flag always
     * is.
     */
    public final void saveState(final Map<Enum, Serializable> flags) {
        if (correctedFile.isPresent()) {
            flags.put(tempFileKey(), correctedFile.get());
        }
        flags.put(resetKey(), usingOriginal);
        if (capture.isPresent()) {
            flags.put(captureKey(), capture.get());
        }
    }

    public final void restoreState(
        final Optional<Map<Enum, Serializable>> flags) {
        if (flags.isPresent()) {
            // Missing file or capture keys leave those fields absent; an absent map changes
            // nothing.
            correctedFile = Optional.fromNullable(
                (File) flags.get().get(tempFileKey()));
            // The cast to boolean unboxes the value, so the map must contain the reset key or this
            // throws a NullPointerException.
            usingOriginal = (boolean) flags.get().get(resetKey());
            capture = Optional.fromNullable(
                (BaseCapture) flags.get().get(captureKey()));
        }
    }

    protected abstract boolean correct(String originalImagePath, String
        correctedImagePath, BaseCapture capture);

    abstract UiFlag tempFileKey();

    abstract UiFlag resetKey();

    abstract UiFlag captureKey();

    @Override
    protected final void onDispose() {
        // Clearing here deletes any temporary file while the controller is still set, before
        // dispose drops it.
        clearState();
    }

    public final void refresh() {
        if (controller.stateManager.mode ==
            mode()) {
            updateDisplay();
        }
    }

    /** To be called at the beginning of the correction tool */
    protected final void startCorrection(
        final BaseCapture capture) {
        // Always reset state
        clearState();

        this.capture = Optional.of(capture.copy());

        // The display is refreshed only when the mode is already set, so subclasses change the
        // mode before calling this.
        if (controller.stateManager.mode == mode()) {
            updateDisplay();
        }
    }

    protected final void apply() {
        // Nothing happens without a controller or a file to show; the source is the file currently
        // shown, so after an earlier apply it is that earlier result.
        Optional<File> currentFile = currentFile();
        if ((controller != null) && currentFile.isPresent()) {
            final String originalPath = currentFile.get().getAbsolutePath();
            // The target path is derived from the capture's original photo when there is one,
            // otherwise from the source file.
            final Optional<String> correctedPath =
                Optional.of(
                    UserCapture.temporaryCapturePath(
                        capture.isPresent() && capture.get().getOriginalPhoto().isPresent() ?
                            capture.get().getOriginalPhoto().get() :
                            currentFile.get().getAbsolutePath()));
            if (!controller.dialogs.isBusy() && Commands.isInitialized()) {
                controller.dialogs.setProcessing(false);

                // Registered on the controller's bus under the single NATIVE_PROCESSING step.
                controller.getBus().replaceSubscription(ProcessingStep.NATIVE_PROCESSING,
                    io.reactivex.Completable.fromAction((io.reactivex.functions.Action) () -> {
                        // Reads the capture copy without a check, so startCorrection must have
                        // run; a false result throws before any field changes.
                        if (!correct(originalPath, correctedPath.get(), capture.get())) {
                            throw new ResourceException("Native implementation returned false");
                        }

                        // correctedFile and usingOriginal change only after correct succeeds, on
                        // the computation thread; the display update then runs on the scheduler
                        // from getDisposable().
                        correctedFile = Optional.of(new
                            File(correctedPath.get()));
                        usingOriginal = false;
                    })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(ConfiguratorController.getOptions().getDisposable())
                        .subscribe(
                            () -> {
                                // Both outcomes end the PROCESSING busy state; on failure the
                                // displayed report carries the subclass's error text with the
                                // cause attached.
                                updateDisplay();
                                controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);
                            },
                            e -> {
                                ConfiguratorController.getOptions().onReport(
                                    ErrorReport.displayed(
                                        new ResourceException(
                                            Model.instance().text(errorString()), e))
                                        .addRecap(controller.stateManager.currentChange)
                                        .report);
                                controller.dialogs.endState(ProcessingState.BusyState.PROCESSING);
                            }));
            }
        }
    }

    protected final void cancel() {
        // restoreMode runs before clearState because subclasses read the capture copy to find the
        // mode to return to.
        restoreMode();
        clearState();
        updateDisplay();
    }

    protected final void reset() {
        // The temporary file is deleted and forgotten but the capture copy stays, so currentFile
        // falls back to the original photo.
        usingOriginal = true;
        if (correctedFile.isPresent()) {
            correctedFile.get().delete();
            correctedFile = Optional.absent();
        }
        // The null check lets reset run after dispose without touching the display.
        if (controller != null) {
            updateDisplay();
        }
    }

    protected final void validateCorrection() {
        if ((controller != null) && capture.isPresent()) {
            // A photo is written only when the original was chosen or the corrected file still
            // exists on disk; otherwise the mode is just restored.
            if (usingOriginal || (correctedFile.isPresent() &&
                correctedFile.get().exists())) {
                final Optional<String> correctedPath =
                    usingOriginal ?
                        Optional.absent() :
                        correctedFile.isPresent() ?
                            Optional.of(correctedFile.get().getAbsolutePath()) :
                            Optional.absent();
                // correctedFile is forgotten here so that clearState below does not delete the
                // file just handed to updateUniqueFile.
                if (!usingOriginal) {
                    correctedFile =
                        Optional.absent();
                }
                // The new photo path comes from updateUniqueFile, given the current photo, the
                // corrected path (absent when reverting to the original) and a corrected-capture
                // path based on the original photo or, without one, the shown file.
                capture.get().setPhoto(
                    Model.files().updateUniqueFile(
                        capture.get().getPhoto(),
                        correctedPath,
                        UserCapture.correctedCapturePath(
                            capture.isPresent() && capture.get().getOriginalPhoto().isPresent() ?
                                capture.get().getOriginalPhoto().get() :
                                currentFile().get().getAbsolutePath())));
                // The project's capture receives only the new photo path; the copy is what gets
                // saved, with just the PHOTO saving mode.
                controller.stateManager.currentChange.project.environment().currentBaseCapture().get()
                    .setPhoto(capture.get().getPhoto());
                    ConfiguratorController.getShadeService().saveBaseCapture(capture.get(),
                        new CaptureStore.SavingMode[] {CaptureStore.SavingMode.PHOTO},
                        error -> ConfiguratorController.getOptions().onReport(ErrorReport.silent(error).report));
            }
            restoreMode();
        }
        // The state is cleared and the display refreshed even when there was nothing to validate.
        clearState();
        updateDisplay();
    }

    private void updateDisplay() {
        // In another mode the toolbox screenshot is left unchanged.
        if (controller.stateManager.mode.equals(mode())) {
            controller.toolbox.setScreenshotFile(currentFile());
        }
    }

    private Optional<File> currentFile() {
        // Priority: the original photo after reset, then an existing corrected file, then the
        // copy's photo, then its original photo; photo paths go through CacheFiles.existingFileOf.
        if (usingOriginal) {
            // Reads capture.get() without checking it, so reset must only follow startCorrection.
            return CacheFiles.existingFileOf(capture.get().getOriginalPhoto());
        }
        // A corrected file removed from disk is skipped and the capture's own photo is shown
        // instead.
        if (correctedFile.isPresent() && correctedFile.get().exists()) {
            return correctedFile;
        }
        if (capture.isPresent()) {
            if (capture.get().getPhoto().isPresent()) {
                return CacheFiles.existingFileOf(capture.get().getPhoto());
            }
            if (capture.get().getOriginalPhoto().isPresent()) {
                return CacheFiles.existingFileOf(capture.get().getOriginalPhoto());
            }
        }
        return Optional.absent();
    }

    private void clearState() {
        capture = Optional.absent();
        // Deletes the temporary file, so validateCorrection must drop correctedFile first for any
        // file it keeps.
        if (correctedFile.isPresent()) {
            correctedFile.get().delete();
        }
        correctedFile = Optional.absent();
        usingOriginal = false;
    }

    protected abstract Mode3d mode();

    protected abstract Strings errorString();

    /**
     * Called by cancel and validateCorrection while the capture copy is still set.
     */
    protected abstract void restoreMode();

    /** Intermediary step for processing in {@link #apply()} */
    private enum ProcessingStep {
        /** Where {@link #correct(String, String, BaseCapture)} is called */
        NATIVE_PROCESSING
    }
}
