/*
 * Loads binary scene files for the libGDX AssetManager in two steps. First, getDependencies parses
 * the model, caches the parsed ModelData under its file name, and returns one TextureTarget
 * descriptor per material texture. Later, loadSync removes that entry and builds it through a
 * texture factory created over the manager, while loadAsync does nothing. When settings are given,
 * the model bytes come from their stream; otherwise they come from the file.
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
import com.talrerel.texture.StreamedTexture;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxModelBuilder;
import com.talrerel.model.reader.BinaryModelReader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader.TextureParameters;
import com.talrerel.texture.factory.AssetManagerTextureFactory;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * A loader dedicated to binary scene files.
 */
public final class SceneLoader extends AbstractSceneLoader {

    /** shared texture source used when no loader parameters are given. */
    private static final StreamedTexture EMPTY_SOURCE = new StreamedTexture("");

    /**
     * the default constructor.
     * @param resolver asset path resolver
     */
    public SceneLoader(final FileHandleResolver resolver) {
        super(resolver, new BinaryModelReader(new GdxModelBuilder()));
    }

    @Override
    public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
                                                  final AssetLoaderParameters parameter) {
        // The unchecked cast passes null through to prepareDependencies, which then reads the file
        // itself.
        SceneLoaderParameters<StreamedTexture> model =
                (SceneLoaderParameters<StreamedTexture>) parameter;
        return this.prepareDependencies(fileName, file, model);
    }

    /**
     * Takes the parsed model cached under the given fileName out of the cache and builds it.
     * @param assetManager manager providing the textures
     * @param fileName model name
     * @return built model, or null if nothing was cached
     */
    private BuiltModel takeCached(final AssetManager assetManager, final String fileName) {
        ModelData cached = null;
        // Every entry matching fileName is removed and the last match's data is kept, so repeated
        // parses of one file leave no leftovers.
        synchronized (this.cache) {
            for (final InnerArray.InnerArrayIterator<AbstractMap.SimpleEntry<String, ModelData>>
                        iterator = this.cache.createIterator(); iterator.hasNext(); ) {
                final AbstractMap.SimpleEntry<String, ModelData> entry = iterator.next();
                if (entry.getKey().equals(fileName)) {
                    cached = entry.getValue();
                    iterator.remove();
                }
            }
        }
        // Null when nothing was cached, for example after a null parse.
        if (cached == null) {
            return null;
        }
        // The parsed data is built with textures resolved through the given manager.
        return this.parser.createInstance(cached, new AssetManagerTextureFactory(assetManager));
    }

    /**
     * Parse a model file, store the parsed model, and return its dependency.
     * @param fileName asset name
     * @param file asset as file handle
     * @param model model reading parameters
     * @return its dependency
     */
    private Array<AssetDescriptor> prepareDependencies(
            final String fileName, final FileHandle file,
            final SceneLoaderParameters<StreamedTexture> model) {
        final Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
        final ModelData modelData;
        StreamedTexture textureSource = null;
        TextureParameters textureParameters = null;
        // With settings, the model is read from the settings' stream rather than the file, and the
        // file only supplies its parent path as the name when the settings have none.
        if (model != null && model.settings != null) {
            textureSource = model.settings;
            if (textureSource.name == null) {
                textureSource.name = file.parent().path();
            }
            modelData = this.parser.parse(fileName, textureSource.stream, textureSource);
        } else {
            // Without settings, the shared EMPTY_SOURCE is renamed to the file's parent directory
            // path on each call, and the file's own input stream is parsed.
            EMPTY_SOURCE.name = file.parent().path();
            modelData = this.parser.parse(fileName, file.read(), EMPTY_SOURCE);
        }
        // A null result lists no dependencies and caches nothing.
        if (modelData == null) {
            return dependencies;
        }
        // Cached before the dependencies are returned, so loadSync finds it after they load.
        synchronized (this.cache) {
            final AbstractMap.SimpleEntry<String, ModelData> entry =
                    new AbstractMap.SimpleEntry<String, ModelData>(fileName, modelData);
            this.cache.add(entry);
        }
        // Null parameters stay null without settings, so the descriptors then carry none.
        if (textureSource != null) {
            textureParameters = new TextureParameters(textureSource.parameters);
        }
        for (final Material2 mat : modelData.materials) {
            if (mat.textures == null) {
                continue;
            }
            // One descriptor per texture attribute; materials without textures add nothing.
            for (final Iterator<Attribute> it = mat.textures.createIterator(); it.hasNext(); ) {
                final Attribute attribute = it.next();
                dependencies.add(
                        new AssetDescriptor(attribute.path, TextureTarget.class, textureParameters));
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
        // Returns null when no parsed model was cached for fileName.
        return this.takeCached(assetManager, fileName);
    }

    /**
     * No work here: parsing is done in getDependencies and building in loadSync.
     */
    @Override
    public void loadAsync(final AssetManager assetManager, final String fileName,
                          final FileHandle file, final AssetLoaderParameters parameter) {
        //DO NOTHING
    }

}
