package com.talrerel.graphics.data;

import java.io.ByteArrayInputStream;

/**
 * A {@link Attribute} that holds all relevant information needed to use a texture.
 **/
public class EmbeddedTexture extends Attribute {
    /**
     * The image bytes are the slice from byteOffset of length byteLength within this stream.
     */
    public ByteArrayInputStream stream;

    public int byteOffset;
    public int byteLength;

    /**
     * Defaults match the repeat, trilinear settings TextureAssetManager applies.
     */
    public String minFilter = "LINEAR_MIPMAP_LINEAR";
    public String magFilter = "LINEAR";

    public String uWrap = "REPEAT";
    public String vWrap = "REPEAT";

    public String format = "jpg";
}
