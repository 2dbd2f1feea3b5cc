/*
 * Loads small OBJ texts through an AssetManager that has TextSceneLoader registered for the .obj
 * suffix, then checks the meshes, node parts and materials of the GdxBuiltModel it returns.
 * HeadlessGdx.start() must run before any loading so that the libGDX globals exist when meshes are
 * created. The first test hands the material library text to the reader through
 * TextureConfig.sourceType, and no shelf.mtl file is written. The other tests go through load(),
 * which writes the OBJ to a temp file and loads it with a default TextureConfig.
 */
package com.talrerel.gltf;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.talrerel.assets.loader.AbstractSceneLoader.SceneLoaderParameters;
import com.talrerel.assets.loader.TextSceneLoader;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.texture.TextureConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ObjModelLoadingTest {
    @Test
    public void loadsObjFileWithItsMtlMaterial() throws Exception {
        HeadlessGdx.start();
        // The .obj suffix is what makes the AssetManager pick the TextSceneLoader registered
        // below.
        File file = File.createTempFile("shelf", ".obj");
        // One object "board" made of a quad: four positions, one shared normal, and the material
        // oak.1 for its only face.
        Files.write(file.toPath(), ("mtllib shelf.mtl\no board\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
            + "vn 0 0 1\nusemtl oak.1\nf 1//1 2//1 3//1 4//1\n").getBytes("UTF-8"));
        TextureConfig config = new TextureConfig();
        // Red diffuse (Kd 1 0 0) and dissolve 0.5 for oak.1, as the reader would find them in the
        // library that mtllib names.
        config.sourceType = "newmtl oak.1\nKd 1 0 0\nd 0.5\n";

        // The temp file path is absolute, so both the manager and the loader resolve it with
        // AbsoluteFileHandleResolver.
        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(BuiltModel.class, ".obj", new TextSceneLoader(new AbsoluteFileHandleResolver()));
        assets.load(file.getPath(), BuiltModel.class, new SceneLoaderParameters<>(config));
        // Blocks until the asset is loaded, so the get below finds it.
        assets.finishLoading();
        GdxBuiltModel built = (GdxBuiltModel) assets.get(file.getPath(), BuiltModel.class);

        // The quad is cut into two triangles, each corner with its own position and normal.
        assertEquals(6, built.model.meshes.first().getNumVertices());
        // The size is in bytes, so dividing by 4 gives floats per vertex: 3 position plus 3 normal
        // is 6.
        assertEquals(6, built.model.meshes.first().getVertexSize() / 4);
        NodePart part = built.model.nodes.first().parts.first();
        // The mesh part takes its id from the OBJ object name.
        assertEquals("board", part.meshPart.id);
        Material oak = part.material;
        // The MTL name oak.1 comes out with the Material__ prefix and its dot turned into an
        // underscore.
        assertEquals("Material__oak_1", oak.id);
        // Kd 1 0 0 gives red 1 and green 0 in the diffuse attribute.
        assertEquals(1f, ((ColorAttribute) oak.get(ColorAttribute.Diffuse)).color.r, 0f);
        assertEquals(0f, ((ColorAttribute) oak.get(ColorAttribute.Diffuse)).color.g, 0f);
    }

    /**
     * Builds a model from OBJ text with no material library; each call writes a new temp file and
     * uses a new AssetManager.
     */
    private static GdxBuiltModel load(String obj) throws Exception {
        HeadlessGdx.start();
        File file = File.createTempFile("model", ".obj");
        Files.write(file.toPath(), obj.getBytes("UTF-8"));
        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(BuiltModel.class, ".obj", new TextSceneLoader(new AbsoluteFileHandleResolver()));
        assets.load(file.getPath(), BuiltModel.class, new SceneLoaderParameters<>(new TextureConfig()));
        assets.finishLoading();
        return (GdxBuiltModel) assets.get(file.getPath(), BuiltModel.class);
    }

    @Test
    public void keepsTextureCoordinatesOfFacesWithoutNormals() throws Exception {
        // One triangle whose corners have positions and UVs but no normals.
        GdxBuiltModel built = load("v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n");

        // Position and one UV set per corner: 5 floats.
        assertEquals(5, built.model.meshes.first().getVertexSize() / 4);
        // Three corners of 5 floats each fill exactly 15.
        float[] vertices = new float[15];
        built.model.meshes.first().getVertices(vertices);
        // Second corner: position (1,0,0), uv (1, 1 - 0).
        assertEquals(1f, vertices[8], 0f);
        assertEquals(1f, vertices[9], 0f);
    }

    @Test
    public void readsTheLastLineWithoutNewline() throws Exception {
        // The face line ends the text with no newline after it.
        GdxBuiltModel built = load("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3");

        assertEquals(3, built.model.meshes.first().getNumVertices());
    }

    /**
     * Each face repeats the same three positions, and every corner becomes its own vertex.
     */
    @Test
    public void splitsAGroupTooLargeForShortIndices() throws Exception {
        StringBuilder obj = new StringBuilder("o cabinet\ng door\nv 0 0 0\nv 1 0 0\nv 0 1 0\n");
        // 11000 faces of 3 corners each give 33000 vertices, more than one mesh with short indices
        // holds.
        for (int i = 0; i < 11000; i++) {
            obj.append("f 1 2 3\n");
        }
        GdxBuiltModel built = load(obj.toString());

        // 33000 corners: one part of 32766 and one of the 234 left.
        assertEquals(2, built.model.meshes.size);
        // 32766 + 234 = 33000 across both meshes, so the split neither drops nor repeats a corner.
        int total = 0;
        for (com.badlogic.gdx.graphics.Mesh mesh : built.model.meshes) {
            total += mesh.getNumVertices();
        }
        assertEquals(33000, total);
    }
}
