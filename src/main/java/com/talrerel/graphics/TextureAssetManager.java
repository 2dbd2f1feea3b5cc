/*
 * Asset manager whose loadTexture sets a TextureTarget's wrap and filter settings and then
 * registers the target under the given file name through addAsset, which stores a ready asset
 * rather than queueing a load.
 */
package com.talrerel.graphics;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.talrerel.texture.target.TextureTarget;

public final class TextureAssetManager extends AssetManager {
    public TextureAssetManager() {
    }

    public TextureAssetManager(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public final <T> void addAsset(String fileName, Class<T> type, T asset) {
        super.addAsset(fileName, type, asset);
    }

    public final <T> void loadTexture(String fileName, TextureTarget asset) {
        final String wrapU = "REPEAT";
        final String wrapV = "REPEAT";
        // The settings go on the target before registration, so the stored asset already carries
        // them.
        asset.setWrap(wrapU, wrapV);
        asset.setFilter("LINEAR_MIPMAP_LINEAR", "LINEAR");
        super.addAsset(fileName, TextureTarget.class, asset);
    }
}
