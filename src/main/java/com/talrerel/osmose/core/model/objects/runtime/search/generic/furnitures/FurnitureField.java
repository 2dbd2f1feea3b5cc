/*
 * A search field defined by a ProductSheetField, which supplies the value type, search mode and
 * predefined tag, with optional available bounds. Equality, hashing and ordering extend the base
 * definition with that product sheet field. Ordering compares it first and then the predefined
 * tag.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;
import com.talrerel.osmose.core.util.CommonUtils;

import java.math.BigDecimal;

public final class FurnitureField extends Field<SearchField> {

    //region FIELDS
    public final ProductSheetField productSheetField;
    //endregion

    //region FROM
    public static FurnitureField from(final ProductSheetField productSheetField, final BigDecimal minValue, final BigDecimal maxValue) {
        return new FurnitureField(productSheetField, Optional.of(minValue), Optional.of(maxValue));
    }

    public static FurnitureField from(final ProductSheetField productSheetField) {
        return new FurnitureField(productSheetField, Optional.absent(), Optional.absent());
    }
    //endregion

    //region CONSTRUCTOR
    private FurnitureField(final ProductSheetField field, final Optional<BigDecimal> minAvailableValue, final Optional<BigDecimal> maxAvailableValue) {
        super(field.type(), field.searchType(), field.predefinedSearchField(), minAvailableValue, maxAvailableValue);
        this.productSheetField = field;
    }
    //endregion

    //region HASH CODE
    @Override
    public final int hashCode() {
        // Adds productSheetField to the base hash, matching what equals compares.
        int result = super.hashCode();
        result = CommonUtils.combineHash(result, productSheetField);
        return result;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // super.equals has already matched the exact class and ruled out null, so this cast holds.
        final FurnitureField field = (FurnitureField) o;
        if (!productSheetField.equals(field.productSheetField)) {
            return false;
        }
        return true;
    }
    //endregion

    //region COMPARABLE
    @Override
    public final int compareTo(final Field<SearchField> o) {
        // The cast means comparing against a Field of another subclass throws ClassCastException.
        // Equal product sheet fields fall back to the predefined tag.
        int result = CommonUtils.compareNullable(productSheetField, ((FurnitureField) o).productSheetField);
        if (result == 0) {
            return comparePredefinedData(o);
        }
        return result;
    }
    //endregion
}
