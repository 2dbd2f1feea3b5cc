/*
 * Builds content URIs for files through FileProvider, with the authority formed from the package
 * name plus ".utils.provider".
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class TalrerelFileProvider extends FileProvider {

    public static Uri getUri(Context context, File file) {
        // That authority must match the provider's manifest declaration, and the file must sit
        // under one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context.getApplicationContext(),
                context.getApplicationContext()
                        .getApplicationContext().getPackageName() + ".utils.provider", file);
    }
}
