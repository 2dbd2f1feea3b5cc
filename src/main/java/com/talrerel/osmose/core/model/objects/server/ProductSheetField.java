/*
 * Immutable description of one product sheet field, built from a mutable ProductSheetFieldTempData
 * whose public fields the caller fills before calling the constructor. The constructor copies the
 * data and precomputes two search labels, one plain and one with units appended, which
 * searchName(boolean) chooses between. Equality, hashing and ordering rely on the id and the
 * predefined search field, and equality and ordering also use the position. Name, type, icon,
 * units and search type play no part in any of them.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public class ProductSheetField implements Serializable, Comparable<ProductSheetField> {

    private final long id;
    private final FieldType type;
    private final String name;
    private final Optional<String> icon;
    private final Optional<String> units;
    private final Optional<SearchField> predefinedSearchField;
    private final long position;
    private final FieldSearchType searchType;
    private final String searchName, searchNameWithUnits;

    /**
     * Every Optional field of data must be set, possibly to absent, before this runs, because
     * searchName.or and units.isPresent are called on them directly.
     */
    public ProductSheetField(final ProductSheetFieldTempData data) {
        this.id = data.id;
        this.type = data.type;
        this.name = data.name;
        this.position = data.position;
        this.icon = data.icon;
        this.units = data.units;
        this.predefinedSearchField = data.predefinedSearchField;
        this.searchType = data.searchType;

        // An absent searchName falls back to the field name, so searchName is never absent here.
        this.searchName = data.searchName.or(name);
        StringBuilder searchNameWithUnitsBuilder = new StringBuilder(searchName);
        // Units are appended only when present and non-empty. For example, name "Width" with units
        // "cm" gives "Width (cm)", while units of "" leave just "Width".
        if (this.units.isPresent() && !this.units.get().isEmpty()) {
            searchNameWithUnitsBuilder.append(" (").append(this.units.get()).append(")");
        }
        searchNameWithUnits = searchNameWithUnitsBuilder.toString();
    }

    public final long id() {
        return this.id;
    }

    public final FieldType type() {
        return this.type;
    }

    public final String name() {
        return this.name;
    }

    public final Optional<String> icon() {
        return this.icon;
    }

    public final Optional<String> units() {
        return this.units;
    }

    public final Optional<SearchField> predefinedSearchField() {
        return this.predefinedSearchField;
    }

    public final FieldSearchType searchType() {
        return this.searchType;
    }

    /**
     * Returns one of the two labels precomputed in the constructor; nothing is built per call.
     */
    public final String searchName(final boolean withUnits) {
        return withUnits ? searchNameWithUnits : searchName;
    }

    /**
     * Mutable carrier for the constructor arguments. The constructor stores icon, units and
     * predefinedSearchField by reference.
     */
    public static class ProductSheetFieldTempData {

        public long id;
        public FieldType type;
        public String name;
        public long position;
        public Optional<String> icon;
        public Optional<String> units;
        public Optional<SearchField> predefinedSearchField;
        public FieldSearchType searchType;
        public Optional<String> searchName; // if absent, the name is used
    }

    @Override
    public boolean equals(final Object o) {
        if (o != null && o.getClass() == ProductSheetField.class) {
            final ProductSheetField that = (ProductSheetField) o;
            if (!CommonUtils.objectsEqual(this.id, that.id)) {
                return false;
            } else if (!CommonUtils.objectsEqual(this.position, that.position)) {
                return false;
            } else if (!CommonUtils.objectsEqual(
                    this.predefinedSearchField, that.predefinedSearchField
            )) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = CommonUtils.combineHash(hash, id);
        // Position is left out of the hash. Objects that are equal still share a hash, since
        // equals requires the same id and search field.
        hash = CommonUtils.combineHash(hash, predefinedSearchField);
        return hash;
    }

    @Override
    public int compareTo(ProductSheetField o) {
        // Id is compared first, then the predefined search field.
        int result = CommonUtils.compareNullable(this.id, o.id);
        if (result == 0) {
            result = CommonUtils.compareOptionals(
                    this.predefinedSearchField, o.predefinedSearchField
            );
        }
        // Position is consulted only when id or search field differ, and a differing position then
        // decides the order. For example, id 1 at position 5 against id 2 at position 3 gives a
        // positive result from positions 5 vs 3, not from the ids.
        if (result != 0) {
            int pResult = CommonUtils.compareNullable(this.position, o.position);
            if (pResult != 0) return pResult;
        }
        return result;
    }

}
