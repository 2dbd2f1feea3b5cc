package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.ResourceException;
import com.talrerel.osmose.core.app.ui.capture.ViewerFlags.UiFlag;
import com.talrerel.osmose.core.cache2.CacheFiles;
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
    private Optional<File> correctedFile = Optional.e();
    /**
     * True after reset, so the original photo is shown and kept on validation instead of any
     * corrected file.
     */
    private boolean usingOriginal;

    /**
     * Holds a copy of the capture, so edits reach the project only through updateCapture on
     * validation.
     */
    protected Optional<? extends BaseCapture> capture =
        Optional.e();

    /**
     * The temp file and capture keys are written only when present, but the reset flag is always
     * written.
     */
    public final void saveState(final Map<Enum, Serializable> flags) {
        if (correctedFile.b()) {
            flags.put(tempFileKey(), correctedFile.c());
        }
        flags.put(resetKey(), usingOriginal);
        if (capture.b()) {
            flags.put(captureKey(), capture.c());
        }
    }

    /**
     * Expects the map written by saveState; a missing reset key fails on the unboxing cast to
     * boolean.
     */
    public final void restoreState(
        final Optional<Map<Enum, Serializable>> flags) {
        if (flags.b()) {
            correctedFile = Optional.c(
                (File) flags.c().get(tempFileKey()));
            usingOriginal = (boolean) flags.c().get(resetKey());
            capture = Optional.c(
                (BaseCapture) flags.c().get(captureKey()));
        }
    }

    protected abstract boolean correct(String originalImagePath, String
        correctedImagePath, BaseCapture capture);

    abstract UiFlag tempFileKey();

    abstract UiFlag resetKey();

    abstract UiFlag captureKey();

    @Override
    protected final void onDispose() {
        clearState();
    }

    public final void refresh() {
        // Dereferences controller, so this must not be called after dispose.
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

        // Works on a copy so that cancelling leaves the project's capture untouched.
        this.capture = Optional.b(capture.copy());

        if (controller.stateManager.mode == mode()) {
            updateDisplay();
        }
    }

    protected final void apply() {
        Optional<File> currentFile = currentFile();
        if ((controller != null) && currentFile.b()) {
            final String originalPath = currentFile.c().getAbsolutePath();
            // The temporary path is derived from the original photo when there is one, so repeated
            // applies reuse one path per capture.
            final Optional<String> correctedPath =
                Optional.b(
                    UserCapture.temporaryCapturePath(
                        capture.b() && capture.c().getOriginalPhoto().b() ?
                            capture.c().getOriginalPhoto().c() :
                            currentFile.c().getAbsolutePath()));
            // Skipped silently while another dialog is showing or the engine is not ready.
            if (!controller.dialogs.isShowing() && Commands.isInitialized()) {
                controller.dialogs.showProgressDialog(false);

                controller.getBus().register(ProcessingStep.NATIVE_PROCESSING,
                    io.b.b_2.a((io.b.d.a_2) () -> {
                        // A false result becomes an error, so the error branch reports it and the
                        // corrected file is left unchanged.
                        if (!correct(originalPath, correctedPath.c(), capture.c())) {
                            throw new ResourceException("Native implementation returned false");
                        }

                        // Written on the background thread and read later in updateDisplay on the
                        // observe scheduler.
                        correctedFile = Optional.b(new
                            File(correctedPath.c()));
                        usingOriginal = false;
                    })
                        .b(io.b.j.a_2.a())
                        .a(ConfiguratorController.getOptions().observeScheduler())
                        .a(
                            () -> {
                                // Runs on the observe scheduler after processing, so the new file
                                // is shown before the progress dialog closes.
                                updateDisplay();
                                controller.dialogs.dismissProgress();
                            },
                            e -> {
                                ConfiguratorController.getOptions().reportError(
                                    ErrorReport.displayed(
                                        new ResourceException(
                                            Model.instance().text(errorString()), e))
                                        .withState(controller.stateManager.uiState)
                                        .report);
                                controller.dialogs.dismissProgress();
                            }));
            }
        }
    }

    protected final void cancel() {
        // The mode is restored before the state is cleared, because restoreMode reads capture.
        restoreMode();
        clearState();
        updateDisplay();
    }

    protected final void reset() {
        usingOriginal = true;
        if (correctedFile.b()) {
            // The file is deleted so that a later apply starts from the current photo again.
            correctedFile.c().delete();
            correctedFile = Optional.e();
        }
        if (controller != null) {
            updateDisplay();
        }
    }

    protected final void validateCorrection() {
        if ((controller != null) && capture.b()) {
            // Only commits when there is something valid to show; otherwise it just restores the
            // mode and clears the state.
            if (usingOriginal || (correctedFile.b() &&
                correctedFile.c().exists())) {
                final Optional<String> correctedPath =
                    usingOriginal ?
                        Optional.e() :
                        correctedFile.b() ?
                            Optional.b(correctedFile.c().getAbsolutePath()) :
                            Optional.e();
                // The handle is dropped before clearState, so the file now owned by the capture is
                // not deleted.
                if (!usingOriginal) {
                    correctedFile =
                        Optional.e();
                }
                // An absent path keeps the original photo; otherwise the corrected file becomes
                // the capture's unique photo.
                capture.c().setPhoto(
                    Model.files().updateUniqueFile(
                        capture.c().getPhoto(),
                        correctedPath,
                        UserCapture.correctedCapturePath(
                            capture.b() && capture.c().getOriginalPhoto().b() ?
                                capture.c().getOriginalPhoto().c() :
                                currentFile().c().getAbsolutePath())));
                    controller.stateManager.updateCapture(capture.c());
            }
            // Must run before clearState, which empties capture.
            restoreMode();
        }
        clearState();
        updateDisplay();
    }

    private void updateDisplay() {
        if (controller.stateManager.mode.equals(mode())) {
            controller.toolbox.showPhoto(currentFile());
        }
    }

    /**
     * Priority is the original photo after reset, then a live corrected file, then the capture
     * photo, then its original.
     */
    private Optional<File> currentFile() {
        if (usingOriginal) {
            // Reads capture.c() without checking it, so reset must only follow startCorrection.
            return CacheFiles.existingFileOf(capture.c().getOriginalPhoto());
        }
        if (correctedFile.b() && correctedFile.c().exists()) {
            return correctedFile;
        }
        if (capture.b()) {
            if (capture.c().getPhoto().b()) {
                return CacheFiles.existingFileOf(capture.c().getPhoto());
            }
            if (capture.c().getOriginalPhoto().b()) {
                return CacheFiles.existingFileOf(capture.c().getOriginalPhoto());
            }
        }
        return Optional.e();
    }

    /**
     * Deletes any uncommitted temp file; a file already handed to the capture was dropped from
     * correctedFile beforehand.
     */
    private void clearState() {
        capture = Optional.e();
        if (correctedFile.b()) {
            correctedFile.c().delete();
        }
        correctedFile = Optional.e();
        usingOriginal = false;
    }

    protected abstract Mode3d mode();

    protected abstract Strings errorString();

    protected abstract void restoreMode();

    /** Intermediary step for processing in {@link #apply()} */
    private enum ProcessingStep {
        /** Where {@link #correct(String, String, BaseCapture)} is called */
        NATIVE_PROCESSING
    }
}
