package com.talrerel.osmose.visualization.gdxengine.overlay.listener;

import com.badlogic.gdx.math.Vector2;

import java.util.List;

/**
 * Receives point and action updates from the edit history.
 */
public interface ShapeEditorCallback {

    /** Call it when the current list of points changes. */
    void onPointsChanged(List<Vector2> points);

    /**
     * Notifies which edit actions are currently available.
     */
    void onActionsAvailable(EditAction... actions);

    /**
     * CLEAR_ALL needs any point, VALIDATE at least three, as computed in
     * EditHistory.refreshActions.
     */
    enum EditAction { CLEAR_ALL, UNDO, REDO, VALIDATE }
}
