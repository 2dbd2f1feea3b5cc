/*
 * Renders a model loaded through the shared secondary asset manager under the path given at
 * construction. refresh fetches and wraps the model, and the unload methods release the asset only
 * while the manager still holds a reference to it, logging failures instead of throwing.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class AssetModelRenderer extends NamedRender {

    public AssetModelRenderer(String modelPath) {
        super(modelPath);
    }

    @Override
    public final void refresh() {
        // The model is looked up only once. Later refreshes reuse it, but each one still builds a
        // fresh instance, reapplies blend modes and copies the materials again through select.
        if (this.name != null && this.builtModel == null) {
            this.builtModel = (GdxBuiltModel)AssetDisposer.secondaryAssets.get(this.name, BuiltModel.class);
        }

        this.instance = new SceneModelInstance(this.builtModel);
        MaterialModel.applyBlendModesOf(this.instance.modelData);
        this.select();
    }

    @Override
    public final void unload() {
        try {
            // Checking the reference count first skips names the manager no longer holds.
            // unloadAll still runs even when this unload throws and is logged.
            if (this.name != null && AssetDisposer.secondaryAssets.getReferenceCount(this.name) > 0) {
                AssetDisposer.secondaryAssets.unload(this.name);
            }
        } catch (GdxRuntimeException exception) {
            Gdx.app.error("UNLOADMODELASSETS", exception.getMessage());
        }

        this.unloadAll();
    }

    @Override
    public final void unloadAsset(String name) {
        try {
            if (name != null && AssetDisposer.secondaryAssets.getReferenceCount(name) > 0) {
                AssetDisposer.secondaryAssets.unload(name);
            }
        } catch (GdxRuntimeException exception) {
            Gdx.app.error("UNLOADSHADEASSETS", exception.getMessage());
        }

    }
}
