/*
 * Shares JSON model parsing among scene loaders: the constructor builds one JsonModelLoader with a
 * DefaultModelAssembler, subclasses reach it through the protected parser field, and parse runs a
 * whole load from an in-memory string.
 */
package com.talrerel.scene.loader;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.material.DefaultModelAssembler;
import com.talrerel.texture.target.TextureTargetFactory;
import com.talrerel.texture.ExternalTexture;
import com.talrerel.texture.TextureParameters;

public abstract class BaseSceneLoader<P extends AssetLoaderParameters<LoadedModel>>
    extends AsynchronousAssetLoader<LoadedModel, P> {
  protected JsonModelLoader<DefaultModelAssembler> parser;

  public BaseSceneLoader(final BaseJsonReader reader, final FileHandleResolver resolver) {
    super(resolver);
    parser = new JsonModelLoader<>(reader, new DefaultModelAssembler());
  }

  /**
   * Parses and assembles in one call, resolving each texture path through the given factory
   * instead of through an asset manager.
   */
  public final LoadedModel parse(
      final String fileName, final String value, final TextureTargetFactory textureFactory) {
    return parser.load(fileName, value, textureFactory);
  }

  public static final class SceneLoaderParameters extends AssetLoaderParameters<LoadedModel> {
    protected final ExternalTexture loadContext;

    public SceneLoaderParameters(final ExternalTexture context) {
      this.loadContext = context;
    }

    /**
     * Returns the texture options carried by the wrapped ExternalTexture, which the scene loader
     * applies to every texture it requests.
     */
    public final TextureParameters getLoadContext() {
      return this.loadContext.parameters;
    }
  }
}
