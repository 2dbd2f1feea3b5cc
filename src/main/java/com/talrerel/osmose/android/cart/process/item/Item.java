/*
 * Base for the rows of a cart list. Each row carries a fixed Type and a mutable selected flag, and
 * compares with rows of the other types through compareProjects, which breaks ties between equal
 * projects by a flag instead of returning zero.
 */
package com.talrerel.osmose.android.cart.process.item;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public abstract class Item implements Serializable, Comparable<Item> {
    public enum Type { CONFIG, PROJECT, PROJECT_BOTTOM_SEPARATOR, PROJECT_TOP_SEPARATOR }

    public final Type type;
    /**
     * Not part of equals or hashCode, so toggling it leaves an item's equality unchanged.
     */
    public boolean selected = false;

    public Item(final Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(final Object o) {
        // The exact class check means a subclass only equals its own class; subclasses call this
        // first and then cast safely.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Item item = (Item) o;
        return type.equals(item.type);
    }

    @Override
    public int hashCode() {
        return CommonUtils.combineHash(0, type);
    }

    // Never returns 0: equal projects give -1 when p1Greater is set, 1 otherwise.
    protected static int compareProjects(final Project p1, final boolean p1Greater, final Project p2) {
        // Any nonzero comparison is reduced to its sign, 1 or -1, whatever the flag.
        int comparison = p1.compareTo(p2);
        if (p1Greater) {
            return comparison > 0 ? 1 : -1;
        } else {
            return comparison >= 0 ? 1 : -1;
        }
    }
}
