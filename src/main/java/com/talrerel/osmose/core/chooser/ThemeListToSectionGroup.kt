/*
 * Wraps a whole list of chooser items into one section entry. The entry has no section and a
 * single category that holds every item in list order.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.ChooserDataProvider.SectionEntry
import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserCategory
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import io.reactivex.functions.Function

internal object ThemeListToSectionGroup : Function<Any, SectionEntry> {
    override fun apply(themeList: Any): SectionEntry {
        // The generic cast is unchecked, so wrong element types are not caught here.
        val item = themeList as List<PartChooserItem>
        val entry = SectionEntry()
        val category = PartChooserCategory()
        category.addItems(item)
        entry.section = Optional.absent()
        entry.items.add(category)
        return entry
    }
}
