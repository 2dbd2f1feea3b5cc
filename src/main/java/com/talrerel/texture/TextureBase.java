package com.talrerel.texture;

/**
 * Base texture source with a name and parameters defaulting to linear filtering and repeat wrapping.
 *
 */

public class TextureBase<T> implements TextureSource<T> {

    public TextureParameters parameters = new TextureParameters();
    public String name;
    public boolean loaded;

    /**
     * The name may be null, as StreamedTexture's no-argument constructor passes it; the field
     * defaults are overridden with linear filtering and repeat wrapping.
     */
    public TextureBase(String name) {
        this.name = name;
        this.parameters.minFilter = "LINEAR";
        this.parameters.magFilter = "LINEAR";
        this.parameters.wrapU = "REPEAT";
        this.parameters.wrapV = "REPEAT";
    }

    public boolean isExternal() {
        return false;
    }
}
