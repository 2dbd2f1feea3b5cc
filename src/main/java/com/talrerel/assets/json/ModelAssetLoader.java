/*
 * Loads outline assets for libGDX's AssetManager in its two phases. loadAsync parses the JSON file
 * and reads the id, the first material's id and the path string. It feeds the path through
 * PathParser into a PathBuilder, flips it, and wraps the first resulting point list in a
 * ModelAsset kept in a field. loadSync, which the manager calls after loadAsync for the same
 * asset, returns that field and clears it. That field is the only state carried between the
 * phases, so one instance handles one asset at a time.
 */
package com.talrerel.assets.json;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.math.vector.vec2.Vector2;

/**
 * LibGDX {@link com.badlogic.gdx.assets.AssetManager} loader.
 *
 * {@link ModelAssetLoader} loads a json file through an
 * {@link com.badlogic.gdx.assets.AssetManager} and returns a
 * {@link ModelAsset} object wrapper.
 *
 * @see ModelAsset
 * @see PathParser
 * @see AsynchronousAssetLoader
 */
public final class ModelAssetLoader extends AsynchronousAssetLoader {
    /**
     * Libgdx json parser
     */
    protected final BaseJsonReader reader;
    /**
     * Loaded model
     */
    private ModelAsset model;

    /**
     * Construct a new ModelAssetLoader / AsynchronousAssetLoader
     */
    public ModelAssetLoader(final BaseJsonReader reader, final FileHandleResolver resolver) {
        // The resolver goes to the base loader, which resolves asset paths before either load
        // phase runs.
        super(resolver);
        // The same reader parses every file this loader is given.
        this.reader = reader;
    }

    /**
     * Asset synchronous loader function implementation.
     *
     * @param manager   Libgdx Asset Manager
     * @param fileName  String containing the asset path
     * @param file      Libgdx FileHandle
     * @param parameter Asset loader parameters
     * @return Loaded ModelAsset
     */
    @Override
    public final Object loadSync(final AssetManager manager,
                                 final String fileName,
                                 final FileHandle file,
                                 final AssetLoaderParameters parameter) {
        // The model parsed in loadAsync is handed over here and the field is cleared, so one
        // loader instance holds at most one pending result between the two phases.
        final ModelAsset model = this.model;
        this.model = null;
        // If there was no preceding loadAsync on this instance, or on a second call, the field is
        // null and null is returned.
        return model;
    }

    /**
     * Asset asynchronous loader function implementation.
     *
     * @param manager   Libgdx Asset Manager
     * @param fileName  String containing the asset path
     * @param file      Libgdx FileHandle
     * @param parameter Asset loader parameters
     */
    @Override
    public final void loadAsync(final AssetManager manager,
                                final String fileName,
                                final FileHandle file,
                                final AssetLoaderParameters parameter) {
        // The parse, the required "id" and "path" reads and the path build all run off the render
        // thread; a missing "id" or "path" key makes require throw and fails the load.
        final JsonValue data = reader.parse(file);
        final String uuid = data.require("id").asString();


        // Without a "materials" entry, or with an empty one, the material id stays null.
        final JsonValue materials = data.get("materials");
        final String materialId;
        if (materials != null) {
            // Only the first child of the materials entry is used; any further materials are
            // ignored.
            final JsonValue firstMaterial = materials.child();
            if (firstMaterial != null) {
                // The id is read with get, not require, so for a first material with no id key get
                // returns null and the asString call throws.
                materialId = firstMaterial.get("id").asString();
            } else {
                materialId = null;
            }
        } else {
            materialId = null;
        }

        final String pathString = data.require("path").asString();
        // A fresh parser and builder are made for each load, so no points carry over from an
        // earlier file.
        final PathParser svgParser = new PathParser();
        final PathBuilder builder = new PathBuilder();
        // The builder is registered as the listener before parsing so that every path event
        // reaches it.
        svgParser.parse(builder);
        svgParser.parse(pathString);
        // The y flip runs after parsing because the builder stores points as they arrive.
        builder.flipY();

        // Only the first parsed path is kept; if no path was produced, first() throws.
        final Array<Vector2> first = builder.paths.first();
        // Assigned only after every step has succeeded, so a load that throws leaves the field as
        // it was.
        model = new ModelAsset(uuid, materialId, first);
    }

    /**
     * This loader has no dependencies.
     *
     * @param fileName Asset file name
     * @param file     Asset file handler
     * @param parameter Asset loader parameters
     * @return null, as there are no dependencies.
     */
    @Override
    public final Array getDependencies(final String fileName, final FileHandle file, final AssetLoaderParameters parameter) {
        return null;
    }
}
