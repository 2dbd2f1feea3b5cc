package com.talrerel.model.loader;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.target.TextureTargetFactory;

/**
 * Turns parsed ModelData into a LoadedModel of type C.
 */
public interface ModelAssembler<C extends LoadedModel> {
    /** Builds the loaded model from the parsed model data. */
    C assemble(ModelData data, TextureTargetFactory factory);
    
}
