/*
 * Parses JSON model files while the libGDX AssetManager resolves dependencies, keeps each parsed
 * ModelData in the inherited cache under its file name, and builds the model from that cache
 * later. The manager calls getDependencies first, which parses the file and turns every texture
 * attribute of every material into a TextureTarget dependency. loadAsync does no work. loadSync
 * then takes the cached entry out and builds it through a texture factory created over the same
 * manager. The cache is the one piece of shared state, and every access to it synchronizes on it
 * because these calls may come from different threads.
 */
package com.talrerel.assets.loader;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.EmbeddedTexture;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.TextureAtlas;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxModelBuilder;
import com.talrerel.model.reader.VersionedJsonModelReader;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader.TextureParameters;
import com.talrerel.texture.factory.AssetManagerTextureFactory;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Loads json models and prepares the loading of their textures,
 * including embedded ones.
 * @see com.badlogic.gdx.assets.loaders.AssetLoader
 */
public final class JsonMaterialLoader extends AbstractSceneLoader {

    @Override
    public Array<AssetDescriptor> getDependencies(final String fileName, final
    FileHandle file, final AssetLoaderParameters parameter) {
        // The raw parameter is cast without a check; a null parameter passes straight through and
        // prepareDependencies falls back to a fresh atlas.
        final SceneLoaderParameters<TextureAtlas> model =
                (SceneLoaderParameters<TextureAtlas>) parameter;
        return this.prepareDependencies(fileName, model);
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
        // Each entry whose key equals fileName is removed, and the value of the last match wins,
        // so a file parsed twice before loading leaves no stale entry behind.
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
        // Null means getDependencies cached nothing for this name, for example because parsing
        // returned null.
        if (toReturn == null) {
            return null;
        }
        // The reader turns the parsed data into a BuiltModel, resolving textures through a factory
        // created over the given manager.
        return this.parser.createInstance(
                toReturn, new AssetManagerTextureFactory(assetManager)
        );
    }

    /**
     * Parse a model file, store the parsed model, and return its dependency.
     * @param fileName asset name
     * @param model model reading parameters
     * @return its dependency
     */
    private Array<AssetDescriptor> prepareDependencies(
            final String fileName, final SceneLoaderParameters<TextureAtlas>
            model) {
        final Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
        ModelData modelData;
        TextureAtlas textureAtlas;
        // Without parameters or settings, a new TextureAtlas is used so that the parser still
        // receives a texture source.
        if (null == model || null == model.settings) {
            textureAtlas = new TextureAtlas();
        } else {
            textureAtlas = model.settings;
        }
        // The atlas name is passed as the reader's input, alongside the atlas itself.
        modelData = this.parser.parse(fileName, textureAtlas.name,
                                      textureAtlas);
        // A null parse result yields an empty list and caches nothing, so loadSync later returns
        // null for this file.
        if (null == modelData) {
            return dependencies;
        } else {
            // The parsed model is cached before its dependencies are listed, so the entry is in
            // place when loadSync runs after those dependencies are loaded.
            synchronized (this.cache) {
                final AbstractMap.SimpleEntry<String, ModelData> entry = new
                AbstractMap.SimpleEntry<String,
                                    ModelData>(fileName, modelData);
                this.cache.add(entry);
            }
            for (final Material2 mat : modelData.materials) {
                if (mat.textures == null) {
                    continue;
                }
                for (final Iterator<Attribute> iterator = mat.textures
                        .createIterator(); iterator.hasNext(); ) {
                    final Attribute currentAttribute = iterator.next();
                    // The class is compared exactly, so a subclass of EmbeddedTexture falls
                    // through to the later branches.
                    if (currentAttribute.getClass()
                            == EmbeddedTexture.class) {
                        // Embedded textures carry their filters, wrap modes, byte offset and
                        // length, data stream and format into the texture parameters, are marked
                        // binary, and keep the attribute path as the asset name.
                        final com.talrerel.texture.TextureParameters param = new com.talrerel.texture.TextureParameters();
                        final EmbeddedTexture embTexAttr = (EmbeddedTexture)
                                currentAttribute;
                        param.magFilter = embTexAttr.magFilter;
                        param.minFilter = embTexAttr.minFilter;
                        param.wrapU = embTexAttr.uWrap;
                        param.wrapV = embTexAttr.vWrap;
                        param.offset = embTexAttr.byteOffset;
                        param.length = embTexAttr.byteLength;
                        param.data = embTexAttr.stream;
                        param.format = embTexAttr.format;
                        param.binary = true;
                        dependencies.add(
                            new AssetDescriptor(
                                currentAttribute.path,
                                TextureTarget.class,
                                new TextureParameters(param)
                            )
                        );
                    } else if ("defaultReflection.jpg".equals(currentAttribute
                            .path)) {
                        // The default reflection texture is requested with mipmaps; desktop builds
                        // keep the attribute path, while every other application type uses
                        // 3d/textures/defaultReflection.jpg instead.
                        final com.talrerel.texture.TextureParameters param = new com.talrerel.texture.TextureParameters();
                        param.genMipMaps = true;
                        dependencies.add(new AssetDescriptor(
                                Gdx.app.getType() == Application.ApplicationType.Desktop ?
                                        currentAttribute.path :
                                        "3d/textures/defaultReflection.jpg",
                                TextureTarget.class,
                                new TextureParameters(param)));
                    } else {
                        // Every other texture is requested with the shared context of
                        // VersionedJsonModelReader, wrapped in scene loader parameters.
                        dependencies.add(new AssetDescriptor(
                                currentAttribute.path,
                                TextureTarget.class, new SceneLoaderParameters
                                (VersionedJsonModelReader.getSharedContext())));
                    }
                }
            }
        }
        // There is one descriptor per texture attribute, so two materials holding one and two
        // textures give three descriptors.
        return dependencies;
    }

    @Override
    public Object loadSync(final AssetManager assetManager, final String
            fileName, final FileHandle file, final AssetLoaderParameters parameter) {
        // Returns null when no parsed model was cached for fileName.
        return this.takeCached(assetManager, fileName);
    }

    /**
     * Nothing happens here: parsing is done in getDependencies and building is done in loadSync.
     */
    @Override
    public void loadAsync(final AssetManager assetManager, final String
            fileName, final FileHandle file, final AssetLoaderParameters parameter) {
        //DO NOTHING
    }

    /**
     * Material modes.
     */
    public static final class MaterialMode {
        /** plain mode. */
        public static final int MODE_PLAIN = 1;
        /** reflective mode. */
        public static final int MODE_REFLECTIVE = 2;
        /** shadowed mode. */
        public static final int MODE_SHADOWED = 3;
        /** all modes. */
        private static final int[] VALUES = {MODE_PLAIN, MODE_REFLECTIVE, MODE_SHADOWED};

        /**
         * @return a copy of all modes.
         */
        public static int[] values() {
            // A clone is returned, so callers get {1, 2, 3} but cannot change the shared VALUES
            // array.
            return VALUES.clone();
        }

        /** constructor. */
        protected MaterialMode() {
        }
    }

    /**
     * the default constructor.
     * @param jsonReader
     *         the json reader used to read the materials.
     * @param resolver
     *         the inner file resolver.
     */
    public JsonMaterialLoader(final BaseJsonReader jsonReader,
                              final FileHandleResolver resolver) {
        // The given JSON reader is paired with a GdxModelBuilder inside a
        // VersionedJsonModelReader, which becomes the inherited parser.
        super(resolver, new VersionedJsonModelReader(jsonReader,
                new GdxModelBuilder()));
    }

}
