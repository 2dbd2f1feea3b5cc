package com.talrerel.osmose.core.cache2

import java.io.File
import java.io.FilenameFilter

/**
 * Simple [FilenameFilter] keeping the files of some directory whose name starts with the given text
 */
internal class ExtensionFilter(private val extension: String) : FilenameFilter {

    /**
     * Matches name prefixes despite its name, so "png" keeps "png_1.jpg" but drops "a.png".
     */
    override fun accept(directory: File?, filename: String) = filename.startsWith(extension)
}
