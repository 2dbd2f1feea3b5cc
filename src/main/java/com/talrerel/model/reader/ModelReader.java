package com.talrerel.model.reader;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.ModelBuilder;
import com.talrerel.texture.target.TextureTargetFactory;

/** Parses model data from an input and builds models from it through a {@link ModelBuilder}.
 * @param <P> the texture source used while parsing
 * @param <DataInput> the type of the input the model is read from */
public abstract class ModelReader<P extends TextureSource<BuiltModel>, DataInput> {
    /**
     * Builds the BuiltModel from parsed ModelData; shared by load and createInstance.
     */
    protected ModelBuilder manager;


    public ModelReader(final ModelBuilder manager) {
        this.manager = manager;
    }

    /**
     * Returns null to signal that the input held no model; load relies on this.
     */
    public abstract ModelData parse(final String id, final DataInput stream, P textureSource);

    /** Parses the model and builds it.
     * @return the built model, or null when no model data could be parsed. */
    public final BuiltModel load(final String id, final DataInput stream, final TextureTargetFactory texture, final P textureSource) {
        // Parsing always runs before building, so a null from parse never reaches the builder.
        final ModelData modelData = parse(id, stream, textureSource);
        return (modelData == null) ? null : manager.build(modelData, texture);
    }

    /** Builds a model from already parsed model data. */
    public final BuiltModel createInstance(final ModelData modelData, final TextureTargetFactory texture) {
        BuiltModel model = manager.build(modelData, texture);
        return model;
    }
}
