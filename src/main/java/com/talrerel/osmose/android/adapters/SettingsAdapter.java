/*
 * Renders a settings form in a RecyclerView from FormItem objects: createItem wraps each one in a
 * SettingsItem, which picks a layout by the item's type, builds a SettingsViewHolder that looks up
 * only that type's views, and copies the item's values into them on bind. Editable rows follow one
 * order on every bind: detach the widget's listener, write the stored value, then attach the
 * item's own listener in a posted task, so restoring state on a recycled holder is not reported as
 * a user change. Changes go out only through listeners stored on the form items; the adapter keeps
 * just focusPosition, a one-shot request to focus an edit-text row when it is bound.
 */
package com.talrerel.osmose.android.adapters;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.forms.items.ButtonWithLabelItem;
import com.talrerel.osmose.android.forms.items.ButtonsItem;
import com.talrerel.osmose.android.forms.items.DecimalItem;
import com.talrerel.osmose.android.forms.items.EditTextItem;
import com.talrerel.osmose.android.forms.items.FormItem;
import com.talrerel.osmose.android.forms.items.SliderItem;
import com.talrerel.osmose.android.forms.items.SpinnerItem;
import com.talrerel.osmose.android.forms.items.SubtitleRow;
import com.talrerel.osmose.android.forms.items.SwitchRow;
import com.talrerel.osmose.android.forms.items.TextValueRow;
import com.talrerel.osmose.android.forms.items.TitleRow;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelEditText;
import com.talrerel.osmose.android.util.views.TalrerelTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class SettingsAdapter extends SelectableAdapter<SettingsAdapter.SettingsItem> {

    /**
     * Adapter position of an EDIT_TEXT row that should take focus and open the keyboard the next
     * time it is bound; the matching bind clears it, so it acts once, and it stays set while that
     * position is never bound as an EDIT_TEXT row.
     */
    public Optional<Integer> focusPosition = Optional.absent();

    public SettingsAdapter(final Fragment fragment) {
        super(fragment);
    }

    /**
     * Holder shared by all row types; fields not used by the type given to the second constructor
     * stay null, so binding relies on the holder having been built for the same type as the item.
     */
    public static final class SettingsViewHolder extends ItemViewHolder {

        private TalrerelTextView label;
        private SwitchCompat switchView;
        private TalrerelButton button1, button2, button3;
        private Spinner spinner;
        private TextView valueText;
        private SeekBar slider;
        private View previousButton;
        private View nextButton;
        private TalrerelEditText editText;
        private TextInputLayout editTextLayout;
        private DecimalEditText decimalEditText;

        /**
         * Looks up no views; createEmptyViewHolderInternal uses it for the empty view.
         */
        public SettingsViewHolder(@NonNull final View itemView, @NonNull final FlexibleAdapter adapter) {
            super(itemView, adapter);
        }

        public SettingsViewHolder(@NonNull final View itemView, @NonNull final FormItem.FormItemType aboutItemType, @NonNull final FlexibleAdapter adapter) {
            this(itemView, adapter);
            switch (aboutItemType) {
                case TEXT_VALUE:
                    label = itemView.findViewById(R.id.item_settings_label);
                    valueText = itemView.findViewById(R.id.item_settings_text);
                    break;
                case SWITCH:
                    label = itemView.findViewById(R.id.item_settings_label);
                    switchView = itemView.findViewById(R.id.item_settings_switch);
                    // A tap on the label toggles the switch, so the whole row acts as the switch,
                    // and the change then goes through whatever checked listener the bind
                    // attached.
                    label.setOnClickListener(view -> switchView.toggle());
                    break;
                case BUTTONS:
                    button1 = itemView.findViewById(R.id.item_settings_button1);
                    button2 = itemView.findViewById(R.id.item_settings_button2);
                    button3 = itemView.findViewById(R.id.item_settings_button3);
                    break;
                case BUTTON_WITH_LABEL:
                    button1 = itemView.findViewById(R.id.item_settings_button1);
                    label = itemView.findViewById(R.id.item_settings_label);
                    break;
                case SPINNER:
                    label = itemView.findViewById(R.id.item_settings_label);
                    spinner = itemView.findViewById(R.id.item_settings_spinner);
                    break;
                case SUBTITLE:
                    label = itemView.findViewById(R.id.item_settings_label);
                    break;
                case TITLE:
                    label = itemView.findViewById(R.id.item_settings_label);
                    break;
                case EMPTY:
                    // nothing to do
                    break;
                case SLIDER:
                    label = itemView.findViewById(R.id.item_settings_label);
                    slider = itemView.findViewById(R.id.item_settings_slider);
                    valueText = itemView.findViewById(R.id.item_settings_text);
                    previousButton = itemView.findViewById(R.id.item_settings_previous);
                    nextButton = itemView.findViewById(R.id.item_settings_next);
                    break;
                case EDIT_TEXT:
                    label = itemView.findViewById(R.id.item_settings_label);
                    editText = itemView.findViewById(R.id.item_settings_edittext);
                    editTextLayout = itemView.findViewById(R.id.item_settings_edittext_layout);
                    break;
                case DECIMAL:
                    label = itemView.findViewById(R.id.item_settings_label);
                    decimalEditText = itemView.findViewById(R.id.item_settings_decimal);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported settings item type");
            }
        }

    }

    /**
     * SettingsItem is an inner class with private constructors, so items are made here, which
     * gives each one the adapter instance it needs to read and clear focusPosition.
     */
    public final SettingsItem createItem(final FormItem content) {
        return new SettingsItem(content);
    }

    /**
     * Wraps one FormItem; layout, holder and binding are each chosen by FormItem.type, and an
     * unknown type throws in all three.
     */
    public final class SettingsItem extends SpecialItem {

        private SettingsItem(final FormItem content) {
            super(content);
        }

        private SettingsItem(final boolean selected, int position) {
            super(selected, position);
        }

        @Override
        @LayoutRes
        public final int getLayoutResInternal() {
            // Each type must have a matching case in the holder constructor and in
            // bindViewHolderInternal, or binding reaches fields that were never looked up.
            switch (((FormItem) content()).type) {
                case TEXT_VALUE:
                    return R.layout.item_settings_text;
                case SWITCH:
                    return R.layout.item_settings_switch;
                case BUTTONS:
                    return R.layout.item_settings_buttons;
                case BUTTON_WITH_LABEL:
                    return R.layout.item_settings_button_label;
                case SPINNER:
                    return R.layout.item_settings_spinner;
                case SUBTITLE:
                    return R.layout.item_settings_subtitle;
                case TITLE:
                    return R.layout.item_settings_title;
                case SLIDER:
                    return R.layout.item_settings_slider;
                case EDIT_TEXT:
                    return R.layout.item_settings_edittext;
                case DECIMAL:
                    return R.layout.item_settings_decimal;
                case EMPTY:
                    return R.layout.item_settings_empty;
                default:
                    throw new IllegalArgumentException("Unsupported settings item type");
            }
        }

        @Override
        public final FlexibleViewHolder createViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final View itemView) {
            return new SettingsViewHolder(itemView, ((FormItem) content()).type, adapter);
        }

        @Override
        public final FlexibleViewHolder createEmptyViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final View emptyView) {
            return new SettingsViewHolder(emptyView, adapter);
        }

        @Override
        public final void bindViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final FlexibleViewHolder holder, int position, @NonNull List payloads) {
            final SettingsViewHolder viewHolder = (SettingsViewHolder) holder;
            switch (((FormItem) content()).type) {
                case SWITCH:
                    final SwitchRow switchRow = (SwitchRow) content();
                    viewHolder.label.setText(switchRow.title);
                    // Clearing the listener before setChecked keeps the previous item's listener,
                    // still on this recycled holder, from firing with the new state; the item's
                    // own listener is attached in a posted task after this bind.
                    viewHolder.switchView.setOnCheckedChangeListener(null);
                    viewHolder.switchView.setChecked(switchRow.checked);
                    viewHolder.switchView.post(() -> viewHolder.switchView.setOnCheckedChangeListener(switchRow.checkedListener));
                    break;
                case BUTTONS:
                    final ButtonsItem buttonsItem = (ButtonsItem) content();
                    viewHolder.button1.setText(buttonsItem.title);
                    viewHolder.button1.setOnClickListener(buttonsItem.clickListener);
                    // Buttons 2 and 3 are optional: a null label hides the button and clears its
                    // text and listener, since a recycled holder would otherwise keep the previous
                    // row's button and click action.
                    if (buttonsItem.leftLabel != null) {
                        viewHolder.button2.setVisibility(View.VISIBLE);
                        viewHolder.button2.setText(buttonsItem.leftLabel);
                        viewHolder.button2.setOnClickListener(buttonsItem.leftClickListener);
                    } else {
                        viewHolder.button2.setVisibility(View.GONE);
                        viewHolder.button2.setText(null);
                        viewHolder.button2.setOnClickListener(null);
                    }
                    if (buttonsItem.rightLabel != null) {
                        viewHolder.button3.setVisibility(View.VISIBLE);
                        viewHolder.button3.setText(buttonsItem.rightLabel);
                        viewHolder.button3.setOnClickListener(buttonsItem.rightClickListener);
                    } else {
                        viewHolder.button3.setVisibility(View.GONE);
                        viewHolder.button3.setText(null);
                        viewHolder.button3.setOnClickListener(null);
                    }
                    break;
                case BUTTON_WITH_LABEL:
                    final ButtonWithLabelItem buttonWithLabelItem = (ButtonWithLabelItem) content();
                    viewHolder.button1.setText(buttonWithLabelItem.secondaryLabel);
                    viewHolder.button1.setOnClickListener(buttonWithLabelItem.clickListener);
                    viewHolder.button1.setEnabled(buttonWithLabelItem.enabled);
                    viewHolder.label.setText(buttonWithLabelItem.label);
                    // The label's drawable is tinted with the color state list from labelResource,
                    // and iconResource is placed on the left side, with 0 leaving the other three
                    // sides empty.
                    viewHolder.label.setDrawableTint(ResourceUtils.getColorStateListCompat(viewHolder.label.getContext(), buttonWithLabelItem.labelResource));
                    viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(buttonWithLabelItem.iconResource, 0, 0, 0);
                    break;
                case TITLE:
                    final TitleRow titleRow = (TitleRow) content();
                    viewHolder.label.setText(titleRow.title);
                    break;
                case SPINNER:
                    final SpinnerItem spinnerItem = (SpinnerItem) content();
                    viewHolder.label.setText(spinnerItem.label);
                    // The listener is removed while the adapter and selection are set, and
                    // setSelection runs without animation; the item's listener is reattached in a
                    // posted task, after this bind.
                    viewHolder.spinner.setOnItemSelectedListener(null);
                    viewHolder.spinner.setAdapter(spinnerItem.adapter);
                    viewHolder.spinner.setSelection(spinnerItem.selectedPosition, false);
                    viewHolder.spinner.post(() -> viewHolder.spinner.setOnItemSelectedListener(spinnerItem.itemSelectedListener));
                    break;
                case SUBTITLE:
                    final SubtitleRow subtitleRow = (SubtitleRow) content();
                    viewHolder.label.setText(subtitleRow.subtitle);
                    break;
                case TEXT_VALUE:
                    final TextValueRow textValue = (TextValueRow) content();
                    viewHolder.label.setText(textValue.label);
                    viewHolder.valueText.setText(textValue.value);
                    break;
                case SLIDER:
                    final SliderItem sliderRow = (SliderItem) content();
                    viewHolder.label.setText(sliderRow.label);
                    viewHolder.slider.setOnSeekBarChangeListener(null);
                    // SeekBar progress is an integer from 0 to max, so the value range is mapped
                    // to step counts: with min 0.5, max 2.0 and step 0.25, max becomes 6 and a
                    // current value of 1.25 gives progress 3. The casts truncate, so a range that
                    // is not a whole number of steps loses its last partial step.
                    viewHolder.slider.setMax((int) ((sliderRow.max - sliderRow.min) / sliderRow.step));
                    viewHolder.slider.setProgress((int) ((sliderRow.currentValue - sliderRow.min) / sliderRow.step));
                    // The text shows currentValue rounded half-up to precision decimal places,
                    // starting from the double's exact binary value; with precision 1, a value of
                    // 1.25 shows "1.3".
                    viewHolder.valueText.setText(new BigDecimal(sliderRow.currentValue).setScale(sliderRow.precision, RoundingMode.HALF_UP).toPlainString());
                    viewHolder.slider.post(() -> viewHolder.slider.setOnSeekBarChangeListener(sliderRow.seekBarListener));
                    // The arrow buttons move currentValue by one step, clamped to min and max, and
                    // report it through the item's listener; with min 0.5 and current 0.5,
                    // previous leaves the value at 0.5. They do not touch the slider or text,
                    // which show the new value only when the row is bound again.
                    viewHolder.previousButton.setOnClickListener(v -> {
                        sliderRow.currentValue = Math.max(sliderRow.min, sliderRow.currentValue - sliderRow.step);
                        sliderRow.listener.onValueChanged(sliderRow, sliderRow.currentValue);
                    });
                    viewHolder.nextButton.setOnClickListener(v -> {
                        sliderRow.currentValue = Math.min(sliderRow.max, sliderRow.currentValue + sliderRow.step);
                        sliderRow.listener.onValueChanged(sliderRow, sliderRow.currentValue);
                    });
                    break;
                case EDIT_TEXT:
                    final EditTextItem editTextItem = (EditTextItem) content();
                    viewHolder.label.setText(editTextItem.label);
                    // The multiline flag selects the input mode: when true the text is masked and
                    // the layout offers a visibility toggle, otherwise it is shown in clear with
                    // suggestions turned off.
                    if (editTextItem.multiline) {
                        viewHolder.editTextLayout.setPasswordVisibilityToggleEnabled(true);
                        viewHolder.editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        viewHolder.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        viewHolder.editTextLayout.setPasswordVisibilityToggleEnabled(false);
                        viewHolder.editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        viewHolder.editText.setTransformationMethod(null);
                    }
                    // Detached so writing the stored text is not reported as an edit; the item's
                    // listener is reattached in the posted task below.
                    viewHolder.editText.setEditTextListener(null);
                    viewHolder.editText.setText(editTextItem.text);
                    viewHolder.editText.post(() -> {
                        viewHolder.editText.setEditTextListener(editTextItem.textChangeListener);
                        // Only a bind at the requested position takes focus, and focusPosition is
                        // cleared before the delayed request, so a rebind of the same row within
                        // the delay does not schedule a second one.
                        if (focusPosition.isPresent() && focusPosition.get() == position) {
                            focusPosition = Optional.absent();
                            // After 200 ms the field is focused and the keyboard shown only if it
                            // is still on screen, since the row may have been scrolled away or
                            // hidden in the meantime.
                            viewHolder.editText.postDelayed(() -> {
                                if (viewHolder.editText.isShown()) {
                                    viewHolder.editText.requestFocus();
                                    ViewUtils.showKeyboard((View) viewHolder.editText);
                                }
                            }, 200);
                        }
                    });
                    break;
                case DECIMAL:
                    final DecimalItem decimalItem = (DecimalItem) content();
                    viewHolder.label.setText(decimalItem.label);
                    viewHolder.decimalEditText.setListener(null);
                    // Digit limits and the minimum-maximum range are applied before setValue, so
                    // the value is set after the holder has this item's limits rather than those
                    // of the row it showed before; the listener stays detached until the posted
                    // task.
                    viewHolder.decimalEditText.configure(
                            decimalItem.range.integerDigits,
                            decimalItem.range.fractionDigits,
                            decimalItem.range.minimum,
                            decimalItem.range.maximum
                    );
                    viewHolder.decimalEditText.setValue(decimalItem.value);
                    viewHolder.decimalEditText.post(() -> viewHolder.decimalEditText.setListener(decimalItem.changeListener));
                    break;
                case EMPTY:
                    // nothing to do
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported settings item type");
            }
        }

    }

}
