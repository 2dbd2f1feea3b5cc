/*
 * libGDX material attribute carrying a Material2.MaterialType under the type mask registered as
 * shadeType. Sorting orders first by attribute type, then by the enum's declaration order.
 */
package com.talrerel.render.shade;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.talrerel.graphics.data.Material2;

public final
class ShadeTypeAttribute extends Attribute {
    public static final long SHADE_TYPE = Attribute.register("shadeType");
    
    public Material2.MaterialType shadeType;
    
    @Override
    public final
    int compareTo(Attribute attribute) {
        if (this.type != attribute.type) return (int) (this.type - attribute.type);
        
        // When the types match, the other attribute is cast to this class. shadeType must be set,
        // because the public constructor leaves it null and comparing then throws
        // NullPointerException.
        return this.shadeType.compareTo(((ShadeTypeAttribute) attribute).shadeType);
    }
    
    public
    ShadeTypeAttribute() {
        super(SHADE_TYPE);
    }
    
    private
    ShadeTypeAttribute(Material2.MaterialType shadeType) {
        super(SHADE_TYPE);
        this.shadeType = shadeType;
    }
    
    public static
    ShadeTypeAttribute create(Material2.MaterialType type) {
        return new ShadeTypeAttribute(type);
    }
    
    @Override
    public final
    Attribute copy() {
        // Enum values are singletons, so the copy shares the same shadeType constant.
        return new ShadeTypeAttribute(this.shadeType);
    }
    
}
