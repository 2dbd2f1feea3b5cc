/*
 * Holds a shade instance's two flags, opacity and rotation, with equality, hashing and ordering
 * all based on both. loadUserModifications takes a user's choices and keeps each flag only where
 * the shade's style permits it.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

/**
 * State of a shade instance: opacity and rotation.
 *
 */
public class InstanceState implements Serializable, Comparable<InstanceState> {

    /**
     * The shade is opaque.
     */
    private boolean isOpaque;

    /**
     * The shade is rotated.
     */
    private boolean isRotated;

    public boolean isOpaque() {
        return this.isOpaque;
    }

    public void setOpaque(final boolean opaque) {
        isOpaque = opaque;
    }

    public boolean isRotated() {
        return this.isRotated;
    }

    public void setRotated(final boolean rotated) {
        isRotated = rotated;
    }

    /**
     * A requested flag survives only when the matching style is ACTIVABLE; any other style forces
     * false, e.g. requesting rotation with a non-activable rotation style leaves isRotated false.
     */
    public void loadUserModifications(final InstanceState modifications, final ShadeOpacityStyle opacityStyle, final ShadeRotationStyle rotationStyle) {
        isOpaque = modifications.isOpaque() && opacityStyle.equals(ShadeOpacityStyle.ACTIVABLE);
        isRotated = modifications.isRotated() && rotationStyle.equals(ShadeRotationStyle.ACTIVABLE);
    }

    @Override
    public boolean equals(final Object rhs) {
        // The exact class check means an instance of a subclass is never equal to an
        // InstanceState.
        if (rhs != null && rhs.getClass() == InstanceState.class) {
            final InstanceState other = (InstanceState) rhs;
            return CommonUtils.objectsEqual(isOpaque, other.isOpaque) && CommonUtils.objectsEqual(isRotated, other.isRotated);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Combines the same two flags that equals compares, so equal states hash alike.
        result = CommonUtils.combineHash(result, isOpaque);
        result = CommonUtils.combineHash(result, isRotated);
        return result;
    }

    @Override
    public int compareTo(final InstanceState rhs) {
        // Opacity is compared first and rotation only breaks ties; both booleans are autoboxed for
        // compareNullable.
        int result = CommonUtils.compareNullable(isOpaque, rhs.isOpaque);
        if (result != 0) return result;
        result = CommonUtils.compareNullable(isRotated, rhs.isRotated);
        return result;
    }
}
