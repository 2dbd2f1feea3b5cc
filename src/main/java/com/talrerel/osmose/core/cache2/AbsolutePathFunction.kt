package com.talrerel.osmose.core.cache2

import com.google.common.base.Function
import java.io.File

/**
 * Static function used to map a [File] to its absolute path
 */
internal object AbsolutePathFunction : Function<File, String> {
    /**
     * Returns null for a null input, which Optional.transform does not accept.
     */
    override fun apply(input: File?): String? = input?.absolutePath
}
