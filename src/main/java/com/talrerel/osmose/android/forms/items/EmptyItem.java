/*
 * Placeholder row that carries only the EMPTY type and its position.
 */
package com.talrerel.osmose.android.forms.items;

public final class EmptyItem extends FormItem {
    public EmptyItem(int position) {
        super(FormItem.FormItemType.EMPTY, position);
    }
}
