/*
 * Holds one search criterion: a fixed definition (value type, search mode, an optional predefined
 * enum tag and optional available bounds) plus mutable text or numeric values, either a single
 * main value or a min/max pair. isSearchActivated reads the values that match the definition and
 * reports whether the criterion is in use, and reset clears them. equals and hashCode cover only
 * the definition, while stateHashCode covers only the values. A field can therefore stay in a hash
 * set while its values change, and the set's contents can still be fingerprinted. Subclasses
 * supply compareTo and can break ties with comparePredefinedData.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class Field<PREDEFINED extends Enum> implements Serializable, Comparable<Field<PREDEFINED>> {

    //region FIELDS
    public final FieldType type;
    public final FieldSearchType searchType;
    /**
     * A present tag marks a predefined field. Search files activated fields into separate sets by
     * this.
     */
    public final Optional<PREDEFINED> predefined;
    public final Optional<BigDecimal> minAvailableValue;
    public final Optional<BigDecimal> maxAvailableValue;
    //endregion

    //region VALUES
    public Optional<String> textMainValue = Optional.absent();
    /**
     * These values are public and reassigned by Search.saveValue. Which of them matter depends on
     * searchType and type.
     */
    public Optional<String> textMinValue = Optional.absent();
    public Optional<String> textMaxValue = Optional.absent();
    public Optional<BigDecimal> numericMainValue = Optional.absent();
    public Optional<BigDecimal> numericMinValue = Optional.absent();
    public Optional<BigDecimal> numericMaxValue = Optional.absent();
    //endregion

    //region CONSTRUCTOR
    protected Field(
        final FieldType type,
        final FieldSearchType searchType,
        final Optional<PREDEFINED> predefined,
        final Optional<BigDecimal> minAvailableValue,
        final Optional<BigDecimal> maxAvailableValue
    ) {
        this.type = type;
        this.searchType = searchType;
        this.predefined = predefined;
        this.minAvailableValue = minAvailableValue;
        this.maxAvailableValue = maxAvailableValue;
    }
    //endregion

    //region BEHAVIOUR
    public final boolean isSearchActivated() {
        // CONTAINS looks only at the main value of the field's type. MINMAX counts as active when
        // either bound is set, so a numeric field with min 10 and no max is active. DISABLED is
        // never active, whatever values it holds.
        switch (searchType) {
            case CONTAINS:
                switch (type) {
                    case NUMERIC:
                        return numericMainValue.isPresent();
                    case TEXT:
                        return textMainValue.isPresent();
                    default:
                        throw new IllegalArgumentException("Unsupported type : " + type);
                }
            case MINMAX:
                switch (type) {
                    case NUMERIC:
                        return numericMinValue.isPresent() || numericMaxValue.isPresent();
                    case TEXT:
                        return textMinValue.isPresent() || textMaxValue.isPresent();
                    default:
                        throw new IllegalArgumentException("Unsupported type : " + type);
                }
            case DISABLED:
                return false;
            default:
                throw new IllegalArgumentException("Unsupported search type : " + searchType);
        }
    }

    /**
     * Only the values are cleared. The definition is final and stays as it was.
     */
    public final void reset() {
        numericMainValue = Optional.absent();
        numericMinValue = Optional.absent();
        numericMaxValue = Optional.absent();
        textMainValue = Optional.absent();
        textMinValue = Optional.absent();
        textMaxValue = Optional.absent();
    }
    //endregion

    //region HASH CODE
    public final int stateHashCode() {
        // The values are combined in a fixed order. Fields with different definitions but the same
        // values give the same result here.
        int result = 0;
        result = CommonUtils.combineHash(result, numericMainValue);
        result = CommonUtils.combineHash(result, numericMaxValue);
        result = CommonUtils.combineHash(result, numericMinValue);
        result = CommonUtils.combineHash(result, textMainValue);
        result = CommonUtils.combineHash(result, textMaxValue);
        result = CommonUtils.combineHash(result, textMinValue);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Requiring the exact class, not instanceof, means fields of two different subclasses are
        // never equal.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        final Field field = (Field) o;
        if (!CommonUtils.objectsEqual(type, field.type)) {
            return false;
        }
        if (!CommonUtils.objectsEqual(searchType, field.searchType)) {
            return false;
        }
        // Values are left out of equality. A field whose values change keeps its equality and
        // hash, and Search relies on this to find a field again in its hash sets after saveValue
        // has changed it.
        if (!CommonUtils.objectsEqual(predefined, field.predefined)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three members as equals, so equal fields hash alike.
        int result = 0;
        result = CommonUtils.combineHash(result, type);
        result = CommonUtils.combineHash(result, searchType);
        result = CommonUtils.combineHash(result, predefined);
        return result;
    }
    //endregion

    //region COMPARABLE
    // Orders by presence of a predefined value first, then by its ordinal.
    protected final int comparePredefinedData(final Field<PREDEFINED> o) {
        // A second step runs only when both fields carry a tag. A result of 0 means the presences
        // match, and this one is present.
        int result = CommonUtils.compareNullable(predefined.isPresent(), o.predefined.isPresent());
        if (result == 0 && predefined.isPresent()) {
            result = CommonUtils.compareNullable(predefined.get().ordinal(), o.predefined.get().ordinal());
        }
        return result;
    }
    //endregion
}
