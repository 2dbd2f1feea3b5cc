/*
 * Base for renderers that track which secondary assets are still wanted by which tags, and that
 * unload an asset once no tag wants it. overlaps receives a loaded model. For a MaterialModel it
 * reapplies texture scales and blend modes to the instance's materials. When that reports a
 * reload, it strips the model's tags from every tracked asset, unloads the ones left with no tags,
 * then registers the model's name under its tags. Unloading goes through the shared secondary
 * asset manager.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.material.MaterialModel;
import com.talrerel.osmose.visualization.gdxengine.input2.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class ShaderAssetHolder extends ModelRenderer {

    /**
     * Maps an asset name to the tags that still depend on it; an empty set means the asset can be
     * unloaded.
     */
    protected Map<String, Set<String>> assetDependents = new HashMap<>();

    @Override public final boolean overlaps( final LoadedModel model ) {
        if ( model != null ) {
            final SceneModelInstance renderable = this.instance;
            boolean requireReload = false;

            // An exact class match, so subclasses of MaterialModel skip this branch and return
            // false.
            if ( model.getClass() == MaterialModel.class ) {
                final MaterialModel materialModel = ( MaterialModel ) model;
                final Array<Material> renderableMaterials = renderable.materials;
                final Array<MaterialModel.MaterialCopy> modelMaterials = materialModel.materials;
                final boolean reloadTexture = MaterialModel.applyTextureScales( renderableMaterials, modelMaterials, renderable, materialModel.tags );
                requireReload = reloadTexture;
                MaterialModel.applyBlendModes( renderableMaterials );
            }

            if ( requireReload ) {
                final Array<String> trash = new Array<>();
                // Example: assets a:{t1} and b:{t1,t2} with model tags [t1] leave a empty, so a is
                // unloaded and dropped, while b keeps {t2}.
                for ( final String assetName : assetDependents.keySet() ) {
                    final Set<String> dependents = assetDependents.get( assetName );
                    for ( final String tag : model.getTags() ) {
                        dependents.remove( tag );
                    }
                    if ( dependents.isEmpty() ) {
                        unloadAsset( assetName );
                        trash.addAll( assetName );
                    }
                }
                // Entries are removed after the loop, because removing from the HashMap while
                // iterating its keySet would throw ConcurrentModificationException.
                for ( final String asset : trash ) {
                    assetDependents.remove( asset );
                }
                registerAsset( model.getName(), model.getTags() );
            }
            return requireReload;
        } else {
            registerAsset( ( String ) null, null );
            // With no model, the result is whether the renderer is visible in view.
            return isVisibleInView();
        }
    }

    /**
     * Merges the tags into the existing set for a known name. For a new name, a sorted TreeSet is
     * created only when tags is non-null, so duplicate tags collapse to one.
     */
    private void registerAsset( final String assetName, final Array<String> tags ) {
        final Set<String> dependents;
        if ( assetDependents.containsKey( assetName ) ) {
            dependents = assetDependents.get( assetName );
            for ( final String tag : tags ) {
                dependents.add( tag );
            }
        } else {
            if ( tags != null ) {
                dependents = new TreeSet<>();
                for ( final String tag : tags ) {
                    dependents.add( tag );
                }
                assetDependents.put( assetName, dependents );
            }
        }
    }

    /**
     * Unloads every tracked name but leaves the map's entries in place.
     */
    public final void unloadAll() {
        for ( final String asset : assetDependents.keySet() ) {
            unloadAsset( asset );
        }
    }

    public void unloadAsset( final String assetName ) {
        try {
            if ( assetName != null ) {
                // Unloads only while the manager holds a reference, and each unload lowers the
                // count by one. For a name the manager does not know, getReferenceCount throws
                // GdxRuntimeException, which is logged below instead of propagating.
                if ( AssetDisposer.secondaryAssets.getReferenceCount( assetName ) > 0 ) {
                    AssetDisposer.secondaryAssets.unload( assetName );
                }
            }
        } catch ( final GdxRuntimeException e ) {
            Gdx.app.error( "UNLOADSHADEASSET", assetName + " : " + e.getMessage() );
        }
    }
}
