/*
 * Sets the category filter on each search result from the shade search output, then returns the
 * same result object.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.SearchResult
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import io.reactivex.functions.Function

internal class CategoryIdApplier(private val output: ShadeSearchOutput?) :
    Function<SearchResult, SearchResult> {
    override fun apply(chooserResult: SearchResult): SearchResult {
        // The output must be non-null here. Without a category, the filter falls back to -2L.
        chooserResult.setCategoryFilter(if (output!!.hasCategory()) output.categoryId() else -2L)
        return chooserResult
    }
}
