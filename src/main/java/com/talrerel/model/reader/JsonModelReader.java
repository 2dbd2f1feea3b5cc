/*
 * Parses JSON model text into ModelData. It reads the major and minor version, accepts only 0.1
 * and 2.0, and records on the texture whether the version is 2.0. The remaining parsing is
 * delegated to JsonModelParser with a MaterialParserG3DJ.
 */
package com.talrerel.model.reader;

import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.MaterialParserG3DJ;
import com.talrerel.gltf.loader.JsonModelParser;
import com.talrerel.texture.TextureBase;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.ModelBuilder;

import java.io.ByteArrayInputStream;

public final class JsonModelReader extends ModelReader {
    protected final BaseJsonReader parser;


    public JsonModelReader(final BaseJsonReader jsonReader, final ModelBuilder manager) {
        super(manager);
        this.parser = jsonReader;
    }

    @Override public final ModelData parse(final String id, final Object input, final TextureSource textureSource) {
        final String definition = (String) input;
        final TextureBase texture = (TextureBase) textureSource;

        // getBytes() uses the platform default charset.
        final JsonValue json = parser.parse(new ByteArrayInputStream(definition.getBytes()));
        final JsonValue version = json.require("version");
        final short major;
        final short minor;

        // The first two entries of the required "version" array are the major and minor numbers; a
        // missing "version" fails in require.
        major = version.getShort(0);
        minor = version.getShort(1);

        final ModelData model = new ModelData(id, major, minor);
        model.setVersion(major, minor);

        // Only 0.1 clears `loaded` and only 2.0 sets it. Any other pair, e.g. 1.0 or 2.1, throws
        // GdxRuntimeException before any geometry or materials are parsed.
        if (major == 0 && minor == 1) texture.loaded = false;
        else if (major == 2 && minor == 0) texture.loaded = true;
        else throw new GdxRuntimeException("Model version not supported");

        // The parser fills `model` in place, and that same object is returned.
        final JsonModelParser g3dParser = new JsonModelParser(new MaterialParserG3DJ(), texture, json);
        g3dParser.parse(model);
        return model;
    }
}
