/*
 * Loads a .g3dj material file through an AssetManager fitted with the scene loader for LoadedModel
 * and the texture loader for TextureTarget, both resolving absolute paths. The scene loader is
 * given an ExternalTexture rooted at the temp directory where the PNG was written. The test then
 * checks the material's ids and diffuse colour, and the texture map's size, uv channel, scaling
 * and resolution fields.
 */
package com.talrerel.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.scene.loader.BaseSceneLoader.SceneLoaderParameters;
import com.talrerel.scene.loader.SceneAssetLoader;
import com.talrerel.texture.ExternalTexture;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.texture.target.TextureTarget;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SceneMaterialsLoadingTest {
    @Test
    public void loadsShadeMaterialsWithTextureSizes() throws Exception {
        // HeadlessGdx.start runs before any Pixmap is made or written.
        HeadlessGdx.start();
        File dir = Files.createTempDirectory("shade").toFile();
        PixmapIO.writePNG(Gdx.files.absolute(new File(dir, "oak.png").getPath()), new Pixmap(8, 8, Pixmap.Format.RGBA8888));
        File file = new File(dir, "oak.g3dj");
        // One material with two ids, door and frame, a diffuse colour and one texture named
        // OAK.png. The file on disk is oak.png, and the width check below expects the texture to
        // be found anyway.
        Files.write(file.toPath(), ("{version:[2,0],materials:[{id:[door,frame],type:phong,diffuse:[0.2,0.4,0.6],"
            + "textures:[{id:t,filename:OAK.png,type:DIFFUSE,uvMap:1,uvScaling:[2,3],"
            + "image_resolution:[400,200],dpi:100}]}]}").getBytes("UTF-8"));

        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(LoadedModel.class, ".g3dj", new SceneAssetLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
        assets.setLoader(TextureTarget.class, new TextureAssetLoader(new AbsoluteFileHandleResolver()));
        assets.load(file.getPath(), LoadedModel.class, new SceneLoaderParameters(new ExternalTexture(dir.getPath())));
        assets.finishLoading();
        MaterialModel shade = (MaterialModel) assets.get(file.getPath(), LoadedModel.class);

        assertEquals(1, shade.materials.size);
        MaterialModel.MaterialCopy copy = shade.materials.first();
        assertTrue(copy.materialIds.contains("frame"));
        assertEquals(0.4f, ((ColorAttribute) copy.get(ColorAttribute.Diffuse)).color.g, 1e-6f);
        TextureMapAttribute map = (TextureMapAttribute) copy.get(TextureAttribute.Diffuse);
        // The width comes from the 8 by 8 PNG itself, not from image_resolution.
        assertEquals(8, map.textureDescription.texture.getWidth());
        assertEquals(1, map.uvIndex);
        // uvMap 1 becomes uvIndex, and the second uvScaling entry, 3, becomes scaleV.
        assertEquals(3f, map.scaleV, 0f);
        // Pixel size and resolution travel with the map so the shade can be scaled to real size.
        assertEquals(400f, map.shininess, 0f);
        assertEquals(200f, map.opacity, 0f);
        assertEquals(100, map.mapIndex);
    }
}
