/*
 * Adapts an AssetManager to TextureTargetFactory so model assembly can fetch textures the manager
 * has already loaded.
 */
package com.talrerel.texture.factory;

import com.badlogic.gdx.assets.AssetManager;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.target.TextureTargetFactory;

public final class AssetManagerTextureFactory implements TextureTargetFactory {
    public final AssetManager assetManager;

    public AssetManagerTextureFactory(final AssetManager manager) {
        this.assetManager = manager;
    }

    /**
     * The path must already be loaded as a TextureTarget, otherwise AssetManager.get throws.
     */
    @Override
    public final TextureTarget getTarget(String path) {
        return assetManager.get(path, TextureTarget.class);
    }
}
