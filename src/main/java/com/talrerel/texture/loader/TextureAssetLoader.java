/*
 * Loads a texture for the AssetManager in two steps that share one TextureDataLoader. loadAsync
 * reads and prepares image data from a stream slice, an internal file or an absolute file, and
 * loadSync turns that data into a GdxTextureTarget with the requested filter and wrap. Because the
 * data loader is a single field, loadSync always wraps whatever the latest loadAsync produced, so
 * the two calls must pair up per file.
 */
package com.talrerel.texture.loader;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.texture.target.TextureSource;
import com.talrerel.texture.target.TextureTarget;

import java.io.IOException;

public final class TextureAssetLoader
    extends AsynchronousAssetLoader<TextureTarget, TextureAssetLoader.TextureParameters> {
  private final TextureSource source = new TextureSource();
  private final TextureDataLoader dataLoader = new TextureDataLoader();

  public TextureAssetLoader(final FileHandleResolver resolver) {
    super(resolver);
  }

  @Override
  public final void loadAsync(
      final AssetManager manager,
      final String fileName,
      final FileHandle file,
      final TextureParameters parameter) {
    com.talrerel.texture.TextureParameters options;
    // Without parameters, the file's own type decides internal versus absolute loading and the
    // format is left to the image, so a png keeps its alpha.
    if (parameter == null) {
      options = new com.talrerel.texture.TextureParameters();
      options.internal = file.type() == Files.FileType.Internal;
      options.format = null;
    } else {
      options = parameter.options;
    }
    if (options.binary) {
      // Image bytes are read from a slice of the given stream
      try {
        final byte[] bytes = new byte[options.length];
        // The stream is rewound first so the offset counts from its start; for offset 128 and
        // length 1024, 128 bytes are skipped and up to 1024 are read into the buffer.
        options.data.reset();
        options.data.skip(options.offset);
        // A result of -1 means the stream ended before any byte of the slice could be read.
        if (options.data.read(bytes, 0, options.length) == -1) {
          throw new IOException("file is too short");
        }
        dataLoader.loadFromBytes(bytes, options.format);
      } catch (final IOException exception) {
        // The error is logged and the load fails, so loadSync never builds a texture from stale
        // data.
        Gdx.app.error(
            "LibGDX Texture Reader", "Error while reading binary file " + fileName);
        throw new com.badlogic.gdx.utils.GdxRuntimeException(
            "Error while reading binary file " + fileName, exception);
      }
    } else if (options.internal) {
      if (options != null) {
        dataLoader.loadInternal(fileName, options.format, options.genMipMaps);
        // Data the file loader did not already prepare is prepared here, while still off the
        // render thread.
        if (!dataLoader.isReady()) {
          dataLoader.prepare();
        }
      }
    } else {
      if (options != null) {
        dataLoader.loadExternal(fileName, options.format, options.genMipMaps);
        if (!dataLoader.isReady()) {
          dataLoader.prepare();
        }
      }
    }
  }

  @Override
  public final TextureTarget loadSync(
      final AssetManager manager,
      final String fileName,
      final FileHandle file,
      final TextureParameters parameter) {
    // Builds the GPU texture on the render thread from the data loadAsync left in the shared
    // loader.
    TextureTarget target = new GdxTextureTarget(dataLoader);
    // With no parameters the texture keeps the filter and wrap it was created with.
    if (parameter != null) {
      target.setFilter(parameter.options.minFilter, parameter.options.magFilter);
      target.setWrap(parameter.options.wrapU, parameter.options.wrapV);
    }
    return target;
  }

  @Override
  public final Array<AssetDescriptor> getDependencies(
      final String fileName, final FileHandle file, final TextureParameters parameter) {
    // Null tells the AssetManager this texture has no dependencies.
    return null;
  }

  /**
   * Carries the project's texture options through the AssetManager; the scene loader builds one
   * per texture dependency from its shared defaults.
   */
  public static final class TextureParameters
      extends AssetLoaderParameters<TextureTarget> {
    private final com.talrerel.texture.TextureParameters options;

    public TextureParameters(final com.talrerel.texture.TextureParameters textureParameters) {
      options = textureParameters;
    }
  }
}
