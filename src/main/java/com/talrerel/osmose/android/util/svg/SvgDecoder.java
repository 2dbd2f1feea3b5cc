package com.talrerel.osmose.android.util.svg;

import android.support.annotation.NonNull;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Glide decoder that turns a raw stream into a SVG object; width and height are ignored, so the
 * result is never sized to the request.
 */
public final class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

  @Override
  public Resource<SVG> decode(@NonNull final InputStream source, final int width, final int height,
                              @NonNull final Options options) throws IOException {
    return decodeStream(source);
  }

  @Override
  public boolean handles(@NonNull final InputStream source, @NonNull final Options options) {
    // Claims every stream, so any input routed here is parsed as SVG whatever its content.
    return true;
  }

  private static Resource<SVG> decodeStream(final InputStream stream) throws IOException {
    try {
      final SVG svg = SVG.getFromInputStream(stream);
      return new SimpleResource<>(svg);
    } catch (final SVGParseException e) {
      throw new IOException("Cannot load SVG from stream", e);
    }
  }
}
