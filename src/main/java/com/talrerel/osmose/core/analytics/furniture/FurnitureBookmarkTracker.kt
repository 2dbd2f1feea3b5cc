/*
 * Declares how furniture bookmarks are saved and deleted as Completables, and how a furniture
 * search is reported to analytics.
 */
package com.talrerel.osmose.core.analytics.furniture

import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import io.reactivex.Completable

interface FurnitureBookmarkTracker {
    fun addBookmarks(furnitureIds: List<Long>): Completable

    fun removeBookmarks(furnitureIds: List<Long>): Completable

    fun trackSearch(searchValues: FurnitureSearch)
}
