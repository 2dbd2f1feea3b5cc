package com.talrerel.osmose.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.annotation.ColorRes
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.google.common.base.Optional
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.util.FileNames
import com.talrerel.osmose.core.util.PhotoStyle
import java.io.File

/** Sets the orientation based on the device */
fun AppCompatActivity.setOrientationForDevice() {
    // Tablets stay landscape and phones stay portrait, and the sensor can still flip the screen
    // within that orientation.
    requestedOrientation =
        if (resources.getBoolean(R.bool.is_tablet)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
}

/** For use with [Glide]. Creates [RequestOptions] based on the provided [PhotoStyle]. */
fun createRequestOptions(photoStyle: PhotoStyle): RequestOptions {
    val requestOptions = RequestOptions()
    return when (photoStyle) {
        PhotoStyle.FIT_CENTER -> requestOptions.fitCenter()
        PhotoStyle.CENTER_CROP -> requestOptions.centerCrop()
        else -> requestOptions.centerCrop()
    }
}

/** For use with [Glide]. Modifies the provided [RequestBuilder] to a given [PhotoStyle] for an associated
 * [ImageView]. */
@JvmOverloads
fun RequestBuilder<*>.applyPhotoStyle(
    view: View, photoStyle: PhotoStyle, noBackground: Boolean = false, @ColorRes background: Int = R.color.background
): RequestBuilder<*> =
    when (photoStyle) {
        // Loads a thumbnail at 10% of the full size first, so something shows while the full image
        // loads.
        PhotoStyle.CENTER_CROP -> thumbnail(0.1f)
        PhotoStyle.FIT_CENTER -> {
            if (!noBackground) {
                // Fit-center can leave the view uncovered at the edges, so those edges take the
                // background colour unless noBackground is set.
                view.setBackgroundColor(ResourceUtils.getColorCompat(view.context, background))
            }
            // Returns the builder unchanged, with no thumbnail.
            this
        }

        else -> thumbnail(0.1f)
    }

/**
 * The category's own style overrides the catalog-wide category style.
 */
fun resolvePhotoStyle(catalog: Catalog, category: Optional<Category>): PhotoStyle {
    return if (category.isPresent) {
        category.get().photoStyle()
    } else {
        catalog.categoryPhotoStyle()
    }
}

/**
 * Gets the public directory used to save screenshots
 */
fun Context.screenshotsPublicDirectory() =
    File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        FileNames.sanitizeFileName(getString(R.string.screenshot_folder))
    )

/**
 * Creates an [Intent] to view [displayUrl] with the app's package name as `id` parameter.
 *
 * @receiver app context
 * @param displayUrl url for store or updated version to download
 * @return [Intent] intent to reach the designated url
 */
fun Context?.createShareIntent(displayUrl: String?): Intent {
    // Fails on a null receiver. A null displayUrl becomes the text "null" in the url, e.g.
    // "null?id=<package>".
    val url = String.format("%s?id=%s", displayUrl, this!!.packageName)
    // Lollipop and later use NEW_DOCUMENT with MULTIPLE_TASK, so each opened link gets its own
    // task, and NO_HISTORY removes it once the user leaves.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    } else {
        // Before Lollipop, CLEAR_WHEN_TASK_RESET is used instead, so the viewer is dropped when
        // the task is reset from the launcher.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }
    return intent
}
