/*
 * Command that copies its public enabled field into the interaction state's forceDisplay flag when
 * performed; set enabled before running it, since undo restores nothing.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdSetFlag extends Command {

    public boolean enabled;

    public CmdSetFlag(final VisualizationEngine context) {
        super(context);
    }

    @Override
    protected final void perform() {
        this.context.interactionState.forceDisplay = this.enabled;
    }

    @Override
    protected final void undo() {

    }
}
