/*
 * Collects search criteria keyed by enum field, split into text values and numeric values, each
 * set or cleared per field through an Optional. A field counts as set only while its map has an
 * entry for it, so an absent value removes it. The search is active when either map holds an
 * entry, and reset empties both.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class SearchValueByType<ITEM extends Enum> {

    private final HashMap<ITEM, String> stringFields = Maps.newHashMap();
    private final HashMap<ITEM, BigDecimal> numberFields = Maps.newHashMap();



    public final void setStringFieldValue(final ITEM field,
                                          final Optional<String> unsafeValue) {
        // An empty string is treated like an absent value and removes the field.
        if ((unsafeValue.isPresent()) && (!unsafeValue.get().isEmpty())) {
            stringFields.put(field, unsafeValue.get());
        } else {
            stringFields.remove(field);
        }
    }

    public final void setNumberFieldValue(final ITEM field,
                                          final Optional<BigDecimal> unsafeValue) {
        if (unsafeValue.isPresent()) {
            numberFields.put(field, unsafeValue.get());
        } else {
            numberFields.remove(field);
        }
    }


    public final Optional<String> stringFieldValue(final ITEM field) {
        return Optional.fromNullable(stringFields.get(field));
    }

    public final Optional<BigDecimal> numberFieldValue(final ITEM field) {
        return Optional.fromNullable(numberFields.get(field));
    }

    /**
     * Returns the live map, so callers can change criteria without passing through the
     * empty-string check of the setter.
     */
    public final HashMap<ITEM, String> stringFields() {
        return stringFields;
    }

    public final HashMap<ITEM, BigDecimal> numberFields() {
        return numberFields;
    }


    /**
     * True only when some set field, text or number, is missing from allowedValues; with no field
     * set, or only allowed fields set, it returns false.
     */
    public final boolean isSearchActivated(final List<ITEM> allowedValues) {
        if (!isSearchActivated()) {
            return false;
        }
        for (final ITEM field : this.stringFields.keySet()) {
            if (!allowedValues.contains(field)) {
                return true;
            }
        }
        for (final ITEM field : this.numberFields.keySet()) {
            if (!allowedValues.contains(field)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isSearchActivated() {
        return !this.stringFields.isEmpty() || !this.numberFields.isEmpty();
    }


    public final void reset() {
        this.stringFields.clear();
        this.numberFields.clear();
    }

}
