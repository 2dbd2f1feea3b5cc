/*
 * Runs the two model readers directly on text, with no files and no AssetManager. JsonModelReader
 * must refuse a g3dj text whose version is [1,0]. TextModelReader must put the OBJ material
 * FloorShadow into a single Material__Shadow material.
 */
package com.talrerel.model;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.model.builder.gdx.GdxModelBuilder;
import com.talrerel.model.reader.JsonModelReader;
import com.talrerel.model.reader.TextModelReader;
import com.talrerel.texture.TextureBase;
import com.talrerel.texture.TextureConfig;

import org.junit.Test;

public class ModelReadersTest {
    @Test(expected = GdxRuntimeException.class)
    public void rejectsUnsupportedG3djVersion() {
        // The test passes only if parse throws GdxRuntimeException.
        new JsonModelReader(new JsonReader(), new GdxModelBuilder())
            .parse("old", "{version:[1,0],meshes:[]}", new TextureBase<>(""));
    }

    @Test
    public void objMaterialsNamedShadowShareOneShadowMaterial() {
        TextureConfig config = new TextureConfig();
        // The MTL text reaches the reader through sourceType and defines FloorShadow with a black
        // diffuse.
        config.sourceType = "newmtl FloorShadow\nKd 0 0 0\n";
        ModelData data = new TextModelReader(new GdxModelBuilder()).parse("room",
            "mtllib room.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl FloorShadow\nf 1 2 3\n", config);
        assertEquals("Material__Shadow", data.materials.get(0).names.get(0));
        // The part's meshId carries the same shadow material name.
        assertEquals("Material__Shadow", data.nodes.get(0).parts.get(0).meshId);
        // Nine floats: three corners with only a position each, since the face gives neither
        // normals nor UVs.
        assertEquals(9, data.textures.get(0).vertices.length);
    }
}
