/*
 * Reads a binary model stream into ModelData by handing it to an I3dbLoader with an
 * I3dbMaterialParser. ModelReader.load then builds the result.
 */
package com.talrerel.model.reader;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.I3dbMaterialParser;
import com.talrerel.gltf.loader.I3dbLoader;
import com.talrerel.texture.StreamedTexture;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.ModelBuilder;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads a model from a binary input stream. */
public final class BinaryModelReader extends ModelReader {
    @Override public final ModelData parse(final String id, final Object input, final TextureSource textureSource) {
        // The casts require an InputStream and a StreamedTexture; other types throw
        // ClassCastException.
        final InputStream stream = (InputStream) input;
        final StreamedTexture texture = (StreamedTexture) textureSource;
        // The ModelData starts at version 0.0, and the loader fills this same object in place.
        final ModelData modelData = new ModelData(id, (short) 0, (short) 0);
        // The stream is wrapped but not closed here, so closing it stays with the caller.
        final I3dbLoader loader = new I3dbLoader(new I3dbMaterialParser(), texture, new DataInputStream(stream));
        loader.parse(modelData);
        return modelData;
    }

    public BinaryModelReader(final ModelBuilder manager) {
        super(manager);
    }
}
