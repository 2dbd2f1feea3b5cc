/*
 * Command that finalizes the connector editor's line points and hands them to its snapshot
 * publisher, together with their serialized text.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.lineeditor.LineEditor;
import com.talrerel.osmose.visualization.gdxengine.lineeditor.NamedPoints;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;

public final class CmdLineEditorValidate extends Command {

    public CmdLineEditorValidate(final VisualizationEngine context) {
        super(context);
        this.name = "CmdLineEditorValidate";
    }


    @Override
    protected final void perform() {
        final LineEditor editor = this.context.connector;
        // Without a snapshot publisher the points are left untouched, even when their count is
        // odd.
        if (editor.snapshots != null) {
            // Drop the last point when the point count is odd.
            if (editor.points.size() % 2 != 0) {
                editor.points.remove(editor.points.size() - 1);
            }
            // After trimming the count is even, so 5 points become 4 and the published list holds
            // whole pairs; the same list is passed along with its serialized form.
            editor.snapshots.publish(new NamedPoints(editor.points,
                    EditHistory.serializePoints(editor.points, 0)));
        }
    }

    @Override
    public final void undo() {}
}
