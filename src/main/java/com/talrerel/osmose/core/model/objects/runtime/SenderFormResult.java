/*
 * Holds form answers as text, keyed first by each field's category and then by the field, so every
 * read looks up the category map before the field. Saving null erases a field's value, and reading
 * returns absent when either level has no entry.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.cart.SenderFormCategory;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;

import java.io.Serializable;
import java.util.Map;

/**
 * Modal information from the user.
 */
public class SenderFormResult implements Serializable {

    /**
     * An inner map is created on the first save for its category and is never removed, even once
     * all its values are erased.
     */
    private final Map<SenderFormCategory, Map<SenderFormField, String>> results = Maps.newHashMap();

    /**
     * Saves field value.
     */
    public final void save(final SenderFormField field, final String value) {
        Map<SenderFormField, String> resultsInCategory = this.results.get(field.category);

        if (resultsInCategory == null) {
            resultsInCategory = Maps.newHashMap();
            this.results.put(field.category, resultsInCategory);
        }

        if (value == null) {
            resultsInCategory.remove(field);
        } else {
            resultsInCategory.put(field, value);
        }
    }

    /**
     * Returns the value of a field.
     */
    public final Optional<String> valueOf(final SenderFormField field) {
        final Map<SenderFormField, String> resultsInCategory = this.results.get(field.category);
        if (resultsInCategory != null) {
            return Optional.fromNullable(resultsInCategory.get(field));
        }
        return Optional.absent();
    }
}
