/*
 * Tests that a loader registered on an AssetManager for TextureTarget turns PNG data into libGDX
 * textures. Each test starts the headless backend through assets(), writes a blank RGBA8888 PNG of
 * known size, queues a load, blocks on finishLoading, then unwraps the GdxTextureTarget to inspect
 * its Texture. The cases cover filter and wrap options given as strings, an image read from a byte
 * range inside a larger stream, and pixel format when no parameters are passed.
 */
package com.talrerel.texture;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.texture.loader.GdxTextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.texture.target.TextureTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TextureAssetLoaderTest {
    private static AssetManager assets() {
        // png() uses Gdx.files, so each test calls assets() first to start the backend.
        HeadlessGdx.start();
        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        // Both the manager and the loader resolve names as absolute paths, so a temp file's full
        // path works directly as the asset name.
        assets.setLoader(TextureTarget.class, new TextureAssetLoader(new AbsoluteFileHandleResolver()));
        return assets;
    }

    private static File png(int width, int height) throws Exception {
        File file = File.createTempFile("texture", ".png");
        PixmapIO.writePNG(Gdx.files.absolute(file.getPath()), new Pixmap(width, height, Pixmap.Format.RGBA8888));
        return file;
    }

    @Test
    public void loadsTextureFileWithItsFilters() throws Exception {
        AssetManager assets = assets();
        File file = png(16, 8);
        TextureParameters options = new TextureParameters();
        // These strings must map to the enum constants that the test asserts at the end: Linear
        // and MirroredRepeat.
        options.minFilter = "LINEAR";
        options.wrapU = "MIRRORED_REPEAT";
        assets.load(file.getPath(), TextureTarget.class, new TextureAssetLoader.TextureParameters(options));
        assets.finishLoading();

        Texture texture = ((GdxTextureTarget) assets.get(file.getPath(), TextureTarget.class)).texture;
        assertEquals(16, texture.getWidth());
        assertEquals(8, texture.getHeight());
        assertEquals(Texture.TextureFilter.Linear, texture.getMinFilter());
        assertEquals(Texture.TextureWrap.MirroredRepeat, texture.getUWrap());
    }

    @Test
    public void loadsTextureFromSliceOfBinaryPage() throws Exception {
        AssetManager assets = assets();
        byte[] image = Files.readAllBytes(png(4, 2).toPath());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // The 7 leading and 3 trailing padding bytes mean the loader must read exactly
        // image.length bytes starting at offset 7, not the whole page.
        page.write(new byte[7]);
        page.write(image);
        page.write(new byte[3]);
        TextureParameters options = new TextureParameters();
        options.binary = true;
        options.data = new ByteArrayInputStream(page.toByteArray());
        options.offset = 7;
        options.length = image.length;
        options.format = "png";
        // This same name string is the key that get() uses below.
        assets.load("embedded__offset:7", TextureTarget.class, new TextureAssetLoader.TextureParameters(options));
        assets.finishLoading();

        Texture texture = ((GdxTextureTarget) assets.get("embedded__offset:7", TextureTarget.class)).texture;
        assertEquals(4, texture.getWidth());
        assertEquals(2, texture.getHeight());
    }

    @Test
    public void keepsTheAlphaOfATransparentPngLoadedWithoutParameters() throws Exception {
        AssetManager assets = assets();
        File file = png(4, 4);
        assets.load(file.getPath(), TextureTarget.class);
        assets.finishLoading();

        Texture texture = ((GdxTextureTarget) assets.get(file.getPath(), TextureTarget.class)).texture;
        // With no parameters passed, the texture must stay RGBA8888, so the alpha channel is kept.
        assertEquals(Pixmap.Format.RGBA8888, texture.getTextureData().getFormat());
    }
}
