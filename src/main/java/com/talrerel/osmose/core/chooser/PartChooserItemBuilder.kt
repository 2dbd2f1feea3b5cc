/*
 * Turns a list of section and accessory pairs into a stream of section entries, one for each
 * section that has accessories. All accessories from every pair go to a single data-layer fill
 * call, made against the configured furniture catalog. That call runs before any entry is built,
 * so filling happens once for all sections instead of once per section.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.ChooserDataProvider.SectionEntry
import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserCategory
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * Convert the list of Pair<Location, Accessories> into list of sections
 */
internal class PartChooserItemBuilder(private val configuration: Configuration?) :
    Function<Any, Flowable<SectionEntry>> {
    override fun apply(locationAccessoriesPair: Any): Flowable<SectionEntry> {
        // The input must be a list of pairs with a ChooserSectionInfo first and an accessory list
        // second, as LocationAccessoriesPairer builds them. Otherwise the casts below fail at
        // runtime.
        val pairs = locationAccessoriesPair as List<Pair<*, *>>
        val accessories: MutableList<Accessory> = ArrayList()
        for (locationAccessorPair in pairs) {
            accessories.addAll(locationAccessorPair.second as Collection<Accessory>)
        }
        // The configuration must be non-null here, so a null one throws before any entry is
        // emitted.
        DataLayer.accessories().fillAccessories(accessories, configuration!!.furniture().catalog(), FillMode.ALL)
        val entries = ArrayList<SectionEntry?>()
        for (pair in pairs) {
            val section = pair.first as ChooserSectionInfo
            val sectionAccessories = pair.second as MutableList<Accessory>
            val entry = SectionEntry()
            entry.section = Optional.of(section)
            val category = PartChooserCategory()
            // A section with no accessories produces no entry at all, so there can be fewer
            // entries than pairs.
            if (!sectionAccessories.isEmpty()) {
                // Every section except index 0 gets a leading item built from its index alone,
                // placed ahead of its accessories. For example, section 2 with three accessories
                // yields four items.
                if (section.index != 0) {
                    category.addItem(PartChooserItem(section.index.toLong()))
                }
                for (accessory in sectionAccessories) {
                    category.addItem(PartChooserItem(section.index, accessory))
                }
                if (!category.items.isEmpty()) {
                    entry.items.add(category)
                }
                entries.add(entry)
            }
        }
        // Entries are emitted in the order of the input pairs.
        return Flowable.fromIterable(entries)
    }
}
