/*
 * Holds two shared texture asset managers in static fields and tears both down together, after
 * emptying the G3DJ material parser's cache.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.talrerel.graphics.TextureAssetManager;
import com.talrerel.graphics.loader.MaterialParserG3DJ;

/**
 * Helper class to ensure the asset manager gets disposed of.
 */
public abstract class AssetDisposer {
  public static TextureAssetManager mainAssets;
  public static TextureAssetManager secondaryAssets;
  public static boolean initialized;

  /**
   * The secondary manager is disposed before the main one, and an IllegalArgumentException from
   * either is only logged, so a failure in the first does not stop the second.
   */
  public static void disposeAll() {
    MaterialParserG3DJ.cache.clear();
    if (secondaryAssets != null)
      try {
        secondaryAssets.dispose();
      } catch (IllegalArgumentException e) {
        Gdx.app.error("DisposeAssetManager", e.getMessage());
      }
    if (mainAssets != null)
      try {
        mainAssets.dispose();
      } catch (IllegalArgumentException e) {
        Gdx.app.error("DisposeAssetManager", e.getMessage());
      }
  }
}
