/*
 * Models one storage category of a sample collection: a node in a tree that links upward through
 * an optional parent and is built once from a mutable ShadeCategoryTempData holder. After
 * construction, the only state that changes is the photo and a lazily cached sort order read from
 * the catalog. Equality and hashing rest on the id alone. compareTo orders categories by the
 * catalog's shade-category sorting and breaks ties by id, feeding ItemSorting through the Sortable
 * getters, where only name and position differ between categories.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * Correspond à un rangement dans une collection d'échantillons. Une collection peut contenir plusieurs rangements imbriqués.
 */
public class ShadeCategory
        implements PhotoableSingle, ItemSorting.Sortable, Serializable, Comparable<ShadeCategory> {

    public static final long CATEGORY_ROOT_ID = -1;
    private final long id, position;
    private final String name;
    private final String reference;
    private final Catalog catalog;
    /**
     * Must hold a non-null Optional, absent for a top-level category, because nameWithParents
     * calls parent() on every ancestor without a null check.
     */
    private final Optional<ShadeCategory> parent;
    private final PhotoStyle photoStyle;
    private Optional<Photo> photo = Optional.absent();
    private final Set<ShadeCategory> categoryChildren = Sets.newHashSet();
    /**
     * Stays null until sortingOrder() first finds a non-null sorting in the catalog.
     */
    private SortingOrder cachedSorting;

    public ShadeCategory(final ShadeCategoryTempData data) {
        this.id = data.id;
        this.name = data.name;
        this.reference = data.reference;
        this.catalog = data.catalog;
        this.parent = data.parent;
        this.position = data.position;
        this.photoStyle = data.photoStyle;
    }

    @Override
    public Optional<Photo> photo() {
        return this.photo;
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        return new Pair<>("shadecategory", this.id());
    }

    public final Optional<ShadeCategory> parent() {
        return this.parent;
    }

    /**
     * Correspond au style d'affichage des photos d'échantillons. Si l'info n'a pas été trouvée dans l'objet courant,
     * <br />
     * on se fie à celle du catalogue.
     */
    public PhotoStyle photoStyle() {
        // The own style is wrapped with fromNullable because the temp data may leave it null.
        return PhotoStyle.from(this.catalog.shadeCategoriesPhotoStyle(), Optional.fromNullable(this.photoStyle));
    }

    public long id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    /**
     * Walks from this category up through each parent and inserts names at index 0, so the result
     * reads root first. Empty names are skipped, so no doubled slash appears: a chain root "" →
     * "Bois" → "Chêne" gives "Bois/Chêne".
     */
    public final String nameWithParents() {
        final List<String> names = Lists.newArrayList();
        for (Optional<ShadeCategory> category = Optional.of(this); category.isPresent(); category = category.get().parent()) {
            if (!category.get().name().isEmpty()) {
                names.add(0, category.get().name());
            }
        }
        return Joiner.on('/').join(names);
    }

    public String reference() {
        return this.reference;
    }

    public Catalog catalog() {
        return this.catalog;
    }

    /**
     * Caches only a non-null catalog value. While the catalog has none, the NAME_ASC fallback is
     * returned without being cached, so the catalog is asked again on the next call.
     */
    private SortingOrder sortingOrder() {
        if (this.cachedSorting == null) {
            this.cachedSorting = this.catalog.sorting().shadeCategories;
        }
        if (this.cachedSorting == null) {
            return SortingOrder.NAME_ASC;
        }
        return this.cachedSorting;
    }

    @Override
    public boolean equals(final Object other) {
        // The exact class check means a subclass instance never equals a ShadeCategory, even with
        // the same id.
        return other != null && other.getClass() == ShadeCategory.class && ((ShadeCategory) other).id() == this.id();
    }

    @Override
    public int hashCode() {
        return CommonUtils.combineHash(0, this.id);
    }

    /**
     * Equal ids return 0 at once, matching equals. For different ids the sort order decides, and a
     * sorting tie falls back to the id comparison, so two distinct categories never compare as
     * equal in a sorted collection.
     */
    @Override
    public int compareTo(final ShadeCategory o) {
        final int dummyCheck = CommonUtils.compareNullable(this.id, o.id);
        if (dummyCheck != 0) {
            final int sortingComparison = ItemSorting.compare(this, o, this.sortingOrder());
            if (sortingComparison != 0) {
                return sortingComparison;
            }
        }
        return dummyCheck;
    }

    public long position() {
        return this.position;
    }

    @Override
    public long sortingPosition() {
        return this.position;
    }

    @Override
    public String sortingName() {
        return this.name;
    }

    /**
     * Price and family are constant for every category, so price or family orders always tie and
     * end in id order in compareTo.
     */
    @Override
    public BigDecimal sortingPrice() {
        return BigDecimal.ZERO;
    }

    @Override
    public String sortingFamily() {
        return "";
    }

    /**
     * Mutable holder filled field by field before being passed to the constructor, which copies
     * each field once.
     */
    public static class ShadeCategoryTempData {

        public long id, position;
        public String name;
        public String reference;
        public Catalog catalog;
        public Optional<ShadeCategory> parent;
        public PhotoStyle photoStyle;
    }
}
