/*
 * Pairs a chooser section with its shade list, with the section first. It serves as the combiner
 * for a two-source operator, and the list's element type is left open.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.BiFunction

internal object LocationShadesPairer : BiFunction<ChooserSectionInfo, List<*>, Pair<*, *>> {
    override fun apply(location: ChooserSectionInfo, shades: List<*>): Pair<*, *> {
        return Pair<ChooserSectionInfo, List<*>>(location, shades)
    }
}
