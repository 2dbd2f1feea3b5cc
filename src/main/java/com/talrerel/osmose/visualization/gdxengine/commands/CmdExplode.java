/*
 * Command bound to a VisualizationEngine whose perform and undo bodies are empty, so running it
 * changes no engine state.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdExplode extends Command {

    private float force = 3f;

    public CmdExplode(final VisualizationEngine context) {
        super(context);
        this.name = "CmdExplode";
    }

    @Override
    public final String toString() {
        // Builds the base Command text followed by " []", starting from a 100-character buffer.
        return new StringBuilder(100).append(super.toString()).append(" []").toString();
    }

    @Override
    public final void perform() {}

    @Override
    public final void undo() {}
}
