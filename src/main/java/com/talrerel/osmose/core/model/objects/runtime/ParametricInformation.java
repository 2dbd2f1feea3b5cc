/*
 * Holds the dimensions and door layout of a parametric furniture item, built through two static
 * factories that each fix the type. The private constructor fills one of two door-width fields by
 * type, sets the other to -1, and builds one target suffix per door panel. copyWith rebuilds the
 * same values under a new configuration instance id, which otherwise stays -1.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.furniture.ParametricType;

import java.io.Serializable;
import java.util.List;

public class ParametricInformation implements Serializable {

    public final ParametricType type;
    public final float depth, height, width;
    public final int doorPanelCount;
    public final int fixedIndividualDoorWidth;
    public final float computedIndividualDoorWidth;
    /**
     * Stays -1 until copyWith sets it; the field is public and not final, so it can also be
     * assigned directly.
     */
    public long configurationInstanceId = -1;
    private final List<String> suffixesForTarget = Lists.newArrayList();

    private ParametricInformation(final ParametricType type, final float depth, final float height, final float width,
                                  final int doorPanelCount, final int individualDoorWidth) {
        this.type = type;
        this.depth = depth;
        this.height = height;
        this.width = width;
        this.doorPanelCount = doorPanelCount;
        // Suffixes are the panel indexes as strings, so 3 panels give "0", "1", "2"; a count of
        // zero or less gives an empty list.
        for (int i = 0; i < doorPanelCount; i++) {
            suffixesForTarget.add(i + "");
        }
        // A null type throws NullPointerException at this switch.
        switch (this.type) {
            case OPTIMUM_CLASSIC:
                // Float division: width 240 with 3 panels gives 80.0, and a panel count of 0 gives
                // infinity (NaN if width is also 0) rather than an exception.
                computedIndividualDoorWidth = this.width / this.doorPanelCount;
                this.fixedIndividualDoorWidth = -1;
                break;
            case OPTIMUM_OPTISSIME:
                this.fixedIndividualDoorWidth = individualDoorWidth;
                computedIndividualDoorWidth = -1;
                break;
            default:
                throw new IllegalArgumentException("Unsupported type : " + type);
        }
    }

    public static ParametricInformation optimumClassic(final float depth, final float height, final float width,
                                                       final int doorPanelCount) {
        // The door width argument is not used for this type, so 0 is passed.
        return new ParametricInformation(ParametricType.OPTIMUM_CLASSIC, depth, height, width, doorPanelCount, 0);
    }

    public static ParametricInformation optimumOptissime(final float depth, final float height, final float width,
                                                         final int doorPanelCount,
                                                         final int individualDoorWidth) {
        return new ParametricInformation(ParametricType.OPTIMUM_OPTISSIME, depth, height, width, doorPanelCount,
                individualDoorWidth);
    }

    public final ParametricInformation copyWith(final long configurationInstanceId) {
        // The constructor recomputes the derived width and the suffixes, so passing -1 as the
        // fixed width of a classic item changes nothing.
        final ParametricInformation internal =
                new ParametricInformation(this.type, this.depth, this.height, this.width, this.doorPanelCount,
                        this.fixedIndividualDoorWidth);
        internal.configurationInstanceId = configurationInstanceId;
        return internal;
    }

    public final List<String> suffixesForTargets() {
        // Returns the internal list itself, so changes made by callers are seen by this object and
        // its later callers.
        return this.suffixesForTarget;
    }
}
