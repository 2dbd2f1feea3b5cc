/*
 * Form row with a title, one main click listener and optional left and right buttons. Only the
 * title and main listener come through the constructor; the left and right labels and listeners
 * are public, mutable fields that the caller sets afterwards. Equality and hashing cover all six
 * fields on top of FormItem's type and position.
 */
package com.talrerel.osmose.android.forms.items;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;
import static com.talrerel.osmose.core.util.CommonUtils.objectsEqual;

import android.view.View;

public class ButtonsItem extends FormItem {
    public final View.OnClickListener clickListener;
    public View.OnClickListener leftClickListener;
    public String leftLabel;
    public View.OnClickListener rightClickListener;
    public String rightLabel;
    public final String title;

    public ButtonsItem(int position, String title, View.OnClickListener onClickListener) {
        super(FormItem.FormItemType.BUTTONS, position);
        this.title = title;
        this.clickListener = onClickListener;
    }

    /**
     * The first mismatching field returns false. Because the left and right fields can change
     * after construction, an item's equality and hash can change while it sits in a hashed
     * collection.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != ButtonsItem.class) {
            return false;
        }
        ButtonsItem buttonsItem = (ButtonsItem) obj;
        if (!objectsEqual(this.title, buttonsItem.title)) {
            return false;
        }
        if (!objectsEqual(this.clickListener, buttonsItem.clickListener)) {
            return false;
        }
        if (!objectsEqual(this.leftLabel, buttonsItem.leftLabel)) {
            return false;
        }
        if (!objectsEqual(this.leftClickListener, buttonsItem.leftClickListener)) {
            return false;
        }
        if (!objectsEqual(this.rightLabel, buttonsItem.rightLabel)) {
            return false;
        }
        return objectsEqual(this.rightClickListener, buttonsItem.rightClickListener);
    }

    public int hashCode() {
        return combineHash(combineHash(combineHash(combineHash(combineHash(combineHash(super.hashCode(), this.title), this.clickListener), this.leftLabel), this.leftClickListener), this.rightLabel), this.rightClickListener);
    }
}
