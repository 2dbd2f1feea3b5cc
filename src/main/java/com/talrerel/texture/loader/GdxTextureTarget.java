/*
 * Wraps a libGDX Texture as a TextureTarget and turns GL-style filter and wrap names into libGDX
 * enums before applying them. The loader constructor uploads whatever TextureData the given
 * TextureDataLoader last produced.
 */
package com.talrerel.texture.loader;

import com.badlogic.gdx.graphics.Texture;
import com.talrerel.texture.target.TextureTarget;

public final class GdxTextureTarget implements TextureTarget {
    public Texture texture;

    /**
     * Creating a Texture needs the GL context, so this constructor belongs on the render thread,
     * as in TextureAssetLoader.loadSync.
     */
    public GdxTextureTarget(final TextureDataLoader loader) {
        texture = new Texture(loader.textureData);
    }

    public GdxTextureTarget(final Texture texture) {
        this.texture = texture;
    }

    /**
     * Matches exact upper-case names, so "linear" or any unknown name yields null, and a null name
     * throws NullPointerException from the string switch.
     */
    private static Texture.TextureFilter parseFilter(String text) {
        switch (text) {
            case "NEAREST":
                return Texture.TextureFilter.Nearest;
            case "NEAREST_MIPMAP_NEAREST":
                return Texture.TextureFilter.MipMapNearestNearest;
            case "NEAREST_MIPMAP_LINEAR":
                return Texture.TextureFilter.MipMapNearestLinear;
            case "LINEAR":
                return Texture.TextureFilter.Linear;
            case "LINEAR_MIPMAP_NEAREST":
                return Texture.TextureFilter.MipMapLinearNearest;
            case "LINEAR_MIPMAP_LINEAR":
                return Texture.TextureFilter.MipMapLinearLinear;
            default:
                return null;
        }
    }

    /**
     * Accepts only the three wrap names listed; anything else yields null.
     */
    private static Texture.TextureWrap parseWrap(String text) {
        switch (text) {
            case "REPEAT":
                return Texture.TextureWrap.Repeat;
            case "MIRRORED_REPEAT":
                return Texture.TextureWrap.MirroredRepeat;
            case "CLAMP_TO_EDGE":
                return Texture.TextureWrap.ClampToEdge;
            default:
                return null;
        }
    }

    @Override
    public final void setFilter(String min, String mag) {
        texture.setFilter(parseFilter(min), parseFilter(mag));
    }

    @Override
    public final void setWrap(String u, String v) {
        texture.setWrap(parseWrap(u), parseWrap(v));
    }
}
