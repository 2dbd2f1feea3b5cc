/*
 * Base for every form row: a fixed type tag plus a sort position. Rows sort by position through
 * compareTo and compare equal only with rows of exactly the same class, type and position. refresh
 * does nothing unless a subclass overrides it to re-read its source.
 */
package com.talrerel.osmose.android.forms.items;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;

import java.io.Serializable;

public abstract class FormItem implements Serializable, Comparable {
    public final FormItemType type;
    private final int position;

    /**
     * The argument must be a FormItem, or the cast throws ClassCastException; rows with equal
     * positions compare as 0.
     */
    public int compareTo(Object obj) {
        return Integer.valueOf(this.position).compareTo(Integer.valueOf(((FormItem) obj).position));
    }

    public enum FormItemType {
        BUTTONS,
        BUTTON_WITH_LABEL,
        DECIMAL,
        EDIT_TEXT,
        EMPTY,
        SLIDER,
        SPINNER,
        SUBTITLE,
        SWITCH,
        TEXT_VALUE,
        TITLE
    }

    public FormItem(FormItemType formItemType, int position) {
        this.type = formItemType;
        this.position = position;
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FormItem formItem = (FormItem) obj;
        if (!this.type.equals(formItem.type)) {
            return false;
        }
        return this.position == formItem.position;
    }

    public int hashCode() {
        return combineHash(combineHash(0, this.type), Integer.valueOf(this.position));
    }

    public void refresh() {
    }
}
