/*
 * An entry in a sectioned chooser list: an empty placeholder, a header with text, a furniture part
 * or a theme, each tagged with a section number and an optional header item. The photo path is
 * resolved lazily through the model's file service from the part's or theme's photo and then
 * cached. Equality and hashing cover type, section, header, text, part and theme but not the
 * photo. Ordering sorts by section, then header, then a fixed rank of types, then by the part's or
 * theme's own order.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public class PartChooserItem implements Serializable, Comparable<PartChooserItem> {

    private final long section;

    private final PartChooserItemType type;
    /**
     * Absent by default; it is compared in equals and compareTo, so setting it changes how the
     * item matches and sorts.
     */
    private Optional<PartChooserItem> sectionHeader = Optional.absent();

    private String text;
    private FurniturePart part;
    private Theme theme;
    /**
     * Source photo taken at construction; photo() only reads it while no path is cached.
     */
    private Optional<Photo> rawPhoto;
    /**
     * Null until photo() or setPhoto first runs; photo() uses that null to detect its first call.
     */
    private Optional<String> mainPhoto;

    public PartChooserItem(final long section) {
        // This constructor takes a long section, while the part, theme and header constructors
        // take an int.
        this(section, PartChooserItemType.EMPTY, Optional.<Photo>absent());
    }

    public PartChooserItem(final int section, final FurniturePart part) {
        // The part's photo is read before the part is stored, so a null part throws here.
        this(section, PartChooserItemType.PART_ITEM, part.photo());
        this.part = part;
    }

    public PartChooserItem(final int section, final Theme theme) {
        this(section, PartChooserItemType.THEME_ITEM, theme.photo());
        this.theme = theme;
    }

    public PartChooserItem(final long section, final PartChooserItemType type, final Optional<Photo> photo) {
        this.section = section;
        this.type = type;
        this.rawPhoto = photo;
    }

    public PartChooserItem(final int section, final String text) {
        this(section, PartChooserItemType.HEADER, Optional.<Photo>absent());
        this.text = text;
    }

    public void setSectionHeader(final Optional<PartChooserItem> sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public Optional<PartChooserItem> sectionHeader() {
        return sectionHeader;
    }

    public long sectionNumber() {
        return section;
    }

    public PartChooserItemType type() {
        return type;
    }

    public String text() {
        return text;
    }

    public Optional<String> photo() {
        // Computed once: later calls return the cached value even if the file service would now
        // give another path.
        if (mainPhoto == null) {
            final String path = rawPhoto.isPresent() ? Model.files().filePathOrUrl(rawPhoto.get().url()) : null;
            mainPhoto = Optional.fromNullable(path);
        }
        return mainPhoto;
    }

    public void setPhoto(final Optional<Photo> photo) {
        // Replaces the cached path directly, so rawPhoto is no longer consulted afterwards.
        final String path = photo.isPresent() ? Model.files().filePathOrUrl(photo.get().url()) : null;
        mainPhoto = Optional.fromNullable(path);
    }

    public FurniturePart part() {
        return part;
    }

    public Theme theme() {
        return theme;
    }

    public Optional<Optionable> asOptionable() {
        if ((part != null) && (part instanceof Optionable)) {
            return Optional.of((Optionable) part);
        }
        return Optional.absent();
    }

    @Override
    public boolean equals(final Object o) {
        // Requires the exact class, so an instance of a subclass never equals a PartChooserItem.
        if ((o == null) || (o.getClass() != PartChooserItem.class)) {
            return false;
        }
        final PartChooserItem item = (PartChooserItem) o;
        if (!type.equals(item.type)) {
            return false;
        }
        if (section != item.section) {
            return false;
        }
        if (!CommonUtils.objectsEqual(sectionHeader, item.sectionHeader)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(text, item.text)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(part, item.part)) {
            return false;
        }
        return CommonUtils.objectsEqual(theme, item.theme);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, leaving the photo fields out so the
        // hash agrees with equals.
        return CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(CommonUtils.combineHash(
                CommonUtils.combineHash(0, type), sectionHeader), Long.valueOf(section)), part), theme), text);
    }

    @Override
    public int compareTo(final PartChooserItem o) {
        if (section != o.section) {
            // Lower section numbers sort first.
            return section < o.section ? -1 : ((section == o.section) ? 0 : 1);
        }
        // Within one section, items are grouped by their header item before type is looked at.
        final int subSectionOrder = CommonUtils.compareOptionals(sectionHeader, o.sectionHeader);
        if (subSectionOrder != 0) {
            return subSectionOrder;
        }
        if (!type.equals(o.type)) {
            // Different types rank EMPTY, HEADER, PART_ITEM, THEME_ITEM: a HEADER against a
            // PART_ITEM returns -1, a PART_ITEM against a HEADER returns 1, and a THEME_ITEM
            // against anything else returns 1.
            switch (type) {
                case EMPTY:
                    return -1;
                case HEADER:
                    if (o.type.equals(PartChooserItemType.EMPTY)) {
                        return 1;
                    } else {
                        return -1;
                    }
                case THEME_ITEM:
                    return 1;
                case PART_ITEM:
                    switch (o.type) {
                        default:
                            return 1;
                        case THEME_ITEM:
                            return -1;
                    }
                default:
                    throw new UnsupportedOperationException();
            }
        }

        switch (type) {
            case EMPTY:
            default:
                return 0;
            case HEADER:
                return 0;
            case PART_ITEM:
                // Same type: parts and themes use their own ordering, while empty and header items
                // compare equal.
                return part().compareTo(o.part());
            case THEME_ITEM:
                return theme().compareTo(o.theme());
        }
    }

    public enum PartChooserItemType {
        EMPTY, HEADER, PART_ITEM, THEME_ITEM
    }
}
