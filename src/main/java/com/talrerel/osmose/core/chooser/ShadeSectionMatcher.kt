/*
 * Keeps the chooser sections whose index the shade search output matches. The output is declared
 * nullable but must be set by the time test runs, because the check throws otherwise.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import io.reactivex.functions.Predicate

internal class ShadeSectionMatcher(private val searchOutput: ShadeSearchOutput?) : Predicate<Any> {
    override fun test(section: Any): Boolean {
        val chooserSection = section as ChooserSectionInfo
        return searchOutput!!.matchesSection(chooserSection.index.toLong())
    }
}
