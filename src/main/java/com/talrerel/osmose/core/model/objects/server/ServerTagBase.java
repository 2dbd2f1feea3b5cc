/*
 * Common base for simple tags and tag groups. It holds the owning catalog and the tag kind, and
 * builds equals, hashCode and compareTo on two hooks that subclasses supply. equals uses
 * simpleCompareTo and requires the same class. compareTo applies the catalog's tag sorting order
 * only when simpleCompareTo has already found a difference. That order is read from the catalog on
 * first use and cached.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.math.BigDecimal;

public abstract class ServerTagBase implements ItemSorting.Sortable, Comparable<ServerTagBase> {

    private final Catalog catalog;

    private final ServerTagType type;

    private SortingOrder cachedSorting;

    public ServerTagBase(final Catalog catalog, final ServerTagType type) {
        this.catalog = catalog;
        this.type = type;
    }

    /**
     * The catalog related to this tag.
     *
     * @return Return the catalog related to this tag.
     */
    public final Catalog catalog() {
        return this.catalog;
    }

    /**
     * Return the type of server tag.
     *
     * @return The type.
     */
    public final ServerTagType type() {
        return this.type;
    }

    private SortingOrder sortingOrder() {
        // Reads the catalog's tag order lazily. If it is null, the cache stays empty, so the
        // catalog is read again on the next call.
        if (this.cachedSorting == null) this.cachedSorting = this.catalog.sorting().tags;
        // Falls back to ascending name order when the catalog defines no tag order.
        return this.cachedSorting == null ? SortingOrder.NAME_ASC : this.cachedSorting;
    }

    @Override
    public final boolean equals(final Object o) {
        // Equal only to an object of exactly the same runtime class for which simpleCompareTo
        // returns 0.
        if (o != null && o.getClass() == getClass()) {
            final ServerTagBase that = (ServerTagBase) o;
            return this.simpleCompareTo(that) == 0;
        } else return false;
    }

    @Override
    public final int hashCode() {
        return hashCodeInternal();
    }

    @Override
    public int compareTo(final ServerTagBase o) {
        int result = simpleCompareTo(o);
        // When simpleCompareTo returns 0, the catalog order is skipped, so compareTo returns 0
        // exactly when the subclass considers the tags the same.
        if (result != 0) {
            // A nonzero catalog-order result overrides simpleCompareTo; when the catalog order
            // ties, the subclass result is kept.
            int sortingResult = ItemSorting.compare(this, o, sortingOrder());
            if (sortingResult != 0) return sortingResult;
        }
        return result;
    }

    @Override
    public BigDecimal sortingPrice() {
        return BigDecimal.ZERO;
    }

    protected abstract int hashCodeInternal();

    protected abstract int simpleCompareTo(ServerTagBase o);

    public enum ServerTagType {

        CATEGORIZED, SIMPLE

    }

}
