/*
 * Loads JSON scene files in steps driven by the libGDX AssetManager. getDependencies reads the
 * file as a string, parses it, caches the parsed ModelData under the file name, and lists every
 * material texture as a TextureTarget dependency. loadAsync does nothing, and loadSync removes the
 * cached entry and builds it through a texture factory created over the manager. Texture
 * parameters come from the caller's settings, or are null when none are given. Finalizing the
 * loader also clears the static ModelLoader.cache.
 */
package com.talrerel.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.texture.TextureBase;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxModelBuilder;
import com.talrerel.model.reader.JsonModelReader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader.TextureParameters;
import com.talrerel.texture.factory.AssetManagerTextureFactory;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * A loader dedicated to json scene files.
 */
public final class JsonSceneLoader extends
        AbstractSceneLoader {

    /** shared texture source used when no loader parameters are given. */
    private static final TextureBase<BuiltModel> EMPTY_SOURCE =
            new TextureBase<BuiltModel>("");

    /**
     * the default constructor.
     * @param jsonReader
     *         the json reader.
     * @param resolver
     *         the file resolver.
     */
    public JsonSceneLoader(final BaseJsonReader jsonReader, final
    FileHandleResolver resolver) {
        super(resolver, new JsonModelReader(
            jsonReader, new GdxModelBuilder()
        ));
    }

    @Override
    public Array<AssetDescriptor> getDependencies(final String fileName, final
    FileHandle file, final AssetLoaderParameters parameter) {
        // The unchecked cast lets a null parameter through; prepareDependencies then uses the
        // shared empty source.
        final SceneLoaderParameters<TextureBase<BuiltModel>> model =
                (SceneLoaderParameters<TextureBase<BuiltModel>>) parameter;
        return this.prepareDependencies(fileName, file, model);
    }

    /**
     * Takes the parsed model cached under the given fileName out of the cache and builds it.
     * @param assetManager manager
     * @param fileName model name
     * @return built model, or null if nothing was cached
     */
    private BuiltModel takeCached(final AssetManager assetManager, final
    String fileName) {
        ModelData toReturn = null;
        // Every entry for fileName is removed while the last match is kept, so duplicate parses
        // leave nothing behind in the cache.
        synchronized (this.cache) {
            for (final InnerArray.InnerArrayIterator<AbstractMap.SimpleEntry<String, ModelData>>
                    iterator = this.cache.createIterator(); iterator.hasNext
                    (); ) {
                final AbstractMap.SimpleEntry<String, ModelData> entry = iterator
                        .next();
                if (entry.getKey().equals(fileName)) {
                    toReturn = entry.getValue();
                    iterator.remove();
                }
            }
        }
        // Null here means the parse produced no model, or nothing was cached for this name.
        if (toReturn == null) {
            return null;
        }
        // The built model resolves its textures through the given manager.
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
    private Array<AssetDescriptor> prepareDependencies(
            final String fileName,
            final FileHandle file,
            final SceneLoaderParameters<TextureBase<BuiltModel>> model
    ) {
        final Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
        ModelData modelData;
        TextureBase<BuiltModel> textureSource = null;
        TextureParameters textureParameters = null;
        // Without settings, the file contents are parsed against the shared EMPTY_SOURCE.
        if (model == null || model.settings == null) {
            // The shared source is renamed on each such call, e.g. a file in directory d gives it
            // the name d's path.
            EMPTY_SOURCE.name = file.parent().path();
            modelData = this.parser.parse(
                fileName, file.readString(), EMPTY_SOURCE
            );
        } else {
            // With settings, the caller's texture source is used as given, name included.
            textureSource = model.settings;
            modelData = this.parser.parse(fileName, file
                .readString(), textureSource);
        }
        // A null parse result returns no dependencies and caches nothing, so loadSync yields null.
        if (null == modelData) {
            return dependencies;
        } else {
            // The entry is cached before the dependencies are listed, so it exists when loadSync
            // runs after they load.
            synchronized (this.cache) {
                final AbstractMap.SimpleEntry<String, ModelData> entry = new
                AbstractMap.SimpleEntry<String,
                                    ModelData>(fileName, modelData);
                this.cache.add(entry);
            }
            // Without settings textureParameters stays null, and every dependency descriptor then
            // carries null parameters.
            if (null != textureSource) {
                textureParameters = new TextureParameters(
                    textureSource.parameters
                );
            }
            for (final Material2 mat : modelData.materials) {
                if (mat.textures != null) {
                    for (final Iterator<Attribute> it = mat.textures
                            .createIterator(); it.hasNext(); ) {
                        // Each texture attribute adds a descriptor, so two materials using the
                        // same path add two descriptors.
                        final Attribute attribute = it.next();
                        dependencies.add(new AssetDescriptor(
                                attribute.path,
                                TextureTarget.class,
                                textureParameters));
                    }
                }
            }
        }
        return dependencies;
    }

    @Override
    public Object loadSync(final AssetManager assetManager, final String
            fileName, final FileHandle file, final AssetLoaderParameters parameter) {
        // Removes the cached parse result and builds it.
        return this.takeCached(assetManager, fileName);
    }

    /**
     * All the work happens in getDependencies and loadSync.
     */
    @Override
    public void loadAsync(final AssetManager assetManager, final String
            fileName, final FileHandle file, final AssetLoaderParameters parameter) {
        //DO NOTHING
    }

    @Override
    protected final void finalize() throws Throwable {
        // When the garbage collector finalizes this loader, the static ModelLoader.cache is
        // emptied before the superclass finalizer runs.
        ModelLoader.cache.clear();
        super.finalize();
    }
}
