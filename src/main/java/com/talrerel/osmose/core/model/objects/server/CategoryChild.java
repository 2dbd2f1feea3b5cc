/*
 * CategoryChild is the abstract base for items listed under a category. Each item is tagged with a
 * ChildType and built from a CategoryChildTempData holder that subclasses extend. Subclasses
 * supply the sorting order they pick from the catalog's ItemSorting, their main photo, and
 * optionally extra equality through equalsInternal. prepareForCopy writes the shared fields back
 * into a holder so that a subclass can build a changed copy. Equality needs the same runtime class
 * and id, and hashing mixes the type and the id. Ordering uses the catalog-derived order, and when
 * two children of different types use different orders, it groups them by type instead.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public abstract class CategoryChild implements ItemSorting.Sortable, Serializable, Comparable<CategoryChild> {
    /** Type. */
    private final ChildType type;
    /** Identifier. */
    private final long id;
    /** Name. */
    private final String name;
    /** Position. */
    private final long position;
    /** Catalog. */
    private final Catalog catalog;
    /** Parent category. */
    private final Optional<Category> parent;

    /**
     * Filled on first comparison by sortingOrderInternal(). It stays null, and is looked up again,
     * while the subclass returns null.
     */
    private SortingOrder cachedSorting;

    /** Constructor. */
    protected CategoryChild(ChildType type, CategoryChildTempData temp) {
        this.type = type;
        this.id = temp.id;
        this.name = temp.name;
        this.position = temp.position;
        this.catalog = temp.catalog;
        this.parent = temp.parent;
    }

    /** @see #type */
    public final ChildType type() {
        return this.type;
    }

    /** @see #id */
    public final long id() {
        return this.id;
    }

    /** @see #name */
    public final String name() {
        return this.name;
    }

    /** @see #catalog */
    public final Catalog catalog() {
        return this.catalog;
    }

    /** @see #parent */
    public final Optional<Category> parent() {
        return this.parent;
    }

    /**
     * Copies the five shared fields into temp. The type is not copied, because each subclass
     * passes it to the constructor on its own.
     */
    protected void prepareForCopy(CategoryChildTempData temp) {
        temp.id = id;
        temp.name = name;
        temp.position = position;
        temp.parent = parent;
        temp.catalog = catalog;
    }

    /**
     * Subclasses add their own fields. The five here feed the base constructor.
     */
    public abstract static class CategoryChildTempData {
        public long id;
        public String name;
        public long position;
        public Catalog catalog;
        public Optional<Category> parent;

        /**
         * Sets the defaults: id -1, an empty name, position 0 and no parent. It also builds a
         * fresh Catalog from an emptied CatalogTempData, so catalog is non-null afterwards.
         */
        public void initAsEmpty() {
            this.id = -1;
            this.name = "";
            this.position = 0;
            this.parent = Optional.absent();
            Catalog.CatalogTempData catCopy = new Catalog.CatalogTempData();
            catCopy.initAsEmpty();
            this.catalog = new Catalog(catCopy);
        }
    }

    /** Sorting */
    protected abstract SortingOrder sortingOrder(ItemSorting sorting);

    /** @see #catalog */
    private SortingOrder sortingOrderInternal() {
        // Asks the subclass once for its entry in the catalog's sorting. A null answer falls back
        // to NAME_ASC without being cached.
        if (cachedSorting == null) {
            cachedSorting = sortingOrder(this.catalog.sorting());
        }
        if (cachedSorting == null) {
            return SortingOrder.NAME_ASC;
        }
        return cachedSorting;
    }

    /** Main photo, if any. */
    public abstract Optional<String> mainPhoto();

    @Override
    public String toString() {
        return name;
    }

    @Override
    public final boolean equals(Object object) {
        // equals is final, so subclasses can only narrow equality through equalsInternal. That
        // check runs after the class and id have matched.
        if (object == null) {
            return false;
        }
        if (object.getClass() != getClass()) {
            return false;
        }

        CategoryChild other = (CategoryChild) object;
        if (!CommonUtils.objectsEqual(this.id, other.id)) {
            return false;
        }

        return this.equalsInternal(other);
    }

    @Override
    public final int hashCode() {
        // Combines the type and then the id, starting from seed 0.
        int result = CommonUtils.combineHash(0, this.type);
        return CommonUtils.combineHash(result, this.id);
    }

    @Override
    public int compareTo(CategoryChild other) {
        // The id comparison comes first. For equal ids the type decides, so the same id with the
        // same type returns 0 at once.
        int result = CommonUtils.compareNullable(this.id, other.id);
        if (result == 0) {
            // Two CategoryChilds with the same id but different types.
            result = CommonUtils.compareNullable(type, other.type);
        }
        if (result != 0) {
            SortingOrder sortingOrder = this.sortingOrderInternal();
            SortingOrder otherSortingOrder = other.sortingOrderInternal();

            // When the two children use different sorting orders and differ in type, the type
            // comparison is kept and ItemSorting is skipped. This keeps each type's children
            // together.
            if (!sortingOrder.equals(otherSortingOrder) && !this.type.equals(other.type)) {
                result = CommonUtils.compareNullable(type, other.type);
                sortingOrder = null;
            }

            if (sortingOrder != null) {
                int compare;
                if (this.parent.isPresent()) {
                    // With a parent, the parent's childrenSorting is passed along with this
                    // child's order. A nonzero result wins, and a tie falls back to the id or type
                    // comparison.
                    compare = ItemSorting.compare(this, other, sortingOrder, this.parent.get().childrenSorting());
                } else {
                    compare = ItemSorting.compare(this, other, sortingOrder);
                }
                if (compare != 0) {
                    return compare;
                }
            }
        }

        return result;
    }

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public String sortingName() {
        return name;
    }

    protected boolean equalsInternal(@SuppressWarnings("unused") CategoryChild other) {
        // The base version accepts any pair that has already matched on class and id.
        return true;
    }

    @Override
    public String sortingFamily() {
        return "";
    }
}
