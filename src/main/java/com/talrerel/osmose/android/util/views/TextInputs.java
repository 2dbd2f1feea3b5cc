/*
 * Builds text input rows from the item_input layout: a TextInputLayout holding an edit text of the
 * requested kind, with optional edit and validate icons. createInputOfType first looks in a
 * caller-supplied set for a recycled row whose tag matches the input type and icon flag, and
 * reuses that row's edit text; otherwise it inflates a new row and adds a new edit text. It then
 * sets the keyboard action, input type, a single line and the hint. bindFocusListeners makes done
 * or enter hide the keyboard and clear focus, swaps the icons on focus change and forwards focus
 * changes to the extra listeners.
 */
package com.talrerel.osmose.android.util.views;

import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;

import java.util.Set;

/**
 * Helpers creating text inputs, optionally with edit / validate icons.
 */
public final class TextInputs {

    public static void setMaxLength(final EditText view, final int length) {
        // Replaces every existing filter on the view with this single length filter.
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public static TextInputHolder createInput(
            final ViewGroup parent,
            final String hint,
            final Set<View> recycledViews,
            final View.OnFocusChangeListener... listeners) {
        return createInputOfType(
                parent, hint, true, InputType.AUTOCOMPLETE_TEXT, recycledViews, listeners
        );
    }

    public static TextInputHolder createInputWithoutIcons(
            final ViewGroup parent,
            final String hint,
            final View.OnFocusChangeListener... listeners) {
        return createInputOfType(
                parent, hint, false, InputType.AUTOCOMPLETE_TEXT, null, listeners
        );
    }

    public static TextInputHolder createInputOfType(
            final ViewGroup parent,
            final String hint,
            final boolean withIcons,
            final InputType inputType,
            final Set<View> recycledViews,
            final View.OnFocusChangeListener... listeners) {

        final TextInputHolder holder = new TextInputHolder();

        boolean createEditText = true;
        // Example: an autocomplete input with icons gets the tag "AUTOCOMPLETE_TEXTtrue", so a
        // recycled row is reused only for the same type and the same icon setting.
        final String tag = (inputType.name() + withIcons);
        if (recycledViews != null) {
            for (final View recycledView : recycledViews) {

                if (tag.equals(recycledView.getTag(R.id.text_inputs_tag_key))) {

                    createEditText = false;

                    holder.view = recycledView;

                    // Removing the row keeps it from being handed out twice; the break right after
                    // stops the loop from iterating further over the changed set.
                    recycledViews.remove(recycledView);
                    break;
                }
            }
        }

        // With no set or no matching row, a new row is inflated; the parent supplies layout
        // parameters, but the row is not attached to it.
        if (holder.view == null) {
            createEditText = true;
            holder.view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_input, parent, false
            );
        }

        holder.layout = holder.view.findViewById(R.id.item_input_inputlayout);

        if (createEditText) {
            // The default branch throws for any constant not handled above.
            switch (inputType) {
                case AUTOCOMPLETE_TEXT:
                    holder.editText = new AutocompleteTextInput(holder.layout.getContext());
                    break;
                case TEXT:
                    holder.editText = new TalrerelEditText(holder.layout.getContext());
                    break;
                case NUMBER:
                    holder.editText = new DecimalEditText(holder.layout.getContext());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported input type : " + inputType);
            }
            // The fixed id is what lets a recycled row's edit text be found again by findViewById.
            holder.editText.setId(R.id.text_inputs_input);
            holder.layout.addView(holder.editText);
        } else {
            holder.editText = holder.view.findViewById(R.id.text_inputs_input);
        }

        holder.view.setTag(R.id.text_inputs_tag_key, tag);
        holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        holder.editText.setSelectAllOnFocus(true);
        if (inputType == InputType.NUMBER) {
            holder.editText.setInputType(
                    android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            );
        } else {
            // Non-number inputs use the visible-password variation together with the
            // no-suggestions flag.
            holder.editText.setInputType(
                    android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        holder.editText.setMaxLines(1);

        // The hint is set while hints are enabled, then the layout's earlier setting is put back,
        // so a layout with hints turned off keeps them off.
        final boolean enabled = holder.layout.isHintEnabled();
        // Set the hint with hints enabled, then restore the previous hint state
        holder.layout.setHintEnabled(true);
        holder.layout.setHint(hint);
        holder.layout.setHintEnabled(enabled);

        View editIcon = null;
        View validateIcon = null;
        if (withIcons) {
            editIcon = holder.view.findViewById(R.id.item_input_icon_edit);
            validateIcon = holder.view.findViewById(R.id.item_input_icon_validate);
        } else {
            // Without icons, the icons container is removed from the row, which assumes the row's
            // root is a ViewGroup.
            final ViewGroup viewGroup = (ViewGroup) holder.view;
            final View iconsLayout = holder.view.findViewById(R.id.item_input_icons);
            viewGroup.removeView(iconsLayout);
        }
        bindFocusListeners(holder.editText, editIcon, validateIcon, listeners);

        return holder;
    }

    public static void bindFocusListeners(
            final EditText editText, final View editIcon, final View validateIcon, final View.OnFocusChangeListener... listeners) {

        // Icons are animated and wired only when both are present.
        final boolean iconsAvailable = editIcon != null && validateIcon != null;
        editText.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // For an AutocompleteTextInput this listener is stored as its delegate, so the
                    // view still restores the system UI before this runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        ViewUtils.hideKeyboard(v);
                        editText.clearFocus();
                        // Returning true consumes done and enter; every other action returns false
                        // and goes on to default handling.
                        return true;
                    }
                    return false;
                }
        );
        editText.setOnFocusChangeListener(
                (v, hasFocus) -> {
                    if (iconsAvailable) {
                        animateIcons(editIcon, validateIcon, hasFocus, ViewUtils.AnimationMode.ANIMATE);
                    }
                    // The varargs array may be empty, in which case only the icons react.
                    for (final View.OnFocusChangeListener listener : listeners) {
                        listener.onFocusChange(v, hasFocus);
                    }
                }
        );
        // Sets the icons to match the current focus straight away, without waiting for the first
        // focus change.
        if (iconsAvailable) {
            // Initialize icons without animation
            animateIcons(editIcon, validateIcon, editText.hasFocus(), ViewUtils.AnimationMode.INSTANT);

            editIcon.setOnClickListener(
                    v -> {
                        editText.requestFocus();
                        ViewUtils.showKeyboard(editText);
                    }
            );
            validateIcon.setOnClickListener(
                    v -> {
                        ViewUtils.hideKeyboard(v);
                        editText.clearFocus();
                    }
            );
        }
    }

    private static void animateIcons(
            final View editIcon, final View validateIcon, final boolean editTextFocused, final ViewUtils.AnimationMode mode) {
        // Focused: the edit icon fades out and the validate icon fades in; unfocused: the reverse.
        // The mode chooses between an animated change and an instant one.
        final ViewUtils.AnimationBuilder editAnimation = ViewUtils.AnimationBuilder.create(
                editIcon, (editTextFocused ? ViewUtils.AnimationType.ALPHA_OUT : ViewUtils.AnimationType.ALPHA_IN)
        );
        editAnimation.mode = mode;
        editAnimation.start();
        final ViewUtils.AnimationBuilder validateAnimation = ViewUtils.AnimationBuilder.create(
                validateIcon, (editTextFocused ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT)
        );
        validateAnimation.mode = mode;
        validateAnimation.start();
    }

    /**
     * Result of createInputOfType: the hint layout, the edit text inside it, and the row's root
     * view, which is the one to add to a parent or put back in a recycled set.
     */
    public static final class TextInputHolder {
        public TextInputLayout layout;
        public EditText editText;
        public View view;
    }

    /**
     * Chooses the edit text class in createInputOfType: AutocompleteTextInput, DecimalEditText
     * with decimal number input, or TalrerelEditText.
     */
    public enum InputType {
        AUTOCOMPLETE_TEXT,
        NUMBER,
        TEXT
    };
}
