/*
 * Searches and lists facets by included and excluded tag sets, with optional ids, text and
 * favorites filters, and can invalidate or remove a single facet by id.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow

interface FacetQueries {
    fun search(ids: Optional<List<Long>>, onTags: Set<String>, offTags: Set<String>, includedIds: Set<Long>, maybeText: Optional<String>, favoritesOnly: Optional<Boolean>): DataRow
    fun fetchFacets(onTags: Set<String>, offTags: Set<String>): DataRow
    fun fetchFacetsFiltered(onTags: Set<String>, offTags: Set<String>, favoritesOnly: Boolean): DataRow
    fun invalidate(facet: Long)
    fun remove(facet: Long)
    fun refresh()
}
