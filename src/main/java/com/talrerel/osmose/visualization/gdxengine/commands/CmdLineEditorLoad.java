/*
 * Command that loads a background image and a textual shape into the engine's connector editor;
 * callers fill the public image and text fields before it runs.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Pixmap;
import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdLineEditorLoad extends Command {

    public Pixmap image;
    public String text;

    public CmdLineEditorLoad(final VisualizationEngine context) {
        super(context);
        this.name = "CmdLineEditorLoad";
    }


    @Override
    protected final void perform() {
        // With no image set, nothing is loaded, not even the text; the pixmap is set before the
        // shape is loaded.
        if(image != null) {
            this.context.connector.setPixmap(image);
            this.context.connector.loadShape(text);
        }
    }

    @Override
    public final void undo() {}
}
