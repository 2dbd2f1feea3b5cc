/*
 * Loads a JSON scene file as a LoadedModel in two phases joined by a shared pending list.
 * getDependencies parses the file into ModelData, stores it under its file name, and returns one
 * texture descriptor per texture attribute so the AssetManager loads those textures first.
 * loadSync then removes the stored data and assembles it, fetching each texture from the manager.
 * loadAsync does nothing, so getDependencies must run before loadSync for the same file name.
 */
package com.talrerel.scene.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.scene.loader.BaseSceneLoader.SceneLoaderParameters;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.loader.TextureAssetLoader;
import com.talrerel.texture.factory.AssetManagerTextureFactory;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.loader.MaterialParserG3DJ;
import com.talrerel.texture.TextureParameters;

import java.util.Iterator;

public final class SceneAssetLoader extends BaseSceneLoader<SceneLoaderParameters> {
    // Models parsed in getDependencies, kept until they are assembled in loadSync
    protected final Array<ObjectMap.Entry<String, ModelData>> pendingEntries;

    public SceneAssetLoader(final BaseJsonReader reader, final FileHandleResolver resolver) {
        super(reader, resolver);
        pendingEntries = new Array<>();
    }

    @Override
    protected final void finalize() throws Throwable {
        // Clears the static MaterialParserG3DJ cache when this loader is garbage-collected, before
        // the superclass finalizer runs.
        MaterialParserG3DJ.cache.clear();
        super.finalize();
    }

    @Override
    public final LoadedModel loadSync(final AssetManager manager, final String fileName,
                                      final FileHandle file, final SceneLoaderParameters parameter) {
        return resolveScene(manager, fileName);
    }

    @Override
    public final void loadAsync(final AssetManager manager, final String fileName,
                                final FileHandle file, final SceneLoaderParameters parameter) {}

    @Override
    public final Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
                                                        final SceneLoaderParameters parameter) {
        return collectDependencies(fileName, file, parameter);
    }

    private Array<AssetDescriptor> collectDependencies(String fileName, FileHandle handle, SceneLoaderParameters param) {
        Array<AssetDescriptor> dependencies = new Array<>();
        ModelData data = this.parser.parseModel(fileName, handle.readString(), handle.parent().path());
        ObjectMap.Entry<String, ModelData> entry = new ObjectMap.Entry<>();
        entry.key = fileName;
        entry.value = data;
        // AssetManager calls getDependencies on its executor thread and loadSync on the render
        // thread, so every access to the pending list is locked.
        synchronized (pendingEntries) {
            pendingEntries.add(entry);
        }
        // Explicit parameters take precedence; without them every texture uses the parser's
        // default texture options.
        TextureParameters defaultOpts;
        if (param != null) {
            defaultOpts = param.loadContext.parameters;
        } else {
            defaultOpts = parser.getInfo().parameters;
        }
        // Each texture attribute of each material becomes its own descriptor, so a path shared by
        // two materials yields two descriptors, while a material with a null texture collection
        // adds none.
        for (Material2 material : data.materials) {
            if (material.textures != null) {
                Attribute texture;
                Iterator<Attribute> textures = material.textures.iterator();
                while (textures.hasNext()) {
                    texture = textures.next();
                    AssetDescriptor<TextureTarget> desc = new AssetDescriptor<>(texture.path, TextureTarget.class,
                            new TextureAssetLoader.TextureParameters(defaultOpts));
                    dependencies.add(desc);
                }
            }
        }
        return dependencies;
    }

    /**
     * Looks up the stashed model by exact file name and removes it, so each parse is assembled
     * once; with pending entries a.g3dj and b.g3dj, loading b.g3dj takes index 1 and leaves a.g3dj
     * pending. With no match the result is null.
     */
    private LoadedModel resolveScene(AssetManager manager, String fileName) {
        ModelData data = null;
        synchronized (pendingEntries) {
            int i;
            for (i = 0; i < pendingEntries.size; i++) {
                if (pendingEntries.get(i).key.equals(fileName)) {
                    data = pendingEntries.get(i).value;
                    pendingEntries.removeIndex(i);
                }
            }
        }
        // The factory reads textures from the manager, which has already loaded them as the
        // dependencies returned earlier.
        return data != null ? parser.assemble(data, new AssetManagerTextureFactory(manager)) : null;
    }
}
