package com.talrerel.model.loader.material;

import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;

/** Attribute type holding the shade version of a material. */
public final class ShadeVersionAttribute extends IntAttribute {
    /**
     * The type bit is registered once when the class is loaded.
     */
    final public static long TYPE = register("shadeVersion");

    protected ShadeVersionAttribute() {
        super(0);
    }

    /** Creates an int attribute of this type holding the given value. */
    public static IntAttribute create(int shadingModel) {
        // The result is a plain IntAttribute with this type, not a ShadeVersionAttribute.
        return new IntAttribute(TYPE, shadingModel);
    }
}
