/*
 * Plain public fields with no checks; type holds one of the TextureType constants.
 */
package com.talrerel.graphics.data;

import com.talrerel.math.vector.vec2.Vector2;

/**
 * A texture of a material: where its image is found, which map it fills and how its UVs are placed.
 */
public class Attribute {
    /**
     * Map kinds; the first eleven follow libGDX's ModelTexture usages. A light map is an ambient
     * map on the second UV set, an alpha mask is the transparency map.
     */
    public static final class TextureType {
        /**
         * LIGHT_MAP equals AMBIENT (4) and ALPHA_MASK equals TRANSPARENCY (9), so a type value
         * alone cannot tell an alias from its base kind.
         */
        public static final int UNKNOWN = 0, NONE = 1, DIFFUSE = 2, EMISSIVE = 3, AMBIENT = 4, SPECULAR = 5,
                SHININESS = 6, NORMAL = 7, BUMP = 8, TRANSPARENCY = 9, REFLECTION = 10,
                LIGHT_MAP = AMBIENT, ALPHA_MASK = TRANSPARENCY;
    }

    public String id;
    public String name;
    /** The asset path the texture is loaded and looked up under. */
    public String path;
    public int type;
    public Vector2 offset;
    public Vector2 scale;
    /** The UV set the texture reads. */
    public int index;
    /** Image size in pixels and its resolution, giving the texture's real size. */
    public Vector2 imageResolution;
    public int dpi;
    public int flags;
    public int mode;
    public Vector2 modeValues;
}
