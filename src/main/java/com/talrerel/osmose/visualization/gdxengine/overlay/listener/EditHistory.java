/*
 * Undo history for a ShapeModel. execute applies an EditCommand to the model under lock, and if
 * the command succeeds and store is set, push records it at the head of the undo stack, capped at
 * 40 entries. Each push then derives the available actions from both stacks and the point count
 * and reports them to the callback, together with the current points. The static helpers convert
 * point lists to and from an "x:y;" text form.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay.listener;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.EditCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles the full edit stack history. (undo & redo).
 * Point editing itself is left to ShapeModel.
 */
public final class EditHistory implements Disposable {

    public final ShapeModel shapeModel;
    public final LinkedList<EditCommand> undoStack;
    public final LinkedList<EditCommand> redoStack;
    public ShapeEditorCallback callback;
    public List<ShapeEditorCallback.EditAction> lastActions;
    public final Object lock = new Object();

    public EditHistory(final ShapeModel model) {
        this.undoStack = new LinkedList<>();
        this.redoStack = new LinkedList<>();
        this.shapeModel = model;
    }

    /**
     * Applies the command to the model and, when it succeeded and store is set, records it.
     */
    public final void execute(final EditCommand editAction, final boolean store) {
        // The lock makes apply-and-record one step relative to the synchronized queries below;
        // Java monitors are reentrant, so refreshActions may call those queries while the lock is
        // held.
        synchronized (lock) {
            if (editAction.apply(shapeModel) && store) {
                push(editAction, true);
            }
        }
    }

    // Push a new modification onto the stack.
    public final void push(final EditCommand editAction, final boolean recapture) {
        // Push the new action onto the stack.
        this.undoStack.addFirst(editAction);

        // Keep the last 40 changes in history.
        if (this.undoStack.size() > 40) {
            // New entries go to the head, so the oldest sits at the tail; the 41st push drops it.
            this.undoStack.removeLast();
        }

        // Clear the redo stack.
        if (recapture) {
            this.redoStack.clear();
        }

        refreshActions();
    }

    public final boolean hasPoints() {
        synchronized (lock) {
            return !shapeModel.points.isEmpty();
        }
    }

    public final boolean canUndo() {
        synchronized (lock) {
            return !undoStack.isEmpty();
        }
    }

    public final boolean canRedo() {
        synchronized (lock) {
            return !redoStack.isEmpty();
        }
    }

    public final void refreshActions() {
        if (callback == null) {
            return;
        }

        List<ShapeEditorCallback.EditAction> actions = new ArrayList<>();

        if (canUndo()) {
            actions.add(ShapeEditorCallback.EditAction.UNDO);
        }
        if (canRedo()) {
            actions.add(ShapeEditorCallback.EditAction.REDO);
        }
        if (hasPoints()) {
            actions.add(ShapeEditorCallback.EditAction.CLEAR_ALL);
        }
        // VALIDATE needs three points: with 3 points, one undo entry and an empty redo stack, the
        // list is [UNDO, CLEAR_ALL, VALIDATE].
        if (shapeModel.points.size() >= 3) {
            actions.add(ShapeEditorCallback.EditAction.VALIDATE);
        }

        // Lists compare element by element; lastActions starts null, so the first refresh always
        // notifies and later refreshes only on a change, while points are reported every time.
        if (!actions.equals(lastActions)) {
            lastActions = actions;
            callback.onActionsAvailable(actions.toArray(new ShapeEditorCallback.EditAction[actions.size()]));
        }
        callback.onPointsChanged(shapeModel.points);
    }

    /** Clears both stacks. */
    @Override
    public final void dispose() {
        // Only the stacks are cleared; the model, the callback and lastActions stay as they are.
        undoStack.clear();
        redoStack.clear();
    }

    public static String serializePoints(final List<Vector2> points, final int minPoints) {
        StringBuilder pixelData = new StringBuilder(60);
        // With fewer than minPoints points the result is empty; otherwise (1.5,2) and (3,4) give
        // "1.5:2.0;3.0:4.0;".
        if (points.size() >= minPoints) {
            for (Vector2 point : points) {
                pixelData.append(point.x)
                    .append(":")
                    .append(point.y)
                    .append(";");
            }
        }
        return pixelData.toString();
    }

    public static List<Vector2> parsePoints(final String pointsData) {
        List<Vector2> result = new ArrayList<>();
        for (String pointString : pointsData.split(";")) {
            // Skipping empty pieces turns "" into an empty list; a piece without ":" throws
            // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
            if (pointString.isEmpty()) {
                continue;
            }
            String[] coords = pointString.split(":");
            result.add(new Vector2(Float.parseFloat(coords[0]), Float.parseFloat(coords[1])));
        }
        return result;
    }
}
