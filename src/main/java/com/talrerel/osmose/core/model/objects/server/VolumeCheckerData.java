/*
 * Holds the size and offset of a volume as six BigDecimal values, copied from a temp-data holder,
 * and returns them as float vectors.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.data.Vector32;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Correspond aux informations de taille et de décalage du volume.
 */
public class VolumeCheckerData implements Serializable {

    private final BigDecimal sizeX, sizeY, sizeZ;
    private final BigDecimal offsetX, offsetY, offsetZ;

    public VolumeCheckerData(final VolumeCheckerDataTempData data) {
        this.sizeX = data.sizeX;
        this.sizeY = data.sizeY;
        this.sizeZ = data.sizeZ;
        this.offsetX = data.offsetX;
        this.offsetY = data.offsetY;
        this.offsetZ = data.offsetZ;
    }

    /**
     * Builds a new Vector32 on every call and converts each BigDecimal to float, so precision
     * beyond float is lost. All three size fields must be non-null.
     */
    public final Vector32 dimensions() {
        return new Vector32(this.sizeX.floatValue(), this.sizeY.floatValue(), this.sizeZ.floatValue());
    }

    /**
     * Same conversion as dimensions() for the three offset fields.
     */
    public final Vector32 offset() {
        return new Vector32(this.offsetX.floatValue(), this.offsetY.floatValue(), this.offsetZ.floatValue());
    }

    /**
     * Mutable builder for the constructor. It can start empty or be seeded from an existing
     * instance.
     */
    public static final class VolumeCheckerDataTempData {

        public BigDecimal sizeX, sizeY, sizeZ;
        public BigDecimal offsetX, offsetY, offsetZ;

        /**
         * Overwrites all six fields with the given instance's values, so any value set earlier is
         * replaced, not combined.
         */
        public final void mergeWith(final VolumeCheckerData checkerData) {
            this.sizeX = checkerData.sizeX;
            this.sizeY = checkerData.sizeY;
            this.sizeZ = checkerData.sizeZ;
            this.offsetX = checkerData.offsetX;
            this.offsetY = checkerData.offsetY;
            this.offsetZ = checkerData.offsetZ;
        }
    }
}
