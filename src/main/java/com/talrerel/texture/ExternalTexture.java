/*
 * Texture source that reports itself as external. Its constructor replaces the inherited
 * parameters with a new object set to the same linear filtering and repeat wrapping.
 */
package com.talrerel.texture;

import com.talrerel.model.loader.LoadedModel;

/**
 * Texture source marked as external.
 *
 */
public final class ExternalTexture extends TextureBase<LoadedModel> {

    public ExternalTexture(String name) {
        super(name);
        this.parameters = new TextureParameters();
        this.parameters.minFilter = "LINEAR";
        this.parameters.magFilter = "LINEAR";
        this.parameters.wrapU = "REPEAT";
        this.parameters.wrapV = "REPEAT";
    }

    @Override
    public final boolean isExternal() {
        return true;
    }
}
