/*
 * Texture settings whose field defaults are nearest filtering and clamp-to-edge wrapping.
 * TextureBase, ExternalTexture and TextureConfig overwrite these defaults with linear filtering
 * and repeat wrapping.
 */
package com.talrerel.texture;

import com.talrerel.texture.target.TextureTarget;
import java.io.ByteArrayInputStream;

/**
 * Texture filtering and wrapping settings together with the texture data.
 *
 */
public final class TextureParameters implements TextureSource<TextureTarget> {

	public String minFilter = "NEAREST";
	public String magFilter = "NEAREST";
	public String wrapU = "CLAMP_TO_EDGE";	
	public String wrapV = "CLAMP_TO_EDGE";
	
	public int offset;
	public int length;
	public String format;
	public ByteArrayInputStream data;
	public boolean genMipMaps;
	public boolean binary;
	public boolean internal;
}
