/*
 * Loads text scene files through the libGDX AssetManager. getDependencies reads the file as a
 * string, parses it against the caller's TextureConfig or a new one, caches the parsed ModelData
 * under the file name, and lists every material texture as a TextureTarget dependency. loadSync
 * later removes that entry and builds it through a texture factory created over the manager, and
 * loadAsync does nothing.
 */
package com.talrerel.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureConfig;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxModelBuilder;
import com.talrerel.model.reader.TextModelReader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader.TextureParameters;
import com.talrerel.texture.factory.AssetManagerTextureFactory;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Scene loader using text files.
 */
public final class TextSceneLoader extends AbstractSceneLoader {

    /**
     * the default constructor.
     * @param resolver
     *             the file resolver.
     */
    public TextSceneLoader(final FileHandleResolver resolver) {
        super(resolver, new TextModelReader(new GdxModelBuilder()));
    }

    @Override
    public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle
            file, final AssetLoaderParameters parameter) {
        // The unchecked cast lets a null parameter through; a new TextureConfig is used then.
        final SceneLoaderParameters<TextureConfig> model =
                (SceneLoaderParameters<TextureConfig>) parameter;
        return this.prepareDependencies(fileName, file, model);
    }

    /**
     * Takes the parsed model cached under the given fileName out of the cache and builds it.
     * @param assetManager manager providing the textures
     * @param fileName model name
     * @return built model, or null if nothing was cached
     */
    private BuiltModel takeCached(
            final AssetManager assetManager,
            final String fileName) {
        ModelData toReturn = null;
        // Every entry keyed by fileName is removed and the last match's data is kept, so a file
        // parsed twice leaves no stale entry.
        synchronized (this.cache) {
            for (final InnerArray.InnerArrayIterator<AbstractMap.SimpleEntry<String, ModelData>>
                        iterator = this.cache.createIterator(); iterator.hasNext(); ) {
                final AbstractMap.SimpleEntry<String, ModelData> entry = iterator.next();
                if (entry.getKey().equals(fileName)) {
                    toReturn = entry.getValue();
                    iterator.remove();
                }
            }
        }
        // Nothing was cached for this name, so there is nothing to build.
        if (toReturn == null) {
            return null;
        }
        // The reader builds the model, with textures looked up through a factory created over the
        // given manager.
        return this.parser.createInstance(
                toReturn, new AssetManagerTextureFactory(assetManager)
        );
    }

    /**
     * Parse a model file, store the parsed model, and return its dependency.
     * @param fileName asset name
     * @param file asset as file handle
     * @param model model reading parameters
     * @return its dependency
     */
    private Array<AssetDescriptor> prepareDependencies(final String fileName,
                                                       final FileHandle file,
                                                       final SceneLoaderParameters<TextureConfig> model) {
        final Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
        final ModelData modelData;
        TextureConfig textureSource;
        // Settings are used when present; otherwise a default TextureConfig stands in, so parsing
        // always has a texture source.
        if (model != null && model.settings != null) {
            textureSource = model.settings;
        } else {
            textureSource = new TextureConfig();
        }
        // The file contents are always parsed, whether or not settings were given.
        modelData = this.parser.parse(fileName, file.readString(), textureSource);
        // A null parse result caches nothing and returns no dependencies, so loadSync yields null.
        if (modelData == null) {
            return dependencies;
        }
        // The entry is stored before the dependencies are returned, so it is there when loadSync
        // runs after they load.
        synchronized (this.cache) {
            final AbstractMap.SimpleEntry<String, ModelData> entry =
                    new AbstractMap.SimpleEntry<String, ModelData>(fileName, modelData);
            this.cache.add(entry);
        }
        // The texture parameters are built from the chosen config's parameters and shared by every
        // descriptor below.
        final TextureParameters textureParameters = null != textureSource ?
                new TextureParameters(textureSource.parameters) :
                null;
        for (final Material2 mat : modelData.materials) {
            if (mat.textures == null) {
                continue;
            }
            for (final Iterator<Attribute> it = mat.textures.createIterator(); it.hasNext(); ) {
                final Attribute attribute = it.next();
                // Each texture attribute adds one descriptor, so two materials with the same path
                // add two.
                dependencies.add(new AssetDescriptor(attribute.path, TextureTarget.class, textureParameters));
            }
        }
        return dependencies;
    }

    @Override
    public Object loadSync(
            final AssetManager assetManager,
            final String fileName,
            final FileHandle file,
            final AssetLoaderParameters parameter) {
        // Returns the built model, or null when nothing was cached.
        return this.takeCached(assetManager, fileName);
    }

    /**
     * All the work is done in getDependencies and loadSync.
     */
    @Override
    public void loadAsync(final AssetManager assetManager, final String fileName, final FileHandle file,
                          final AssetLoaderParameters parameter) {
        //DO NOTHING
    }

}
