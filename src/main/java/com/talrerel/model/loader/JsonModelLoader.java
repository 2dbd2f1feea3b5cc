/*
 * Parses a JSON model definition into ModelData and hands it to the assembler to get a
 * LoadedModel. Parsing reads the version pair from the JSON, sets a loaded flag and a name on the
 * `info` ExternalTexture, and then lets MaterialParserG3DJ fill in the materials. `info` is one
 * object reused by every call, so each parse overwrites its flag and name.
 */
package com.talrerel.model.loader;

import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.MaterialParserG3DJ;
import com.talrerel.texture.ExternalTexture;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.texture.target.TextureTargetFactory;

import java.io.ByteArrayInputStream;

public final class JsonModelLoader<C extends ModelAssembler> {
    protected C assembler;
    protected final BaseJsonReader jsonReader;
    protected final ExternalTexture info = new ExternalTexture("");


    public JsonModelLoader(final BaseJsonReader jsonReader, final C assembler) {
        this.assembler = assembler;
        this.jsonReader = jsonReader;
    }

    public final ExternalTexture getInfo() {
        return info;
    }

    /**
     * The second argument goes to parseModel's `name` slot, which holds the JSON text, and the
     * empty string lands in `content`, so after load `info.name` is always empty.
     */
    public final LoadedModel load(final String filename, final String content, final TextureTargetFactory texture) {
        final ModelData modelData = parseModel(filename, content, "");
        return assembler.assemble(modelData, texture);
    }

    public final ModelData parseModel(final String file, final String name, final String content) {
        // Despite its name, `name` holds the JSON text. getBytes() encodes it with the platform
        // default charset.
        final JsonValue json = jsonReader.parse(new ByteArrayInputStream(name.getBytes()));
        // require fails when the JSON has no "version" entry. Its first two entries become the
        // major and minor numbers of the ModelData.
        final JsonValue version = json.require("version");
        final ModelData model = new ModelData(file, version.getShort(0), version.getShort(1));
        info.name = content;

        // Only a version equal to VERSION_1's value (1) clears `loaded`, and anything at or above
        // VERSION_2's value (20) sets it. Values such as 0 or 15 throw before any materials are
        // parsed.
        if (model.getVersion() == MaterialModel.ModelVersion.VERSION_1.getVersion()) info.loaded = false;
        else if (model.getVersion() >= MaterialModel.ModelVersion.VERSION_2.getVersion()) info.loaded = true;
        else throw new IllegalArgumentException("Model version not supported");

        info.name = content;
        new MaterialParserG3DJ().parse(model, json, info);
        return model;
    }

    public final LoadedModel assemble(final ModelData modelData, final TextureTargetFactory texture) {
        return assembler.assemble(modelData, texture);
    }
}
