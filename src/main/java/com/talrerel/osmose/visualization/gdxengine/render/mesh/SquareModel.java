/*
 * Loads the square model synchronously from the main asset manager, applies its blend modes and
 * wraps it in a scene instance for ModelRenderer to draw.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

public final class SquareModel extends ModelRenderer {
    public final void loadModel() {
        /*
            Asset manager en chargement
         */
        AssetDisposer.mainAssets.load( "3d/finder/square.g3dj", BuiltModel.class );
        // Blocks until the model is loaded so that get can fetch it at once.
        AssetDisposer.mainAssets.finishLoading();

        /*
        Appliquer material
         */
        builtModel = ( GdxBuiltModel ) AssetDisposer.mainAssets.get( "3d/finder/square.g3dj", BuiltModel.class );
        // Blend modes go onto the built model before the instance is made from it.
        MaterialModel.applyBlendModesOf(builtModel);

        // créer renderable
        instance = new SceneModelInstance( builtModel );
    }
}
