/*
 * Parses JSON model text, choosing a geometry parser by the integer "version" field and, for some
 * versions, by whether a "header" entry exists. Every parser fills one fresh ModelData with the
 * given TextureAtlas. A static shared TextureAtlas is also exposed for callers.
 */
package com.talrerel.model.reader;

import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.EmbeddedTextureMaterialParser;
import com.talrerel.graphics.loader.HeaderedJsonNodeFactory;
import com.talrerel.graphics.loader.PlainJsonNodeFactory;
import com.talrerel.gltf.loader.IndexedGeometryParser;
import com.talrerel.gltf.loader.Model3dxParser;
import com.talrerel.gltf.loader.NamedGeometryParser;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.ModelBuilder;

import java.io.ByteArrayInputStream;

public final class VersionedJsonModelReader extends ModelReader {
    protected final BaseJsonReader parser;


    public VersionedJsonModelReader(final BaseJsonReader jsonReader, final ModelBuilder manager) {
        super(manager);
        this.parser = jsonReader;
    }

    @Override public final ModelData parse(final String id, final Object input, final TextureSource textureSource) {
        final String definition = (String) input;
        final TextureAtlas textures = (TextureAtlas) textureSource;
        // A null definition returns null, which makes ModelReader.load return null without
        // building anything. The casts above run first, so a non-TextureAtlas source still throws.
        if (definition == null) return null;

        final JsonValue json = parser.parse(new ByteArrayInputStream(definition.getBytes()));
        final ModelData model = new ModelData(id, (short) 0, (short) 0);
        // A missing "version" counts as 0.
        final int order = json.getInt("version", 0);

        // Versions 0 and 3 pick Model3dxParser when a "header" exists and NamedGeometryParser
        // otherwise. Version 1 uses IndexedGeometryParser with embedded-texture materials, and
        // version 2 always uses Model3dxParser. Any other value, e.g. 5, matches no case, and the
        // empty ModelData is returned.
        switch (order) {
            case 0:
            case 3:
                if (json.get("header") != null) {
                    new Model3dxParser(new HeaderedJsonNodeFactory(), textures, json).parse(model);
                } else {
                    new NamedGeometryParser(new PlainJsonNodeFactory(), textures, json).parse(model);
                }
                break;
            case 1:
                new IndexedGeometryParser(new EmbeddedTextureMaterialParser(), textures, json).parse(model);
                break;
            case 2:
                new Model3dxParser(new HeaderedJsonNodeFactory(), textures, json).parse(model);
                break;
        }

        return model;
    }

    /**
     * One atlas per class rather than per reader, and the field is not final. parse does not use
     * it; it uses only the atlas passed in.
     */
    protected static TextureAtlas sharedContext = new TextureAtlas();


    public static TextureAtlas getSharedContext() {
        return sharedContext;
    }
}
