/*
 * Parses a text model whose input string is a file name, passing it to an ObjLoader with an
 * MtlMaterialParser and the given TextureConfig, which fill a fresh ModelData.
 */
package com.talrerel.model.reader;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.MtlMaterialParser;
import com.talrerel.gltf.loader.ObjLoader;
import com.talrerel.texture.TextureConfig;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.ModelBuilder;

public final class TextModelReader extends ModelReader {
    public TextModelReader(final ModelBuilder manager) {
        super(manager);
    }

    @Override public final ModelData parse(final String id, final Object input, final TextureSource textureSource) {
        // The input is a file name rather than file contents. The texture source must be a
        // TextureConfig or the cast throws.
        final String filename = (String) input;
        final TextureConfig texture = (TextureConfig) textureSource;
        final ObjLoader loader = new ObjLoader(new MtlMaterialParser(), texture, filename);
        // Version stays 0.0 unless the loader changes it.
        final ModelData model = new ModelData(id, (short) 0, (short) 0);
        loader.parse(model);
        return model;
    }
}
