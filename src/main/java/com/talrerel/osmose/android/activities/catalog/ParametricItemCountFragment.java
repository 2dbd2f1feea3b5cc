/*
 * Shows one button per allowed item count for the width already entered, and stores the tapped
 * count as ITEM_COUNT in the shared ParametricState. onCreateView derives the allowed range from
 * the configuration, presets the midpoint when no count is set, and builds the buttons.
 * updateSelection then highlights the button that matches the state, or the static doorCount
 * fallback. Validation only resets the filter, because the count is written directly on each
 * click.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.os.Bundle;
import android.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState.Dimension;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState.ParametricCount;
import com.talrerel.osmose.android.sealy.R;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public final class ParametricItemCountFragment extends ParametricFragment {
    /**
     * Static fallback for the highlighted count, shared by all instances; it is overwritten with
     * the midpoint on every onCreateView and with the tapped count on each click.
     */
    private static int doorCount = 1;

    private final ItemCountHolder holder = new ItemCountHolder();

    public static ParametricItemCountFragment newInstance(NavigationRequest requireContent,
                                                          ActivityType.ControllerType controllerType) {
        final ParametricItemCountFragment fragment = new ParametricItemCountFragment();
        fragment.setArguments(createArguments(requireContent, controllerType));
        return fragment;
    }

    @Override
    protected final ParametricViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Grid
        final int gridColumnsId;
        switch (catalogController.getDisplayMode()) {
            case DRAWER:
                gridColumnsId = R.integer.parametric_itemcount_columns_drawer;
                break;
            case VISUALIZATION:
                gridColumnsId = R.integer.parametric_itemcount_columns_configurator;
                break;
            default:
                gridColumnsId = R.integer.parametric_itemcount_columns_fullscreen;
                break;
        }
        // The column count comes from an integer resource chosen by the controller's display mode;
        // any mode other than drawer or visualization uses the fullscreen value.
        holder.grid.setColumnCount(getResources().getInteger(gridColumnsId));

        // Buttons
        final BigDecimal width = catalogController.getParametricEditor().getParametricState().getDimensionValue(Dimension.WIDTH).get();
        final int minimum = catalogItem.parametricConfiguration.get().minimumDoorCountFor(width);
        final int maximum = catalogItem.parametricConfiguration.get().maximumDoorCountFor(width);
        // Integer midpoint, rounded down. Example: min 2 and max 5 give (2 + 5) / 2 = 3. It is
        // written to the state only if no count is stored yet, so an earlier choice is kept.
        doorCount = (minimum + maximum) / 2;
        if (!catalogController.getParametricEditor().getParametricState().getCountValue(ParametricCount.ITEM_COUNT).isPresent()) {
            catalogController.getParametricEditor().getParametricState().setCountValue(ParametricCount.ITEM_COUNT, Optional.of(doorCount));
        }
        // One button per count from minimum to maximum inclusive; if the maximum is below the
        // minimum, no buttons are added.
        for (int i = minimum; i <= maximum; i++) {
            final View root = inflater.inflate(R.layout.item_parametric_itemcount_button, holder.grid, false);
            final Button button = root.findViewById(R.id.item_parametric_itemcount_button);
            button.setText(String.valueOf(i));
            // Copied into a final local so that each click listener captures its own count.
            final int count = i;
            button.setOnClickListener(clicked -> {
                catalogController.getParametricEditor().getParametricState().setCountValue(ParametricCount.ITEM_COUNT, Optional.of(count));
                doorCount = count;
                updateSelection();
            });

            // Add to grid
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams(root.getLayoutParams());
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(Integer.MIN_VALUE);
            params.rowSpec = GridLayout.spec(Integer.MIN_VALUE);
            holder.grid.addView(root, params);

            // Save
            holder.buttons.put(i, button);
        }

        // Init values
        updateSelection();

        return v;
    }

    @Override
    final String getTitleText() {
        // The button label depends on the item's end action; any other action throws.
        switch (catalogItem.action.get()) {
            case ADD_TO_CART:
                return getString(R.string.cart_add_button);
            case DISPLAY_CATEGORY:
                return getString(R.string.next);
            case VISUALIZE:
                return getString(R.string.see_in_3d);
            default:
                throw new IllegalArgumentException("Unsupported parametric end action : " + catalogItem.action.get());
        }
    }

    private void updateSelection() {
        // The buttons map is cleared on detach, so there is nothing to update while detached.
        if (!holder.attached) {
            return;
        }
        // Uses the stored ITEM_COUNT when present, falling back to doorCount. Exactly one button
        // is activated when the selected value is within the range, and none otherwise.
        final int selected = catalogController.getParametricEditor().getParametricState().getCountValue(ParametricCount.ITEM_COUNT).or(doorCount);
        for (final Map.Entry<Integer, Button> entry : holder.buttons.entrySet()) {
            entry.getValue().setActivated(entry.getKey() == selected);
        }
    }

    @Override
    protected final String getTitleLabel() {
        return getString(R.string.door_count_choose);
    }

    @Override
    protected final Dimension[] getSelectedCriteria() {
        return new Dimension[]{};
    }

    @Override
    protected final ParametricCount[] getSelectedValues() {
        return new ParametricCount[]{ParametricCount.ITEM_COUNT};
    }

    @Override
    protected final void afterValidate() {
        // The count needs no checking here, because it can only be set from buttons built within
        // the allowed range.
        catalogController.getParametricEditor().resetFilter(catalogItem);
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_parametric_itemcount;
    }

    @Override
    protected final void beforeValidate() {
    }

    @Override
    protected final void onValidate(final Set<Dimension> invalidDimensions, final Set<ParametricState.ParametricCount> invalidCounts) {
        // Do nothing
    }

    private static final class ItemCountHolder extends ParametricViewHolder {
        private GridLayout grid;
        private final Map<Integer, Button> buttons = Maps.newHashMap();

        @Override
        public final void onAttach(final View view, final Bundle savedInstanceState) {
            super.onAttach(view, savedInstanceState);
            grid = view.findViewById(R.id.fragment_parametric_itemcount_grid);
        }

        @Override
        public final void onDetach() {
            super.onDetach();
            grid = null;
            buttons.clear();
        }
    }
}
