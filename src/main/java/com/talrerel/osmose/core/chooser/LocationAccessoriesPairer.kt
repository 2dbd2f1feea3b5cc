/*
 * Combines a chooser section with its accessory list into one pair, with the section first and the
 * accessories second. PartChooserItemBuilder later reads pairs in that same order.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.BiFunction

internal object LocationAccessoriesPairer : BiFunction<ChooserSectionInfo, List<Accessory>, Pair<*, *>> {
    override fun apply(location: ChooserSectionInfo, accessories: List<Accessory>): Pair<*, *> {
        return Pair<ChooserSectionInfo, List<Accessory>>(location, accessories)
    }
}
