/*
 * Holds a workspace size and a workspace offset as six BigDecimal components and exposes each as a
 * float vector. The nested holder is filled field by field, or from an existing instance through
 * mergeWith, and is then handed to the constructor, which copies its six references into final
 * fields. Editing a workspace therefore means merging it into a holder, changing fields there and
 * building a new instance.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.data.Vector32;

import java.io.Serializable;
import java.math.BigDecimal;

public class VolumeCheckerWorkspace implements Serializable {

    private final BigDecimal workspaceX;
    private final BigDecimal workspaceY;
    private final BigDecimal workspaceZ;
    private final BigDecimal workspaceOffsetX;
    private final BigDecimal workspaceOffsetY;
    private final BigDecimal workspaceOffsetZ;

    /**
     * The holder's fields are read directly with no checks, so a null left in the holder is stored
     * here and makes workspace() or offset() throw a NullPointerException when floatValue is
     * called.
     */
    public VolumeCheckerWorkspace(VolumeCheckerWorkspaceTempData temp) {
        this.workspaceX        = temp.workspaceX;
        this.workspaceY        = temp.workspaceY;
        this.workspaceZ        = temp.workspaceZ;
        this.workspaceOffsetX  = temp.workspaceOffsetX;
        this.workspaceOffsetY  = temp.workspaceOffsetY;
        this.workspaceOffsetZ  = temp.workspaceOffsetZ;
    }

    /**
     * BigDecimal.floatValue drops precision beyond float, and a value too large for float becomes
     * infinity.
     */
    public final Vector32 workspace() {
        return new Vector32(
            workspaceX.floatValue(),
            workspaceY.floatValue(),
            workspaceZ.floatValue()
            );
    }

    public final Vector32 offset() {
        return new Vector32(
            workspaceOffsetX.floatValue(),
            workspaceOffsetY.floatValue(),
            workspaceOffsetZ.floatValue()
            );
    }

    public static final class VolumeCheckerWorkspaceTempData {

        public BigDecimal workspaceX;
        public BigDecimal workspaceY;
        public BigDecimal workspaceZ;
        public BigDecimal workspaceOffsetX;
        public BigDecimal workspaceOffsetY;
        public BigDecimal workspaceOffsetZ;

        /**
         * Copies all six values back from a built workspace, so the holder can be edited and
         * passed to the constructor again.
         */
        public final void mergeWith(VolumeCheckerWorkspace perm) {
            this.workspaceX        = perm.workspaceX;
            this.workspaceY        = perm.workspaceY;
            this.workspaceZ        = perm.workspaceZ;
            this.workspaceOffsetX  = perm.workspaceOffsetX;
            this.workspaceOffsetY  = perm.workspaceOffsetY;
            this.workspaceOffsetZ  = perm.workspaceOffsetZ;
        }
    }
}
