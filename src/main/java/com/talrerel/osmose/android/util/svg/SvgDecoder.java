package com.talrerel.osmose.android.util.svg;

import android.support.annotation.NonNull;

import com.b.a.c_2;
import com.b.a.f_2;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Glide decoder that turns a raw stream into a c_2 object; width and height are ignored, so the
 * result is never sized to the request.
 */
public final class SvgDecoder implements ResourceDecoder<InputStream, c_2> {

  @Override
  public Resource<c_2> decode(@NonNull final InputStream source, final int width, final int height,
                              @NonNull final Options options) throws IOException {
    return decodeStream(source);
  }

  @Override
  public boolean handles(@NonNull final InputStream source, @NonNull final Options options) {
    // Claims every stream, so any input routed here is parsed as SVG whatever its content.
    return true;
  }

  private static Resource<c_2> decodeStream(final InputStream stream) throws IOException {
    try {
      final c_2 svg = c_2.a(stream);
      return new SimpleResource<>(svg);
    } catch (final f_2 e) {
      throw new IOException("Cannot load SVG from stream", e);
    }
  }
}
