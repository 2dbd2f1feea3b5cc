/*
 * Builds the screen where the user enters width, height and depth for a parametric catalog item,
 * and writes the entered values into the shared ParametricState. onCreateView lays out one
 * DimensionInput per dimension in a GridLayout, plus a yes/no radio group that collapses the depth
 * field. Once the holder is ready, it fills each field from the state, then a static per-dimension
 * cache, then the configured default. beforeValidate copies in-range values into the state and the
 * cache, onValidate shows range errors on the fields, and afterValidate clears item counts and
 * applies the filter. When getActivityStartTime is true, no height field is added and height is
 * taken from the configuration instead.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState.Dimension;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.TextInputs;
import com.talrerel.osmose.core.model.enums.furniture.ParametricType;
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ParametricDimensionsFragment extends ParametricFragment {
    private final DimensionsHolder holder = new DimensionsHolder();
    /**
     * Static, so it is shared by every instance of this fragment and outlives each one; it holds
     * the last in-range value per dimension, and beforeValidate removes a dimension's entry
     * whenever that dimension has no valid value.
     */
    private static final Map<Dimension, BigDecimal> savedValues = Maps.newHashMap();

    public static ParametricDimensionsFragment newInstance(NavigationRequest requireContent, ActivityType.ControllerType controllerType) {
        final ParametricDimensionsFragment fragment = new ParametricDimensionsFragment();
        fragment.setArguments(createArguments(requireContent, controllerType));
        return fragment;
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_parametric_dimensions;
    }

    @Override
    protected final ParametricViewHolder getViewHolder() {
        return holder;
    }

    @Override
    protected final String getTitleLabel() {
        return getString(R.string.parametric_dimensions_title);
    }

    @Override
    final String getTitleText() {
        return getString(R.string.next);
    }

    @Override
    protected final ParametricState.Dimension[] getSelectedCriteria() {
        return new ParametricState.Dimension[]{Dimension.WIDTH, Dimension.HEIGHT, Dimension.DEPTH};
    }

    @Override
    protected final ParametricState.ParametricCount[] getSelectedValues() {
        return new ParametricState.ParametricCount[]{};
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Grid
        final int span = getTablet() && getLandscape() ? 2 : 1;
        holder.grid.setColumnCount(span);

        // Width & height
        addInputView(inflater, Dimension.WIDTH, Math.min(!getActivityStartTime() ? 1 : 2, span));
        if (!getActivityStartTime()) {
            addInputView(inflater, Dimension.HEIGHT, 1);
        }

        // Radio group for depth
        final Dimension depth = Dimension.DEPTH;
        {
            final View radioRoot = inflater.inflate(R.layout.item_parametric_dimensions_radio, holder.grid, false);
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams(radioRoot.getLayoutParams());
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = 0;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
            // Integer.MIN_VALUE is GridLayout.UNDEFINED, so the grid places the row automatically.
            params.rowSpec = GridLayout.spec(Integer.MIN_VALUE);
            holder.grid.addView(radioRoot, params);
            holder.radioGroup = radioRoot.findViewById(R.id.fragment_parametric_radiogroup);
            // "Yes" starts checked, so the depth field starts collapsed, and beforeValidate writes
            // a depth of zero.
            holder.radioGroup.check(R.id.fragment_parametric_radio_yes);
            // Checking "yes" collapses and disables the depth input; checking anything else
            // expands it again. animateInput does nothing if the depth input has not been added
            // yet.
            holder.radioGroup.setOnCheckedChangeListener((group, checkedId) -> animateInput(depth, checkedId == R.id.fragment_parametric_radio_yes, ViewUtils.AnimationMode.ANIMATE));
        }

        // Depth
        addInputView(inflater, Dimension.DEPTH, 1);

        // Applies the starting radio state without animation. Depth must already be in
        // holder.inputs at this point, or the call is a no-op.
        animateInput(depth, holder.radioGroup.getCheckedRadioButtonId() == R.id.fragment_parametric_radio_yes, ViewUtils.AnimationMode.INSTANT);

        // Init values
        ViewUtils.runWhenReady(holder, () -> {
            for (final Map.Entry<Dimension, DimensionInput> entry : holder.inputs.entrySet()) {
                // Hints
                entry.getValue().inputLayout.setHintAnimationEnabled(false);
                // Value precedence for each field: the state value if it is within bounds,
                // otherwise the cached value if it is within bounds, otherwise the configured
                // default, which is used even if absent. Example with bounds 300..1200: a state
                // value of 500 is kept; an absent state value and a cached 2000 both fall through
                // to the default.
                Optional<BigDecimal> value = catalogController.getParametricEditor().getParametricState().getDimensionValue(entry.getKey());
                // Saved value
                if (!isInRange(entry.getValue(), value)) {
                    value = Optional.fromNullable(savedValues.get(entry.getKey()));
                    // Default value
                    if (!isInRange(entry.getValue(), value)) {
                        value = Optional.fromNullable(entry.getValue().defaultValue);
                    }
                }
                if (value.isPresent()) {
                    entry.getValue().editText.setValue(value.get());
                } else {
                    entry.getValue().editText.setText(null);
                }
                entry.getValue().inputLayout.setHintAnimationEnabled(true);
                // Valid status
                onValidate(Collections.emptySet(), Collections.emptySet());
            }
        });

        return v;
    }

    // region onValidate
    @Override
    protected final void beforeValidate() {
        // Does nothing while the views are detached, because the holder's inputs and radio group
        // are cleared then.
        if (!holder.attached) {
            return;
        }
        final ParametricState state = catalogController.getParametricEditor().getParametricState();

        // In this layout "yes" means depth is zero, not that a depth is entered.
        final boolean zeroDepth = holder.radioGroup.getCheckedRadioButtonId() == R.id.fragment_parametric_radio_yes;

        // inputs -> state
        for (final Map.Entry<Dimension, DimensionInput> entry : holder.inputs.entrySet()) {
            Optional<BigDecimal> result = Optional.absent();
            // Special case for depth(yes)
            if (entry.getKey().equals(Dimension.DEPTH) && zeroDepth) {
                result = Optional.of(BigDecimal.ZERO);
            }
            // General case
            else {
                final DimensionInput input = entry.getValue();
                // Out-of-range or unparsable input becomes absent, so the state never holds a
                // value outside the field's bounds.
                result = input.editText.parseValue(true);
                if (isInRange(input, result)) {
                    result = Optional.of(result.get());
                } else {
                    result = Optional.absent();
                }
            }
            // Result
            state.setDimensionValue(entry.getKey(), result);
            // Cache
            if (result.isPresent()) {
                savedValues.put(entry.getKey(), result.get());
            } else {
                savedValues.remove(entry.getKey());
            }
        }

        // Requires catalogItem.parametricConfiguration to be present; Guava Optional.get throws
        // IllegalStateException when it is absent.
        state.parametricType = Optional.of(getActivityStartTime() ? ParametricType.OPTIMUM_OPTISSIME : ParametricType.OPTIMUM_CLASSIC);
        if (getActivityStartTime()) {
            // In this mode height has no input field, so it always comes from
            // optissimeHeightDefault.
            state.setDimensionValue(Dimension.HEIGHT, Optional.of(catalogItem.parametricConfiguration.get().optissimeHeightDefault));
        }
    }

    private static boolean isInRange(final DimensionInput input, final Optional<BigDecimal> result) {
        // Both bounds are inclusive, and an absent value is out of range. Example with bounds
        // 300..1200: 300 and 1200 pass, 1201 fails.
        return result.isPresent() && result.get().compareTo(input.minimum) >= 0 && result.get().compareTo(input.maximum) <= 0;
    }

    @Override
    protected final void onValidate(final Set<Dimension> invalidDimensions, final Set<ParametricState.ParametricCount> invalidCounts) {
        if (!holder.attached) {
            return;
        }
        // inputs -> bindings
        for (final ParametricState.Dimension dimension : ParametricState.Dimension.values()) {
            // Dimensions without a field, such as height when getActivityStartTime is true, are
            // skipped. Listed invalid dimensions get their range message, and all others have
            // their error cleared.
            final DimensionInput input = holder.inputs.get(dimension);
            if (input != null) {
                input.inputLayout.setError(invalidDimensions.contains(dimension) ? input.errorMessage : null);
            }
        }
    }

    @Override
    protected final void afterValidate() {
        // Discard flow data
        catalogController.getParametricEditor().getParametricState().setCountValue(ParametricState.ParametricCount.ITEM_COUNT, Optional.absent());
        // ITEM_COUNT and ITEM_WIDTH are cleared before the filter is applied, so counts stored on
        // an earlier pass do not stay in the state after the dimensions change.
        catalogController.getParametricEditor().getParametricState().setCountValue(ParametricState.ParametricCount.ITEM_WIDTH, Optional.absent());
        catalogController.getParametricEditor().applyFilter(catalogItem);
    }
    // endregion

    private void addInputView(final LayoutInflater inflater, final Dimension dimension, final int span) {
        // Inflated with attachToRoot false, so that the view can be added below with GridLayout
        // params that set the column span.
        final View view = inflater.inflate(R.layout.item_parametric_dimensions_input, holder.grid, false);

        // Elements
        final DecimalEditText decimalEditText = view.findViewById(R.id.item_parametric_dimensions_edittext);
        final TextInputLayout inputLayout = view.findViewById(R.id.item_parametric_dimensions_inputlayout);
        final View editIcon = view.findViewById(R.id.item_parametric_dimensions_icon_edit);
        final View validateIcon = view.findViewById(R.id.item_parametric_dimensions_icon_validate);

        // Controller
        final DimensionInput input = new DimensionInput(view, inputLayout, decimalEditText, dimension, catalogItem.parametricConfiguration.get(), getActivityStartTime());
        inputLayout.setHint(input.hint);
        TextInputs.bindFocusListeners(decimalEditText, editIcon, validateIcon);

        // Add to grid
        final GridLayout.LayoutParams params = new GridLayout.LayoutParams(view.getLayoutParams());
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = 0;
        // Lets the grid choose the column and spans the given number of columns; the width of 0
        // leaves sizing to the grid.
        params.columnSpec = GridLayout.spec(Integer.MIN_VALUE, span);
        params.rowSpec = GridLayout.spec(Integer.MIN_VALUE);

        holder.grid.addView(view, params);

        // Save
        holder.inputs.put(dimension, input);
    }

    private void animateInput(final Dimension dimension, final boolean collapsed, final ViewUtils.AnimationMode animationMode) {
        final DimensionInput input = holder.inputs.get(dimension);
        if (input != null) {
            // A collapsed field is also disabled, so it cannot keep focus or take input while
            // hidden.
            input.inputLayout.setEnabled(!collapsed);
            final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(input.view, collapsed ? ViewUtils.AnimationType.COLLAPSE_HEIGHT : ViewUtils.AnimationType.EXPAND_HEIGHT);
            animation.mode = animationMode;
            animation.start();
        }
    }

    private boolean getActivityStartTime() {
        // True only for the PARAMETRIC_DIMENSIONS_OPTISSIME display mode; this flag selects the
        // other bounds, defaults and parametric type in this class.
        return catalogItem.displayMode.equals(NavigationRequest.DisplayMode.PARAMETRIC_DIMENSIONS_OPTISSIME);
    }

    private static final class DimensionsHolder extends ParametricViewHolder {
        private GridLayout grid;
        private final Map<Dimension, DimensionInput> inputs = Maps.newHashMap();
        private RadioGroup radioGroup;

        @Override
        public final void onAttach(final View view, final Bundle savedInstanceState) {
            super.onAttach(view, savedInstanceState);
            grid = view.findViewById(R.id.fragment_parametric_dimensions_grid);
        }

        @Override
        public final void onDetach() {
            super.onDetach();
            grid = null;
            // Clearing the inputs map drops the detached views. Until onCreateView runs again,
            // animateInput and onValidate find no inputs.
            inputs.clear();
            radioGroup = null;
        }
    }

    /**
     * Per-field bundle: the view, its layout and edit text, plus the bounds, default, hint and
     * error message resolved for one dimension and mode.
     */
    static final class DimensionInput {
        private final View view;
        private final TextInputLayout inputLayout;
        private final DecimalEditText editText;
        private final BigDecimal minimum;
        private final BigDecimal maximum;
        private final BigDecimal defaultValue;
        private final String hint;
        private final String errorMessage;

        private DimensionInput(final View view, final TextInputLayout inputLayout, final DecimalEditText editText, final Dimension dimension, final ParametricConfiguration configuration, final boolean startTime) {
            final Resources r = inputLayout.getResources();
            this.view = view;
            this.inputLayout = inputLayout;
            this.editText = editText;
            final StringBuilder keyBuilder = new StringBuilder(50);
            final StringBuilder errorBuilder = new StringBuilder(50);

            switch (dimension) {
                case WIDTH:
                    // Width uses the optissime bounds and default in that mode. Height always uses
                    // the classic values. Depth keeps the classic bounds but switches only its
                    // default.
                    if (startTime) {
                        minimum = configuration.optissimeWidthMin;
                        maximum = configuration.optissimewidthMax;
                        defaultValue = configuration.optissimeWidthDefault;
                    } else {
                        minimum = configuration.widthMin;
                        maximum = configuration.widthMax;
                        defaultValue = configuration.widthDefault;
                    }
                    keyBuilder.append(r.getString(R.string.width));
                    errorBuilder.append(r.getString(R.string.parametric_dimensions_margin_width));
                    break;
                case HEIGHT:
                    minimum = configuration.heightMin;
                    maximum = configuration.heightMax;
                    defaultValue = configuration.heightDefault;
                    keyBuilder.append(r.getString(R.string.height));
                    errorBuilder.append(r.getString(R.string.parametric_dimensions_margin_height));
                    break;
                case DEPTH:
                    minimum = configuration.depthMin;
                    maximum = configuration.depthMax;
                    if (startTime) {
                        defaultValue = configuration.optissimeDepthDefault;
                    } else {
                        defaultValue = configuration.depthDefault;
                    }
                    keyBuilder.append(r.getString(R.string.depth));
                    errorBuilder.append(r.getString(R.string.parametric_dimensions_margin_depth));
                    break;
                default:
                    // Only WIDTH, HEIGHT and DEPTH are supported; any other dimension throws.
                    throw new IllegalArgumentException("Unsupported big decimal key : " + dimension);
            }

            // Bounds as plain strings without trailing zeros; the max length limits the input
            final String minStr = minimum.stripTrailingZeros().toPlainString();
            final String maxStr = maximum.stripTrailingZeros().toPlainString();
            // The maximum length equals the number of characters in the upper bound. Example: a
            // maximum of 1200.00 strips to 1.2E+3, prints as "1200", and limits input to 4
            // characters.
            TextInputs.setMaxLength(editText, maxStr.length());

            // Builds the hint as the dimension label, then "min - max", then the millimetre label.
            // Example: label, " 300 - 1200 ", millimetre label and ")".
            keyBuilder.append(" ")
                    .append(new BigDecimal(minStr))
                    .append(" - ")
                    .append(maxStr)
                    .append(" ")
                    .append(r.getString(R.string.millimetters))
                    .append(")");
            // The error text is the margin label followed by the minimum, the middle label and the
            // maximum, such as " 300 <middle> 1200".
            errorBuilder.append(" ").append(minStr).append(" ")
                    .append(r.getString(R.string.parametric_dimensions_margin_middle))
                    .append(" ")
                    .append(maxStr);
            hint = keyBuilder.toString();
            errorMessage = errorBuilder.toString();
        }
    }
}
