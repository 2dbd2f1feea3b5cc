package com.talrerel.osmose.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.talrerel.osmose.core.util.UrlUtils as CoreUrlUtils
import java.net.MalformedURLException
import java.net.URL

/** Utility to check or process URLs */
object UrlUtils {
    /**
     * Opens the user's default browser with the [url]. Does nothing if the URL is not supported
     * according to [com.talrerel.osmose.core.util.UrlUtils.isSupportedUrl].
     *
     * @return true if the url was opened
     */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?): Boolean {
        // Unsupported urls, null included, never start an activity, which avoids an activity
        // launch failure for a url nothing can handle.
        return if (CoreUrlUtils.isSupportedUrl(url)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } else {
            false
        }
    }

    /**
     * Return the host for a given [url].
     *
     * @throws MalformedURLException if the specified string is not parsable as a URL.
     */
    @JvmStatic
    @Throws(MalformedURLException::class) fun extractHost(url: String): String {
        // Returns an empty host for urls that have none, e.g. "file:/x".
        return URL(url).host
    }
}
