package com.talrerel.texture;

import com.talrerel.model.builder.BuiltModel;
import java.io.ByteArrayInputStream;

/**
 * Texture whose data is held in a stream.
 *
 */
public final class StreamedTexture extends TextureBase<BuiltModel> {

    public ByteArrayInputStream stream;

    /**
     * Leaves the name null; set it before anything relies on it.
     */
    public StreamedTexture(){
        super(null);
    }

    public StreamedTexture(String name) {
        super(name);
    }
}
