/*
 * Immutable form row for a button with an icon, a main label and a secondary label, whose click
 * goes to the given listener. Equality and hashing build on FormItem's type-and-position check and
 * add label, secondaryLabel and clickListener. iconResource, labelResource and enabled take no
 * part, so two rows that differ only in those compare equal.
 */
package com.talrerel.osmose.android.forms.items;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;

import android.view.View;

public class ButtonWithLabelItem extends FormItem {
    public final View.OnClickListener clickListener;
    public final boolean enabled;
    public final int iconResource;
    public final String label;
    public final int labelResource;
    public final String secondaryLabel;

    public ButtonWithLabelItem(int position, String label, int iconResource, int labelResource, String secondaryLabel,
                               View.OnClickListener onClickListener, boolean enabled) {
        super(FormItem.FormItemType.BUTTON_WITH_LABEL, position);
        this.label = label;
        this.iconResource = iconResource;
        this.labelResource = labelResource;
        this.secondaryLabel = secondaryLabel;
        this.clickListener = onClickListener;
        this.enabled = enabled;
    }

    /**
     * label, secondaryLabel and clickListener are compared by calling equals on this item's
     * values, so all three must be non-null here; the other item's values may be null and then
     * simply compare unequal.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != ButtonWithLabelItem.class) {
            return false;
        }
        ButtonWithLabelItem buttonWithLabelItem = (ButtonWithLabelItem) obj;
        if (!this.label.equals(buttonWithLabelItem.label)) {
            return false;
        }
        if (!this.secondaryLabel.equals(buttonWithLabelItem.secondaryLabel)) {
            return false;
        }
        return this.clickListener.equals(buttonWithLabelItem.clickListener);
    }

    public int hashCode() {
        return combineHash(combineHash(combineHash(super.hashCode(), this.label), this.secondaryLabel), this.clickListener);
    }
}
