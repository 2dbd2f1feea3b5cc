/*
 * Registers two float attribute types, diffuse and specular coefficients, and offers factories
 * that wrap a value in a plain FloatAttribute of that type.
 */
package com.talrerel.graphics;

import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;

/**
 * An attribute which can be applied to a material.
 **/
public final class CoeffAttribute extends FloatAttribute {
    public final static long DIFFUSE_COEFF = register("diffuseCoeff");
    public final static long SPECULAR_COEFF = register("specularCoeff");

    /**
     * Returns a FloatAttribute, not a CoeffAttribute.
     */
    public static FloatAttribute diffuse(float value) {
        return new FloatAttribute(DIFFUSE_COEFF, value);
    }
    public static FloatAttribute specular(float value) {
        return new FloatAttribute(SPECULAR_COEFF, value);
    }

    protected CoeffAttribute() {
        super(0);
    }
}
