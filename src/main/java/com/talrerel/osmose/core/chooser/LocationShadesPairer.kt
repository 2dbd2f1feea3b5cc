package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.util.Pair2
import io.reactivex.functions.BiFunction

/**
 * Pairs a section with its list of shades.
 */
internal object LocationShadesPairer : BiFunction<ChooserSectionInfo, List<*>, Pair2<*, *>> {
    override fun apply(location: ChooserSectionInfo, shades: List<*>): Pair2<*, *> {
        return Pair2<ChooserSectionInfo, List<*>>(location, shades)
    }
}
