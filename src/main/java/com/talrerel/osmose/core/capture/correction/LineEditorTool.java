/*
 * Line editor tool: it keeps no correction state and drives the engine's line editor through
 * queued commands. Beginning checks that the current capture has a photo to display and switches
 * to LINE_EDITOR mode, or files a silent error report instead. showLineEditor, when called in that
 * mode, loads the photo and the capture's lines into the editor. Validate and clear queue their
 * commands only when engine commands are initialized.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.CmdLineEditorClear;
import com.talrerel.osmose.visualization.gdxengine.commands.CmdLineEditorLoad;
import com.talrerel.osmose.visualization.gdxengine.commands.CmdLineEditorValidate;

import java.io.File;

/** Tool linked to line editor actions */
public final class LineEditorTool extends AbstractCorrectionTool {

    /** Loads the current capture's photo and lines into the line editor */
    public void showLineEditor() {

        // Does nothing outside LINE_EDITOR mode, so LINE_EDITOR_BEGIN must have switched the mode
        // first.
        if (!controller.stateManager.mode.equals(
            Mode3d.LINE_EDITOR)) {
            return;
        }

        final Optional<? extends BaseCapture> maybeCapture =
            controller.stateManager.currentChange
                .project.environment()
                .currentBaseCapture();

        // Nothing is queued without an initialized engine or a current capture.
        if (Commands.isInitialized()
            && maybeCapture.isPresent()) {
            // The photo is read without a presence check; LINE_EDITOR_BEGIN enters this mode only
            // when the capture has a photo to display.
            final File photo =
                new File(maybeCapture
                    .get()
                    .photoToDisplay().get());

            // The photo file is decoded into a Pixmap on the calling thread before the command is
            // queued.
            final Pixmap image =
                new Pixmap(new FileHandle(photo));
            // Lines may be absent, in which case the command gets null text.
            final String lines =
                maybeCapture.get().lines().orNull();

            final CommandFactory factory = CommandFactory.instance;
            final CmdLineEditorLoad command =
                new CmdLineEditorLoad(factory.context);
            command.image = image;
            command.text = lines;
            command.setCallbacks(null, null);
            factory.enqueue(command);
        }

    }

    /**
     * Static because it needs no tool state; the validate command is queued only when the engine
     * is initialized.
     */
    private static void validateLineEditor() {
        if (Commands.isInitialized()) {
            final CommandFactory factory = CommandFactory.instance;
            final CmdLineEditorValidate command = new CmdLineEditorValidate(factory.context);
            command.setCallbacks(null, null);
            factory.enqueue(command);
        }
    }

    @Override
    protected void onDispose() {
        // Nothing to do here
    }

    @Override
    public boolean handleEvent(final ActionListener.Action action) {
        switch (action) {
            case LINE_EDITOR_BEGIN:
                // With no current capture nothing happens at all: no mode change and no report.
                final Optional<? extends BaseCapture> maybeCapture =
                    controller.stateManager.currentChange.project.environment()
                        .currentBaseCapture();

                // Check that there actually is a capture photo
                if (maybeCapture.isPresent()) {
                    // The capture is known to be present here, so this checks only the photo;
                    // without one a silent NullPointerException report is filed and the mode stays
                    // as it was.
                    if ((maybeCapture.isPresent() ? maybeCapture.get().photoToDisplay() :
                        Optional.absent()).isPresent()) {
                        controller.supportsMode(Mode3d.LINE_EDITOR);
                    } else {
                        ConfiguratorController.getOptions()
                            .onReport(
                            ErrorReport.silent(
                                new NullPointerException(
                                    "Capture photo is null")).report);
                    }
                }
                break;
            case LINE_EDITOR_VALIDATE_RESULT:
                validateLineEditor();
                break;
            case LINE_EDITOR_CLEAR:
                // Clearing is dropped when the engine is not initialized.
                if (Commands.isInitialized()) {
                    final CommandFactory factory = CommandFactory.instance;
                    final CmdLineEditorClear command = new CmdLineEditorClear(factory.context);
                    command.setCallbacks(null, null);
                    factory.enqueue(command);
                }
                break;
            default:
                break;
        }
        // Every action is reported as handled, including ones this tool ignores.
        return true;
    }

    @Override
    public boolean validate() {
        // Validating through the interface is the same as LINE_EDITOR_VALIDATE_RESULT.
        validateLineEditor();
        return true;
    }
}
