/*
 * Identifies one navigation screen of the part chooser as a ContentType plus an optional section
 * and category. A key is built either from a type alone, with both optionals absent, or from a
 * section and a category, in which case the type is derived from the category. Equality and
 * hashing cover all three fields, and the navigation factories turn a key into a fragment and a
 * tag.
 */
package com.talrerel.osmose.android.fragments.content.navigation;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;
import static com.talrerel.osmose.core.util.CommonUtils.objectsEqual;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.core.chooser.PartChooserService;

public class ContentKey implements FragmentHierarchy.HierarchyItem {
    public final Optional<PartChooserService.PartChooserCategory> category;
    public final Optional<PartChooserService.ChooserSection> section;
    public final ContentType type;

    /**
     * Private so that every key goes through one of the two public forms, which keeps section and
     * category either both present or both absent.
     */
    private ContentKey(ContentType contentType, Optional<PartChooserService.ChooserSection> section, Optional<PartChooserService.PartChooserCategory> category) {
        this.type = contentType;
        this.section = section;
        this.category = category;
    }

    public ContentKey(PartChooserService.ChooserSection chooserSection, PartChooserService.PartChooserCategory partChooserCategory) {
        // The type follows the category: one with subcategories opens as CATEGORIES_OF_SECTION,
        // otherwise as ITEMS_OF_CATEGORY. Both section and category go through Optional.of.
        this(partChooserCategory.hasSubCategories() ? ContentType.CATEGORIES_OF_SECTION : ContentType.ITEMS_OF_CATEGORY, Optional.of(chooserSection), Optional.of(partChooserCategory));
    }

    public ContentKey(ContentType contentType) {
        this(contentType, Optional.absent(), Optional.absent());
    }

    @Override // com.talrerel.osmose.android.ui.navigation.FragmentHierarchy.HierarchyItem
    public final boolean keepsFragment() {
        return false;
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != ContentKey.class) {
            return false;
        }
        ContentKey contentKey = (ContentKey) obj;
        if (!objectsEqual(this.type, contentKey.type)) {
            return false;
        }
        if (!objectsEqual(this.section, contentKey.section)) {
            return false;
        }
        return objectsEqual(this.category, contentKey.category);
    }

    public int hashCode() {
        return combineHash(combineHash(combineHash(0, this.type), this.section), this.category);
    }

    /**
     * The declaration order is part of the contract, because the fragment factories dispatch on
     * ordinal().
     */
    public enum ContentType {
        ALL_ITEMS_WITH_SECTIONS(true),
        SPRINGBOARD_ITEMS(true),
        SECTION_LIST(false),
        CATEGORIES_OF_SECTION(false),
        ITEMS_OF_CATEGORY(true);
        
        /**
         * True for ALL_ITEMS_WITH_SECTIONS, SPRINGBOARD_ITEMS and ITEMS_OF_CATEGORY, false for
         * SECTION_LIST and CATEGORIES_OF_SECTION.
         */
        private final boolean displaysSearchResults;

        private ContentType(boolean displaysSearchResults) {
            this.displaysSearchResults = displaysSearchResults;
        }

        public final boolean displaysSearchResults() {
            return this.displaysSearchResults;
        }
    }
}
