/*
 * Holds the TextureData for one texture at a time, filling it from raw bytes, an internal file or
 * an absolute file, and prepares it on request; each load replaces the previous data.
 */
package com.talrerel.texture.loader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.talrerel.texture.target.TextureTarget;

public final class TextureDataLoader implements TextureTarget.TextureDataTarget {
    TextureData textureData;

    /**
     * Null leaves the pixel format to the image, "png" selects RGBA8888 to keep alpha, and any
     * other name, such as "jpg", selects RGB888.
     */
    private static Pixmap.Format parseFormat(String text) {
        if (text == null) {
            return null;
        }
        if (text.equals("png")) {
            return Pixmap.Format.RGBA8888;
        }
        return Pixmap.Format.RGB888;
    }

    @Override
    public final void loadFromBytes(byte[] data, String format) {
        Pixmap pixmap = new Pixmap(data, 0, data.length);
        // The pixmap is decoded from the whole array and wrapped with mipmaps on, handing disposal
        // of the pixmap to the texture data.
        textureData = new PixmapTextureData(pixmap, parseFormat(format), true, true);
    }

    @Override
    public final void loadInternal(String path, String format, boolean useMipMaps) {
        textureData = TextureData.Factory.loadFromFile(Gdx.files.internal(path), parseFormat(format), useMipMaps);
    }

    @Override
    public final void loadExternal(String path, String format, boolean useMipMaps) {
        textureData = TextureData.Factory.loadFromFile(Gdx.files.absolute(path), parseFormat(format), useMipMaps);
    }

    @Override
    public final boolean isReady() {
        // Stays false until a load has set data and that data reports itself prepared.
        return textureData != null && textureData.isPrepared();
    }

    @Override
    public final void prepare() {
        if (textureData != null) {
            textureData.prepare();
        }
    }
}
