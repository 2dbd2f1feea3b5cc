/*
 * Category models one node of a catalog category tree. It is built from a mutable CategoryTempData
 * holder and then stays fixed, apart from its photo, its child set and a lazily cached sorting
 * order. The parent must already exist when a child is constructed, because it arrives through the
 * holder. Children are attached afterwards with addCategoryChildren, so a tree is built by
 * creating the nodes top-down and then linking each parent to its children. Equality and hashing
 * use the id alone. Ordering uses the catalog's category sorting and the parent's children
 * sorting, and falls back to the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category.ParametricEntryPoint;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.util.UrlUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

public class Category implements PhotoableSingle, ItemSorting.Sortable, Serializable, Comparable<Category> {
    public static final long CATEGORY_ROOT_ID = -1L;

    /** Photo. */
    private Optional<Photo> photo = Optional.absent();

    /** Parent category. */
    private final Optional<Category> parent;

    /** Parent id. */
    private final long parentId;

    /** Category items. */
    private final Set<Category> categoryChildren = Sets.newHashSet();

    /** Id. */
    private final long id;

    /** Full name. */
    private final String name;

    /** Main category? */
    private final boolean isMainCategory;

    /** Has furnitures? */
    private final boolean hasFurnitures;

    /** Has captures? */
    private final boolean hasCaptures;

    /** Has predefined projects? */
    private final boolean hasPredefinedProjects;

    /** Position. */
    private final long position;

    /** Short name. */
    private final String shortName;

    /** Subtitle. */
    private final String subtitle;

    /** Photo style. */
    private final PhotoStyle photoStyle;

    /** Parametric mode. */
    private final ParametricEntryPoint parametricEntryPoint;

    /** Children sort order. */
    private final SortingOrder childrenSorting;

    /**
     * Filled on first use by sortingOrder() from the catalog. While the catalog reports no
     * category sorting it stays null, and the lookup is repeated on every call.
     */
    private SortingOrder cachedSorting;

    /** External link. */
    private final Optional<String> url;

    /** Catalog. */
    private final Catalog catalog;

    /**
     * The constructor copies every field as is, with no checks. parent, catalog and photoStyle
     * must be non-null, because parent(), compareTo, photoStyle() and sortingOrder() dereference
     * them.
     */
    public static class CategoryTempData {
        public String name;
        public long id;
        public long parentId;
        public boolean hasFurnitures;
        public boolean hasCaptures;
        public boolean hasPredefinedProjects;
        public boolean isMainCategory;
        public Catalog catalog;
        public Optional<Category> parent;
        public long position;
        public String shortName;
        public String subtitle;
        public PhotoStyle photoStyle;
        public ParametricEntryPoint parametricEntryPoint;
        public SortingOrder childrenSorting;
        public Optional<String> url;
    }

    /** Constructor. */
    public Category(CategoryTempData temp) {
        // photo starts absent and categoryChildren starts empty. Both are filled later, through
        // setPhoto and addCategoryChildren.
        this.name = temp.name;
        this.id = temp.id;
        this.parentId = temp.parentId;
        this.hasFurnitures = temp.hasFurnitures;
        this.hasCaptures = temp.hasCaptures;
        this.hasPredefinedProjects = temp.hasPredefinedProjects;
        this.isMainCategory = temp.isMainCategory;
        this.catalog = temp.catalog;
        this.parent = temp.parent;
        this.position = temp.position;
        this.shortName = temp.shortName;
        this.subtitle = temp.subtitle;
        this.photoStyle = temp.photoStyle;
        this.parametricEntryPoint = temp.parametricEntryPoint;
        this.childrenSorting = temp.childrenSorting;
        this.url = temp.url;
    }

    /** @see #photo */
    @Override
    public Optional<Photo> photo() {
        return this.photo;
    }

    /**
     * This is the only way the photo changes after construction.
     */
    @Override
    public void setPhoto(Optional<Photo> photo) {
        this.photo = photo;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        // Tags this object with a type string and its id. Company and FCollection return the same
        // shape with their own tags.
        return new Pair<>("category", this.id());
    }

    /** @see #categoryChildren */
    public Set<Category> categoryChildren() {
        // Returns the internal mutable set itself, so a caller that modifies it changes this
        // category's children.
        return this.categoryChildren;
    }

    /** Add children. */
    public void addCategoryChildren(Collection<Category> children) {
        // The set hashes on id only. A child whose id is already present keeps the stored object,
        // and the new one is dropped.
        this.categoryChildren.addAll(children);
    }

    /** @see #parent */
    public Optional<Category> parent() {
        return this.parent;
    }

    /**
     * @see #photoStyle
     */
    public PhotoStyle photoStyle() {
        // The catalog-wide style is the base, and this category's own style goes to
        // PhotoStyle.from as the override candidate. Optional.of throws if photoStyle is null.
        PhotoStyle catalogStyle = this.catalog.categoryPhotoStyle();

        return PhotoStyle.from(catalogStyle, Optional.of(this.photoStyle));
    }

    /** Has furnitures, captures or predefined projects? */
    public boolean hasChildItems() {
        // True when any of the three flags is set. Subcategories in categoryChildren are not
        // counted.
        return this.hasFurnitures || this.hasCaptures || this.hasPredefinedProjects;
    }

    /** @see #hasFurnitures */
    public boolean hasFurnitures() {
        return this.hasFurnitures;
    }

    /** @see #hasCaptures */
    public boolean hasCaptures() {
        return this.hasCaptures;
    }

    /** @see #parentId */
    public long getParentId() {
        return this.parentId;
    }

    /** @see #id */
    public long id() {
        return this.id;
    }

    /** @see #name */
    public String getName() {
        return this.name;
    }

    /** @see #isMainCategory */
    public boolean isMainCategory() {
        return this.isMainCategory;
    }

    /** @see #parametricEntryPoint */
    public ParametricEntryPoint parametricEntryPoint() {
        return this.parametricEntryPoint;
    }

    /** @see #childrenSorting */
    public SortingOrder childrenSorting() {
        return this.childrenSorting;
    }

    /** @see #url */
    public Optional<String> url() {
        return this.url;
    }

    /** @see #url */
    public boolean hasUrl() {
        // A present URL counts only if UrlUtils accepts it, so url() can be present while hasUrl()
        // is false.
        return url.isPresent() && UrlUtils.isSupportedUrl(url.get());
    }

    /** @see #catalog */
    public Catalog catalog() {
        return this.catalog;
    }

    /** @see #catalog */
    private SortingOrder sortingOrder() {
        // Reads the catalog's category sorting once into the cache. If the catalog gives null,
        // NAME_ASC is returned and the catalog is asked again next time.
        if (cachedSorting == null) {
            cachedSorting = this.catalog.sorting().categories;
        }
        if (cachedSorting == null) {
            return SortingOrder.NAME_ASC;
        }
        return cachedSorting;
    }

    @Override
    public boolean equals(Object object) {
        // An exact class match is required, so a subclass instance never equals a Category. Only
        // the ids are compared, so two categories with the same id but different names are equal.
        return (object != null)
                && (object.getClass() == Category.class)
                && (((Category) object).id() == this.id());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return CommonUtils.combineHash(0, this.id);
    }

    @Override
    public int compareTo(Category other) {
        // Equal ids always give 0, whatever the other fields hold. Ordering by sort keys applies
        // only to distinct categories.
        int result = CommonUtils.compareNullable(this.id, other.id);
        if (result != 0) {
            int compare;
            // When this category has a parent and the two parents differ, the parent comparison
            // decides. Siblings are ordered by this category's sorting order together with the
            // parent's childrenSorting.
            if (this.parent.isPresent()) {
                compare = CommonUtils.compareOptionals(this.parent, other.parent);
                if (compare == 0) {
                    compare =
                            ItemSorting.compare(
                                    this, other, this.sortingOrder(), this.parent.get().childrenSorting());
                }
            } else {
                // A category without a parent is ordered by the catalog's category sorting alone.
                compare = ItemSorting.compare(this, other, this.sortingOrder());
            }
            // When the sort keys tie, the id comparison decides. Example: ids 3 and 7 with equal
            // sort keys give compare 0, so the id comparison is returned.
            if (compare != 0) {
                return compare;
            }
        }
        return result;
    }

    public long getPosition() {
        return position;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public String sortingName() {
        return name;
    }

    @Override
    public BigDecimal sortingPrice() {
        // Every category reports the same zero price and an empty family, so those keys never
        // separate two categories.
        return BigDecimal.ZERO;
    }

    @Override
    public String sortingFamily() {
        return "";
    }
}
