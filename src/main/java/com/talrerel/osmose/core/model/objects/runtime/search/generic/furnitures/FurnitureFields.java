/*
 * Splits a list of furniture fields into two groups and keeps the list order in each. Fields
 * tagged SIMPLE_SEARCH go to the simple group. Any other field, including one with no tag, goes to
 * the advanced group. It records once whether any advanced field exists, and the getters return
 * the internal lists.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;

import java.io.Serializable;
import java.util.List;

public final class FurnitureFields implements Serializable {

    //region FIELDS
    private final List<FurnitureField> advancedSearchFields = Lists.newArrayList();
    private final List<FurnitureField> simpleSearchFields = Lists.newArrayList();
    //endregion

    //region CONSTRUCTOR
    public FurnitureFields(final List<FurnitureField> list) {
        for (final FurnitureField field : list) {
            // A field with no predefined tag fails the first test and is treated as advanced.
            if (field.predefined.isPresent() && field.predefined.get().equals(SearchField.SIMPLE_SEARCH)) {
                simpleSearchFields.add(field);
            } else {
                advancedSearchFields.add(field);
            }
        }
        // This is computed once here. Later changes made through advancedFields() do not update
        // it.
        hasAdvancedSearch = !advancedSearchFields.isEmpty();
    }
    //endregion

    //region MEMBERS
    private final boolean hasAdvancedSearch;

    public final boolean hasAdvancedSearch() {
        return hasAdvancedSearch;
    }

    public final List<FurnitureField> advancedFields() {
        return advancedSearchFields;
    }

    public final List<FurnitureField> simpleFields() {
        return simpleSearchFields;
    }
    //endregion
}
