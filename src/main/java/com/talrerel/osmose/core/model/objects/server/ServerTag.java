/*
 * Defines catalog tags of two kinds. A simple ServerTag has an id, a name and a position, and its
 * name may carry a category prefix before the first "/". A ServerTags group gathers simple tags
 * that share one category. The string helpers split a name such as "Color/Red" into category
 * "Color" and short name "Red". The sorting hooks feed ServerTagBase.compareTo, where a group
 * sorts ahead of a simple tag when the classes differ.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.Tag;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.List;

public class ServerTag extends ServerTagBase
        implements Tag {

    private final long id;
    private final String name;
    private final int position;

    public ServerTag(
            final long id, final String name, final Catalog catalog, int position
    ) {
        super(catalog, ServerTagType.SIMPLE);
        this.id = id;
        this.name = name;
        this.position = position;
    }

    @Override
    public long id() {
        return this.id;
    }

    @Override
    public String name() {
        return this.name;
    }

    public int position() {
        return this.position;
    }

    /**
     * Is a tag categorized by a "/" ?
     *
     * @return True if the tag is categorized.
     */
    public boolean isCategorized() {
        return this.name != null && this.name.contains("/");
    }

    /**
     * For "Color/Red" this returns "Color". An uncategorized name is returned whole, and a null
     * name becomes "".
     */
    public String categoryOrName() {
        return isCategorized() ? this.name.substring(0, this.name.indexOf('/')) : this.name == null ? "" : this.name;
    }

    /**
     * Everything after the first "/", so "a/b/c" gives "b/c" and "Color/" gives "".
     */
    public String nameWhenCategorized() {
        if (isCategorized())
            return this.name
                    .substring(Math.min(this.name.indexOf('/') + 1, this.name.length()), this.name.length());
        return this.name == null ? "" : this.name;
    }

    public String displayableFullName() {
        // Every "/" becomes " : ", so "a/b/c" shows as "a : b : c". Since "/" has no special
        // meaning in a regex, replaceAll treats it literally.
        return isCategorized() ? this.name.replaceAll("/", " : ") : this.name == null ? "" : this.name;
    }

    @Override
    public long sortingPosition() {
        return this.position;
    }

    @Override
    public String sortingName() {
        // Sorts by the short name, so "Color/Red" and "Size/Red" have the same sorting name.
        return nameWhenCategorized();
    }

    @Override
    public String sortingFamily() {
        return "";
    }

    @Override
    protected int simpleCompareTo(final ServerTagBase o) {
        // Tags of the same class compare by sorting name. A simple tag returns 1 against a group,
        // which matches the -1 that ServerTags returns the other way round.
        if (o.getClass().equals(getClass())) {
            return CommonUtils.compareStrings(sortingName(), o.sortingName());
        } else {
            return 1;
        }
    }

    @Override
    protected int hashCodeInternal() {
        // Only the id is hashed, while equality in ServerTagBase goes through simpleCompareTo,
        // which compares sorting names.
        return CommonUtils.combineHash(0, this.id);
    }

    @Override
    public String toString() {
        return isCategorized() ? nameWhenCategorized() : name();
    }

    /**
     * Group of simple tags under one category, created from a first tag that fixes the category.
     */
    public static class ServerTags extends ServerTagBase {

        private final List<ServerTag> tags = Lists.newArrayList();
        private final String category;

        public ServerTags(final ServerTag template) {
            super(template.catalog(), ServerTagType.CATEGORIZED);
            this.category = template.categoryOrName();
            this.tags.add(template);
        }

        /**
         * Throws IllegalArgumentException when the tag's category differs; for instance, adding
         * "Size/L" to a "Color" group fails.
         */
        public final void add(final ServerTag tag) {
            if (!tag.categoryOrName().equals(category))
                throw new IllegalArgumentException(
                        "Trying to add a tag with a different category !"
                                + " Category is " + tag.categoryOrName() + ", should be : "
                                + this.category
                );
            this.tags.add(tag);
        }

        public final String category() {
            return this.category;
        }

        /**
         * Returns the live list, so changes made by callers affect this group's hash and sorting
         * position.
         */
        public final List<ServerTag> tags() {
            return this.tags;
        }

        @Override
        public long sortingPosition() {
            // Integer.MIN_VALUE marks "unset", so the first tag's position is always taken. After
            // that the minimum is kept; positions 4, 2 and 7 yield 2.
            int position = Integer.MIN_VALUE;
            for (ServerTag serverTag : this.tags) {
                if (serverTag.position() < position || position <= Integer.MIN_VALUE)
                    position = serverTag.position();
            }
            return position;
        }

        @Override
        public String sortingName() {
            return this.category;
        }

        @Override
        public String sortingFamily() {
            return "";
        }

        @Override
        protected int simpleCompareTo(final ServerTagBase o) {
            if (o.getClass().equals(getClass())) {
                return CommonUtils.compareStrings(sortingName(), o.sortingName());
            } else {
                return -1;
            }
        }

        @Override
        protected int hashCodeInternal() {
            int hash = 0;
            hash = CommonUtils.combineHash(hash, this.category);
            // The hash depends on the member list as well as the category, so adding a tag changes
            // it.
            hash = CommonUtils.combineHash(hash, this.tags);
            return hash;
        }

    }

}
