/*
 * Command that selects or deselects a point of interest in the engine by its id, and shows or
 * hides the related accessories in the interaction state, both driven by the one visible flag.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdInfoPOI extends Command {
    public long poiId;
    public boolean visible;

    public CmdInfoPOI(final VisualizationEngine context) {
        super(context);
        this.name = "CmdInfoPOI";
    }

    @Override
    protected final void perform() {
        this.context.setSelection(this.poiId, this.visible);

        this.context.interactionState.setAccessoriesShown(visible);
    }

    @Override
    protected final void undo() {

    }
}
