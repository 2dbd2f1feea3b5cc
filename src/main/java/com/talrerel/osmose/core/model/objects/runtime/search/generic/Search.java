/*
 * Gathers the fields of one search and tracks which of them are active, split into
 * predefined-tagged and untagged sets. Values come in as strings through saveValue. It parses them
 * into the field and then moves the field into or out of the activated sets, so these sets follow
 * the field's current values. isActivated reports whether any field is active. reset clears every
 * value and every set. stateHashCode gives a digest of all field values that does not depend on
 * the order of the set.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Search<FIELD extends Field> implements Serializable {

    //region FIELDS
    private final Set<FIELD> activatedGenericFields = Sets.newHashSet();
    private final Set<FIELD> activatedPredefinedFields = Sets.newHashSet();
    private final HashSet<FIELD> allFields = Sets.newHashSet();
    //endregion

    //region GETTERS
    public final HashSet<FIELD> allFields() {
        return allFields;
    }

    public final Set<FIELD> activatedGenericFields() {
        return activatedGenericFields;
    }

    public final Set<FIELD> activatedPredefinedFields() {
        return activatedPredefinedFields;
    }
    //endregion

    //region ADD
    public final void addAll(final Collection<? extends FIELD> fields) {
        for (FIELD field : fields) {
            add(field);
        }
    }

    /**
     * Every field goes into allFields. A field reaches an activated set only if it is active at
     * the time of the call.
     */
    public final void add(final FIELD searchField) {
        allFields.add(searchField);
        if (searchField.isSearchActivated()) {
            if (searchField.predefined.isPresent()) {
                activatedPredefinedFields.add(searchField);
            } else {
                activatedGenericFields.add(searchField);
            }
        }
    }
    //endregion

    //region SAVE VALUE
    public final void saveValue(final FIELD field, final String... values) {
        // CONTAINS takes exactly one string and MINMAX exactly two, min then max. An empty string
        // clears that value. A type other than TEXT or NUMERIC sets nothing.
        switch (field.searchType) {
            case CONTAINS:
                if (values.length != 1) {
                    throw new IllegalArgumentException("Expected 1 value, found " + values.length + " for " + field.searchType);
                }
                switch (field.type) {
                    case TEXT:
                        field.textMainValue = optString(values[0]);
                        break;
                    case NUMERIC:
                        field.numericMainValue = optNumber(values[0]);
                        break;
                }
                break;
            case MINMAX:
                // For example, a NUMERIC field given "10" and "" gets min 10 and no max, and
                // becomes active.
                if (values.length != 2) {
                    throw new IllegalArgumentException("Expected 2 value, found " + values.length + " for " + field.searchType);
                }
                switch (field.type) {
                    case TEXT:
                        field.textMinValue = optString(values[0]);
                        field.textMaxValue = optString(values[1]);
                        break;
                    case NUMERIC:
                        field.numericMinValue = optNumber(values[0]);
                        field.numericMaxValue = optNumber(values[1]);
                        break;
                }
                break;
            case DISABLED:
                throw new IllegalArgumentException("Cannot save value of disabled field !");
            default:
                throw new IllegalArgumentException("Unsupported search type : " + field.searchType);
        }

        // An active field is filed again through add. An inactive one leaves both activated sets
        // but stays in allFields.
        if (field.isSearchActivated()) {
            add(field);
        } else {
            activatedGenericFields.remove(field);
            activatedPredefinedFields.remove(field);
        }
    }

    private Optional<String> optString(final String value) {
        // A null value fails here on isEmpty. A blank such as " " is not empty, so it is kept as
        // text.
        if (value.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(value);
        }
    }

    private Optional<BigDecimal> optNumber(final String value) {
        if (value.isEmpty()) {
            return Optional.absent();
        } else {
            // Text that is not a number, such as "abc" or " ", makes the BigDecimal constructor
            // throw NumberFormatException.
            return Optional.of(new BigDecimal(value));
        }
    }
    //endregion

    //region BEHAVIOUR
    public final boolean isActivated() {
        return !activatedGenericFields.isEmpty() || !activatedPredefinedFields.isEmpty();
    }

    /**
     * Each field's values are cleared before allFields is emptied, because after that the fields
     * can no longer be reached from here. Field objects still held elsewhere keep the cleared
     * values.
     */
    public final void reset() {
        activatedGenericFields.clear();
        activatedPredefinedFields.clear();
        for (FIELD field : allFields) {
            field.reset();
        }
        allFields.clear();
    }
    //endregion

    //region HASH CODE
    public final int stateHashCode() {
        // Sorted so the result does not depend on the set's iteration order
        final List<FIELD> list = Lists.newArrayList(allFields);
        Collections.sort(list);
        int result = 0;
        // combineHash folds the values in order, which is why the list is sorted first. Sorting
        // uses the subclass's compareTo.
        for (FIELD field : list) {
            result = CommonUtils.combineHash(result, field.stateHashCode());
        }
        return result;
    }
    //endregion
}
