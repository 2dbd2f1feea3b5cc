/*
 * Glide module that makes ARGB_8888 the default decode format and adds SVG support: streams decode
 * into SVG objects, which are then transcoded into PictureDrawable instances.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.util.svg.SvgDecoder;
import com.talrerel.osmose.android.util.svg.SvgDrawableTranscoder;

import java.io.InputStream;
import com.caverock.androidsvg.SVG;

public class GlideConfiguration extends AppGlideModule {
    @Override
    public final boolean isManifestParsingEnabled() {
        // Returning false stops Glide from searching the manifest for additional modules, so only
        // this module's settings apply.
        return false;
    }

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        builder.setDefaultRequestOptions((new RequestOptions()).format(DecodeFormat.PREFER_ARGB_8888));
    }

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // append puts the SVG decoder after Glide's built-in InputStream decoders, and register
        // adds the transcoder from SVG to PictureDrawable.
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder()).append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
