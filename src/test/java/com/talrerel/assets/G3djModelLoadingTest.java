/*
 * Loads a hand-written g3dj model through AssetManager with JsonSceneLoader and
 * TextureAssetLoader, then checks the mesh, the part, the bounds, the node translation, the
 * diffuse colour and the texture. The model and its PNG are first written to a fresh temporary
 * directory, and every file resolves by absolute path.
 */
package com.talrerel.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.assets.loader.JsonSceneLoader;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.texture.target.TextureTarget;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class G3djModelLoadingTest {
    /**
     * Each vertex has 8 floats (3 for position, 3 for normal, 2 for the texture coordinate), so
     * the 24 numbers make 3 vertices: (0,0,0), (2,0,0) and (0,3,0). The material names Wood.PNG
     * while the file written is wood.png, and the test expects the texture to be found anyway.
     */
    private static final String MODEL = "{version:[0,1],"
        + "meshes:[{attributes:[POSITION,NORMAL,TEXCOORD0],"
        + "vertices:[0,0,0, 0,0,1, 0,0,  2,0,0, 0,0,1, 1,0,  0,3,0, 0,0,1, 0,1],"
        + "parts:[{id:tri,type:TRIANGLES,indices:[0,1,2]}]}],"
        + "materials:[{id:wood,diffuse:[1,0.5,0.25],textures:[{id:t,filename:Wood.PNG,type:DIFFUSE}]}],"
        + "nodes:[{id:chair,translation:[1,2,3],parts:[{meshpartid:tri,materialid:wood}]}]}";

    @Test
    public void loadsG3djModelWithItsTexture() throws Exception {
        // Gdx has to be started before Gdx.files is used below.
        HeadlessGdx.start();
        File dir = Files.createTempDirectory("g3dj").toFile();
        File model = new File(dir, "chair.g3dj");
        Files.write(model.toPath(), MODEL.getBytes("UTF-8"));
        // A 4x2 pixmap, so the last assertion expects a width of 4.
        Pixmap pixmap = new Pixmap(4, 2, Pixmap.Format.RGBA8888);
        PixmapIO.writePNG(Gdx.files.absolute(new File(dir, "wood.png").getPath()), pixmap);

        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(BuiltModel.class, ".g3dj", new JsonSceneLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
        assets.setLoader(TextureTarget.class, new TextureAssetLoader(new AbsoluteFileHandleResolver()));
        assets.load(model.getPath(), BuiltModel.class);
        // finishLoading blocks until the queued model, and anything it queued in turn, has loaded.
        assets.finishLoading();
        GdxBuiltModel built = (GdxBuiltModel) assets.get(model.getPath(), BuiltModel.class);

        assertEquals(1, built.model.meshes.size);
        assertEquals(3, built.model.meshes.first().getNumVertices());
        MeshPart part = built.model.meshParts.first();
        assertEquals(GL20.GL_TRIANGLES, part.primitiveType);
        assertEquals(3, part.size);
        // The width is the x extent of the triangle, from 0 to 2.
        assertEquals(2f, built.getBoundingBox(built.model.meshes.first().hashCode()).getWidth(), 1e-5f);
        assertEquals(3f, built.model.nodes.first().translation.z, 0f);

        Material wood = built.model.nodes.first().parts.first().material;
        ColorAttribute diffuse = (ColorAttribute) wood.get(ColorAttribute.Diffuse);
        assertEquals(0.5f, diffuse.color.g, 0f);
        // The diffuse colour lists only three components, so the expected alpha of 1 has to come
        // from a default.
        assertEquals(1f, diffuse.color.a, 0f);
        TextureMapAttribute texture = (TextureMapAttribute) wood.get(TextureAttribute.Diffuse);
        assertNotNull(texture.sourceTexture);
        assertEquals(4, texture.textureDescription.texture.getWidth());
    }
}
