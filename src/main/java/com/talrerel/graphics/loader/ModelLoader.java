/*
 * Abstract loader base: subclasses implement parse to fill a ModelData from some content, using a
 * helper typed as a TextureSource. It also holds a static map shared by every loader, along with
 * helpers that turn text into alpha mode and material type enums.
 */
package com.talrerel.graphics.loader;

import com.talrerel.graphics.ModelException;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureSource;
import java.util.HashMap;
import java.util.Map;

public abstract class ModelLoader<P extends TextureSource, DataContent> {

    public abstract void parse(ModelData model, DataContent dataContent, P parser);

    public static Map cache = new HashMap<>();

    /** Alpha mode */
    public enum AlphaMode {
        ALPHA_MODE_DEFAULT, ALPHA_MODE_ADD, ALPHA_MODE_MULT
    }

    public static AlphaMode parseAlphaMode(String mode) {
        // Matching ignores case. Any other text, including an empty string, gives the default
        // mode, and a null mode throws NullPointerException.
        if (mode.equalsIgnoreCase("ADD"))
            return AlphaMode.ALPHA_MODE_ADD;
        else if (mode.equalsIgnoreCase("MULT"))
            return AlphaMode.ALPHA_MODE_MULT;
        else
            return AlphaMode.ALPHA_MODE_DEFAULT;
    }

    protected final Material2.MaterialType parseMaterialType(final String typeAsText) {
        String typeAsLowerCase = typeAsText.toLowerCase();
        switch (typeAsLowerCase) {
            case "default":
                return Material2.MaterialType.DEFAULT;
            case "lambert":
                return Material2.MaterialType.LAMBERT;
            case "phong":
                return Material2.MaterialType.PHONG;
            case "cooktorrance":
                return Material2.MaterialType.COOKTORRANCE;
            case "velvet":
                return Material2.MaterialType.VELVET;
            default:
                // Matching is on the lowercased text, so "Phong" gives PHONG; anything else throws
                // with this class's name as the prefix.
                throw new ModelException(this.getClass().getName(), "Unknow material type : " + typeAsLowerCase + ", use [default, lambert, phong, cooktorrance, velvet]");
        }
    }
}
