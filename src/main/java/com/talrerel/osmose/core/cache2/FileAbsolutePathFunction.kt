package com.talrerel.osmose.core.cache2

import com.google.common.base.Function
import java.io.File

/**
 * Static function used to map a [File] to its absolute path
 */
internal object FileAbsolutePathFunction : Function<File, String> {
    /**
     * A null file maps to null, so transform on a present Optional would fail.
     */
    override fun apply(input: File?): String? {
        return input?.absolutePath
    }
}
