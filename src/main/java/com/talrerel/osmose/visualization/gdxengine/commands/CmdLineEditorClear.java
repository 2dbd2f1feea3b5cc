/*
 * Command that asks the engine's connector editor to clear its current shape; it takes no
 * parameters, and undo leaves the cleared shape as it is.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdLineEditorClear extends Command {

    public CmdLineEditorClear(final VisualizationEngine context) {
        super(context);
        this.name = "CmdLineEditorClear";
    }


    @Override
    protected final void perform() {
        this.context.connector.clearShape();
    }

    @Override
    public final void undo() {}
}
