/*
 * Tests that build small models from JSON descriptions and in-memory binary pages, then check the
 * meshes, nodes and materials that come out. The first two tests keep the JSON text in the atlas
 * name and the binaries in its pages, which pageIndex maps by the uri the JSON names. The helper
 * load passes that atlas to an AssetManager loader and waits for the result. The third test calls
 * three JSON parsers directly on one ModelData and checks the materials they add.
 */
package com.talrerel.gltf;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.assets.loader.AbstractSceneLoader.SceneLoaderParameters;
import com.talrerel.assets.loader.JsonMaterialLoader;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.HeadlessGdx;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.EmbeddedTextureMaterialParser;
import com.talrerel.graphics.loader.HeaderedJsonNodeFactory;
import com.talrerel.graphics.loader.PlainJsonNodeFactory;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.texture.target.TextureTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class Model3dxLoadingTest {
    @Test
    public void loadsBinaryGeometryAndEmbeddedTexture() throws Exception {
        HeadlessGdx.start();
        // Page "geo": one triangle in metres. Page "tex": 5 bytes of padding, then a 4x2 PNG.
        ByteBuffer geo = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        // Nine little-endian floats are the three positions (0,0,0), (2,0,0) and (0,3,0), filling
        // the 36 bytes that the buffer entry's byteLength declares.
        for (float f : new float[] {0, 0, 0, 2, 0, 0, 0, 3, 0}) geo.putFloat(f);
        File png = File.createTempFile("tex", ".png");
        PixmapIO.writePNG(new com.badlogic.gdx.files.FileHandle(png), new Pixmap(4, 2, Pixmap.Format.RGBA8888));
        // The PNG bytes are read back so that image.length can be written into the images entry as
        // its exact byteLength.
        byte[] image = Files.readAllBytes(png.toPath());
        ByteArrayOutputStream tex = new ByteArrayOutputStream();
        tex.write(new byte[5]);
        tex.write(image);

        TextureAtlas atlas = new TextureAtlas();
        // Page order must match pageIndex: geo is page 0 and tex is page 1, the same uris the
        // binaries list in the JSON names.
        atlas.pages = new ByteArrayInputStream[] {new ByteArrayInputStream(geo.array()), new ByteArrayInputStream(tex.toByteArray())};
        atlas.pageIndex = new HashMap<>();
        atlas.pageIndex.put("geo", 0);
        atlas.pageIndex.put("tex", 1);
        // The image entry's byteOffset of 5 skips the padding bytes written before the PNG on page
        // tex.
        atlas.name = "{version:2,root:0,header:{version:1,unit:m,upAxis:Y},binaries:[{uri:geo},{uri:tex}],"
            + "buffers:[{binary:0,byteOffset:0,byteLength:36}],vertexLayouts:[[[{attribute:POSITION}]]],"
            + "geometries:[{vertexLayout:0,vertexBuffers:[0],drawingGroups:[{mode:TRIANGLES,start:0,count:3}]}],"
            + "materials:[{name:glass,type:Phong,color:[1,1,1],diffuseMap:0}],textures:[{image:0}],"
            + "images:[{binary:1,byteOffset:5,byteLength:" + image.length + ",format:png}],"
            + "nodes:[{type:Node3D,name:room,children:[1]},{type:Mesh3D,name:pane,geometries:[0],material:0}]}";

        GdxBuiltModel built = load(atlas);

        Mesh mesh = built.model.meshes.first();
        // Nine floats hold all three positions: index 3 is the second vertex's x, 2 m, and index 7
        // the third vertex's y, 3 m.
        float[] vertices = new float[9];
        mesh.getVertices(vertices);
        // Metres are turned into millimetres.
        assertEquals(2000f, vertices[3], 1e-3f);
        assertEquals(3000f, vertices[7], 1e-3f);
        // The mesh part is expected to span the drawing group's count of 3 vertices.
        assertEquals(3, built.model.meshParts.first().size);
        assertEquals("room", built.model.nodes.first().id);
        Material glass = built.model.nodes.first().parts.first().material;
        // Material 0 is named glass in the JSON, and the test expects the id glass-0 for it.
        assertEquals("glass-0", glass.id);
        TextureAttribute diffuse = (TextureAttribute) glass.get(TextureAttribute.Diffuse);
        assertEquals(4, diffuse.textureDescription.texture.getWidth());
        assertEquals(2, diffuse.textureDescription.texture.getHeight());
    }

    @Test
    public void readsColourTangentAndBinormalIntoTheirOwnAttributes() throws Exception {
        HeadlessGdx.start();
        // One triangle in millimetres; each vertex: position, RGBA colour, tangent, binormal.
        ByteBuffer geo = ByteBuffer.allocate(3 * 13 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v = 0; v < 3; v++) {
            // Positions come from v & 1 and v >> 1, giving (0,0), (1,0) and (0,1); every vertex
            // gets colour (0.2, 0.4, 0.6, 1), tangent (1, 0, 0) and binormal (0, 0, 1).
            for (float f : new float[] {v & 1, v >> 1, 0, 0.2f, 0.4f, 0.6f, 1, 1, 0, 0, 0, 0, 1}) geo.putFloat(f);
        }
        TextureAtlas atlas = new TextureAtlas();
        atlas.pages = new ByteArrayInputStream[] {new ByteArrayInputStream(geo.array())};
        atlas.pageIndex = new HashMap<>();
        atlas.pageIndex.put("geo", 0);
        atlas.name = "{version:2,root:0,header:{version:1,unit:mm,upAxis:Y},binaries:[{uri:geo}],"
            + "buffers:[{binary:0,byteOffset:0,byteLength:156}],vertexLayouts:[[[{attribute:POSITION},"
            + "{attribute:COLOR},{attribute:TANGENT},{attribute:BINORMAL}]]],"
            + "geometries:[{vertexLayout:0,vertexBuffers:[0],drawingGroups:[{mode:TRIANGLES,start:0,count:3}]}],"
            + "materials:[{name:paint,type:Phong,color:[1,1,1]}],"
            + "nodes:[{type:Node3D,name:room,children:[1]},{type:Mesh3D,name:panel,geometries:[0],material:0}]}";

        Mesh mesh = load(atlas).model.meshes.first();
        float[] vertices = new float[13];
        // Only the first vertex's 13 floats are read.
        mesh.getVertices(0, 13, vertices);
        // Attribute offsets are in bytes, so dividing by 4 gives the float index within a vertex;
        // color + 1 is the green channel, 0.4, and binormal + 2 is its z, 1.
        int color = mesh.getVertexAttribute(VertexAttributes.Usage.ColorUnpacked).offset / 4;
        int tangent = mesh.getVertexAttribute(VertexAttributes.Usage.Tangent).offset / 4;
        int binormal = mesh.getVertexAttribute(VertexAttributes.Usage.BiNormal).offset / 4;
        assertEquals(0.4f, vertices[color + 1], 1e-6f);
        assertEquals(1f, vertices[tangent], 1e-6f);
        assertEquals(1f, vertices[binormal + 2], 1e-6f);
    }

    @Test
    public void whitensTheDiffuseColourOfAMapWithoutOne() {
        // Each JSON material form with a diffuse map and no colour field.
        TextureAtlas atlas = new TextureAtlas();
        // A single empty page is enough because every image and texture entry below declares a
        // size or byteLength of 0.
        atlas.pages = new ByteArrayInputStream[] {new ByteArrayInputStream(new byte[0])};
        atlas.pageIndex = new HashMap<>();
        atlas.pageIndex.put("tex", 0);
        atlas.keys = new InnerArray<>();
        atlas.keys.add("tex");
        ModelData model = new ModelData("pane", (short) 0, (short) 0);
        JsonReader reader = new JsonReader();
        new HeaderedJsonNodeFactory().parse(model, reader.parse("{materials:[{type:Phong,diffuseMap:0}],"
            + "textures:[{image:0}],images:[{binary:0,byteOffset:0,byteLength:0}]}"), atlas);
        // Each parser reads a different JSON form: indexed textures with offset and size here, and
        // textures keyed by name in the next call.
        new EmbeddedTextureMaterialParser().parse(model, reader.parse("{materials:[{diffuseMap:0}],textures:[{offset:0,size:0}]}"), atlas);
        new PlainJsonNodeFactory().parse(model, reader.parse("{materials:[{uuid:u,diffuseMap:t}],textures:{t:{offset:0,size:0}}}"), atlas);

        // Each of the three parse calls is expected to add one material, and each to have a
        // diffuse x of 1 although no colour was given.
        assertEquals(3, model.materials.size());
        for (Material2 material : model.materials) {
            assertEquals(1f, material.diffuse.x, 0f);
            assertEquals(1, material.textures.size());
        }
    }

    /**
     * The temp file only supplies a path ending in .3dx so that the AssetManager picks the loader
     * registered for that suffix; the test writes nothing into it.
     */
    private static GdxBuiltModel load(TextureAtlas atlas) throws Exception {
        File file = File.createTempFile("pane", ".3dx");
        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(BuiltModel.class, ".3dx", new JsonMaterialLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
        assets.setLoader(TextureTarget.class, new TextureAssetLoader(new AbsoluteFileHandleResolver()));
        assets.load(file.getPath(), BuiltModel.class, new SceneLoaderParameters<>(atlas));
        // finishLoading blocks until every queued asset is loaded, so the get that follows finds
        // the model.
        assets.finishLoading();
        return (GdxBuiltModel) assets.get(file.getPath(), BuiltModel.class);
    }
}
