package com.talrerel.assets.loader;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureSource;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.reader.ModelReader;
import com.talrerel.texture.target.TextureTargetFactory;

import java.util.AbstractMap;

/**
 * Base loader that parses model files and caches them until they are built.
 * @param <P>
 *         the parameters type
 * @param <DataInput>
 *         the input data type.
 */
public abstract class AbstractSceneLoader<P extends TextureSource<BuiltModel>,
        DataInput> extends AsynchronousAssetLoader<BuiltModel,
        AbstractSceneLoader.SceneLoaderParameters<P>> {

    /** model parser. */
    protected ModelReader<P, DataInput> parser;

    /** cached objects. */
    protected final InnerArray<AbstractMap.SimpleEntry<String, ModelData>>
            cache = new InnerArray<AbstractMap.SimpleEntry<String,
                                            ModelData>>();

    /**
     * Creates the loader.
     * @param resolver the file resolver.
     * @param reader the inner reader.
     */
    public AbstractSceneLoader(final FileHandleResolver resolver, final
                            ModelReader<P, DataInput> reader) {
        // The resolver goes to the gdx asynchronous loader base.
        super(resolver);
        // Subclasses parse with this reader in getDependencies and build from its output in
        // loadSync.
        this.parser = reader;
    }

    /**
     * Request a model parsing.
     * @param path model path
     * @param input broker
     * @param factory builder for the texture
     * @param settings textures settings
     * @return built model
     */
    public final BuiltModel load(final String path, final DataInput input, final TextureTargetFactory
            factory, final P settings) {
        // Bypasses the cache and the asset manager; textures come from the given factory.
        return this.parser.load(path, input, factory, settings);
    }

    /**
     * A parameter object containing metadata for the model loader.
     */
    public static final class SceneLoaderParameters<P extends TextureSource<BuiltModel>>
            extends AssetLoaderParameters<BuiltModel> {
        /** the settings. */
        final P settings;

        /**
         * Builds an asset loader parameter.
         * @param settings the texture settings.
         */
        public SceneLoaderParameters(final P settings) {
            // Settings may be null; each loader then reads the model as it does without
            // parameters.
            this.settings = settings;
        }
    }

}
