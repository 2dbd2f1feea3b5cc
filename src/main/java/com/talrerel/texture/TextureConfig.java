package com.talrerel.texture;

import com.talrerel.model.builder.BuiltModel;

/**
 * Texture configuration for built model, with a source name, a source type and texture parameters.
 *
 */
public final class TextureConfig implements TextureSource<BuiltModel> {

    public String sourceName;
    public String sourceType;
    public TextureParameters parameters = new TextureParameters();

    /**
     * Same linear and repeat defaults as TextureBase, replacing the nearest and clamp defaults of
     * TextureParameters.
     */
    public TextureConfig() {
        this.parameters.minFilter = "LINEAR";
        this.parameters.magFilter = "LINEAR";
        this.parameters.wrapU = "REPEAT";
        this.parameters.wrapV = "REPEAT";
    }
}
