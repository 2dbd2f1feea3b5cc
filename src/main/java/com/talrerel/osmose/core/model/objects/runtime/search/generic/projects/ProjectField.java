/*
 * A project search field identified by its position. It is built from a value type, search mode,
 * position and optional predefined tag, and never has available bounds. isValid tests a number
 * against the field's saved numeric min and max. Equality and hashing add the position to the base
 * definition, and ordering sorts by position first, then by predefined tag.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.generic.projects;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.util.CommonUtils;

import java.math.BigDecimal;

public final class ProjectField extends Field<SearchField> {

    //region FIELDS
    private final long position;
    //endregion

    //region FROM
    public static ProjectField from(final FieldType type, final FieldSearchType searchType, final long position, final Optional<SearchField> predefined) {
        // The factory always leaves both available bounds absent.
        return new ProjectField(type, searchType, position, predefined, Optional.absent(), Optional.absent());
    }
    //endregion

    //region CONSTRUCTOR
    private ProjectField(
        final FieldType type,
        final FieldSearchType searchType,
        final long position,
        final Optional<SearchField> predefined,
        final Optional<BigDecimal> minAvailableValue,
        final Optional<BigDecimal> maxAvailableValue
    ) {
        super(type, searchType, predefined, minAvailableValue, maxAvailableValue);
        this.position = position;
    }
    //endregion

    //region BEHAVIOUR
    public final boolean isValid(final BigDecimal value) {
        // A missing bound does not restrict. Bounds are inclusive because only strictly greater or
        // smaller values fail. With min 10 and max 20, both 10 and 20 pass, 9.5 fails and 21
        // fails. BigDecimal.compareTo ignores scale, so 10.00 passes too. Text values are not
        // checked.
        if (numericMinValue.isPresent() && numericMinValue.get().compareTo(value) > 0) {
            return false;
        }
        if (numericMaxValue.isPresent() && numericMaxValue.get().compareTo(value) < 0) {
            return false;
        }
        return true;
    }
    //endregion

    //region HASH CODE
    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // The long position is boxed to be combined, matching what equals compares.
        result = CommonUtils.combineHash(result, position);
        return result;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        final ProjectField field = (ProjectField) o;
        if (!CommonUtils.objectsEqual(position, field.position)) {
            return false;
        }
        return true;
    }
    //endregion

    //region COMPARABLE
    @Override
    public final int compareTo(final Field<SearchField> o) {
        // Ties on position are broken by the predefined tag. The cast throws ClassCastException
        // for a Field of another subclass.
        int result = CommonUtils.compareNullable(position, ((ProjectField) o).position);
        if (result == 0) {
            return comparePredefinedData(o);
        }
        return result;
    }
    //endregion
}
