/*
 * Maps a SelectionMode onto a SelectableAdapter's click, long-click and selection handling, and
 * serves as the ActionMode.Callback for contextual selection. Click handlers go through toggleItem
 * or selectIfAllowed; outside MULTIPLE_SELECTION_ACTION_MODE these switch the adapter's selection
 * mode on at the first selection and off when the last one is toggled away, while in that mode the
 * switching is left to startSelection and onDestroyActionMode. The ActionMode is held from
 * onCreateActionMode until onDestroyActionMode. Action-mode handlers act only while state is
 * ACTIVE, which no method here sets, so the owner assigns it through the public field.
 */
package com.talrerel.osmose.android.util.recycler;

import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;

import java.util.List;

public final class RecyclerActionMode<I extends RecyclerItem>
        implements ActionMode.Callback {

    public final SelectionMode mode;
    public final SelectableAdapter<I> adapter;
    private Optional<ActionMode> actionMode = Optional.absent();
    public int state = ActionModeState.INACTIVE;
    private Optional<ActionModeListener> listener = Optional.absent();

    public RecyclerActionMode(final SelectableAdapter<I> adapter, final ActionModeListener listener,
            final SelectionMode mode) {
        this.adapter = adapter;
        this.listener = Optional.fromNullable(listener);
        this.mode = mode;
    }

    public RecyclerActionMode(final SelectableAdapter<I> adapter, final SelectionMode mode) {
        this(adapter, null, mode);
    }

    public final void toggleItem(final I item) {
        toggleSelection(adapter.getGlobalPositionOf(item));
    }

    /**
     * The selection is checked before toggling, while it still holds the old state. E.g. in
     * SINGLE_SELECTION, toggling 3 on an empty selection starts mode 1 and selects 3; toggling 3
     * again ends the mode and deselects it. In NONE, an empty selection makes startSelection
     * throw.
     */
    private void toggleSelection(final int position) {
        final List<Integer> selectedPositions = adapter.getSelectedPositions();
        if (mode != SelectionMode.MULTIPLE_SELECTION_ACTION_MODE) {
            if (selectedPositions.isEmpty()) {
                startSelection();
            } else if (selectedPositions.size() == 1 && selectedPositions.contains(position)) {
                endSelection();
            }
        }

        adapter.toggleSelection(position);
    }

    /**
     * Selects only: a position already selected is left as is, so this never deselects. The
     * explicit notify rebinds the row after the toggle.
     */
    public final void selectIfAllowed(final I item) {
        final int position = adapter.getGlobalPositionOf(item);
        final boolean allowed = !adapter.isSelected(position);
        if (allowed) {
            toggleSelection(position);
            adapter.notifyItemChanged(position);
        }
    }

    public final List<I> getSelectedItems() {
        final List<I> selected;
        // Sizes the list from the selected count before filling it in adapter.getSelectedPositions() order.
        selected = Lists.newArrayListWithCapacity(adapter.getSelectedItemCount());
        for (final int selectedPosition : adapter.getSelectedPositions()) {
            selected.add(adapter.getItem(selectedPosition));
        }
        return selected;
    }

    /**
     * Returns true only when an active action mode consumed the click; the other selecting modes
     * toggle or select but still return false. Dropping to zero selections finishes the
     * ActionMode, whose onDestroyActionMode then clears and resets.
     */
    public final boolean onItemClick(final I item) {
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
                if (state == ActionModeState.ACTIVE) {
                    toggleItem(item);
                    if (adapter.getSelectedItemCount() > 0) {
                        updateTitle();
                    } else if (actionMode.isPresent()) {
                        actionMode.get().finish();
                    }
                    return true;
                } else {
                    return false;
                }
            case MULTIPLE_SELECTION:
                toggleItem(item);
                break;
            case SINGLE_SELECTION:
                selectIfAllowed(item);
                break;
            case NONE:
                return false;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
        return false;
    }

    /**
     * In action mode an inactive state leaves the selection untouched; when active, finishing the
     * ActionMode leads to onDestroyActionMode, which also ends the adapter's selection mode.
     */
    public final void clearSelection() {
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
                // If it is already activated !
                if (state == ActionModeState.ACTIVE) {
                    adapter.clearSelection();
                    if (actionMode.isPresent()) {
                        actionMode.get().finish();
                    }
                }
                break;
            case MULTIPLE_SELECTION:
            case SINGLE_SELECTION:
            case NONE:
                adapter.clearSelection();
                break;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }

    /**
     * A long click only adds to the selection; in action mode it needs state ACTIVE and is logged
     * and ignored while INACTIVE.
     */
    public final void onItemLongClick(final I item) {
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
                if (state == ActionModeState.ACTIVE) {
                    selectIfAllowed(item);
                    if (adapter.getSelectedItemCount() > 0) {
                        updateTitle();
                    } else if (actionMode.isPresent()) {
                        actionMode.get().finish();
                    }
                } else if (state == ActionModeState.INACTIVE) {
                    Log.e("RecyclerActionMode", "Cannot select item : MultipleSelection not opened.");
                }
                break;
            case MULTIPLE_SELECTION:
            case SINGLE_SELECTION:
                selectIfAllowed(item);
                break;
            case NONE:
                Log.e("RecyclerActionMode", "Cannot select item : no action mode selected.");
                break;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }

    @Override
    public final boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
        if (!listener.isPresent() || listener.get().prepareActionMode(actionMode, menu)) {
            this.actionMode = Optional.of(actionMode);
            updateTitle();
            return true;
        } else {
            adapter.clearSelection();
            return false;
        }
    }

    @Override
    public final boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
        return false;
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode actionMode, final MenuItem item) {
        return listener.isPresent() && listener.get().isItemSelectable(item.getItemId());
    }

    @Override
    public final void onDestroyActionMode(final ActionMode actionMode) {
        if (listener.isPresent()) {
            listener.get().onSelectionEnded();
        }
        adapter.clearSelection();
        endSelection();
        state = ActionModeState.INACTIVE;
        this.actionMode = Optional.absent();
    }

    /**
     * The title is the count as decimal text, e.g. "3"; nothing happens without a live ActionMode.
     */
    public final void updateTitle() {
        if (actionMode.isPresent()) {
            actionMode.get().setTitle(Integer.valueOf(adapter.getSelectedItemCount()).toString());
        }
    }

    /**
     * Both multiple modes pass 2 to the adapter and SINGLE_SELECTION passes 1; NONE has no adapter
     * mode and throws.
     */
    public final void startSelection() {
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
            case MULTIPLE_SELECTION:
                adapter.setMode(2);
                break;
            case SINGLE_SELECTION:
                adapter.setMode(1);
                break;
            case NONE:
                throw new IllegalArgumentException("Cannot start selection : no action mode selected");
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }

    private void endSelection() {
        adapter.setMode(0);
    }

    public enum SelectionMode {
        NONE, SINGLE_SELECTION, MULTIPLE_SELECTION, MULTIPLE_SELECTION_ACTION_MODE
    }

    /**
     * Int constants for state; values returns a copy so callers cannot alter the shared array.
     */
    public static final class ActionModeState {

        public static final int INACTIVE = 1;

        public static final int ACTIVE = 2;

        private static final int[] VALUES = new int[]{INACTIVE, ACTIVE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ActionModeState() {}
    }

    /**
     * prepareActionMode can veto the ActionMode, isItemSelectable decides menu clicks, and
     * onSelectionEnded runs on destroy before the selection is cleared.
     */
    public interface ActionModeListener {
        boolean prepareActionMode(final ActionMode actionMode, final Menu menu);

        boolean isItemSelectable(final int itemId);

        void onSelectionEnded();
    }
}
