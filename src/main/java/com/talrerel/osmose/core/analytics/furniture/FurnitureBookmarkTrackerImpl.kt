/*
 * Writes bookmark additions or removals through the bookmark storage, then sends one product
 * analytics event per affected furniture, then pushes the ids into the price service toolbox
 * selection. Each public bookmark method chains these three steps with andThen, so each step
 * starts only after the previous one completes, and an error stops the chain. Storage and
 * analytics run on the io scheduler, and completion is delivered on the options' disposable
 * scheduler. trackSearch sends the first non-blank simple-search text as the label of a product
 * search event.
 */
package com.talrerel.osmose.core.analytics.furniture

import com.talrerel.osmose.core.analytics.AnalyticsService
import com.talrerel.osmose.core.analytics.AnalyticsTracker
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.lifecycle.BaseManagedComponent
import com.talrerel.osmose.core.database2.DataCaches.CacheAccess
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.furniture.SearchField
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class FurnitureBookmarkTrackerImpl: BaseManagedComponent(), FurnitureBookmarkTracker {
    override fun trackSearch(searchValues: FurnitureSearch) {
        // Takes the first activated predefined field that is SIMPLE_SEARCH and has text that is
        // not blank; a field holding only spaces is skipped.
        val field = searchValues.activatedPredefinedFields().firstOrNull {
            (it.predefined.get() == SearchField.SIMPLE_SEARCH && it.textMainValue.isPresent
                    && !it.textMainValue.get().isBlank())
        }
        // When no field matches, nothing is tracked.
        if (field != null) AnalyticsTracker.trackEventWithLabel(
            AnalyticsService.AnalyticsEvent.PRODUCT_SEARCH,
            field.textMainValue.get()
        )
    }

    override fun addBookmarks(furnitureIds: List<Long>): Completable {
        val completable = CacheAccess.bookmarkStorage.saveBookmarks(furnitureIds)
        return sendAnalyticsFor(
            furnitureIds,
            completable,
            AnalyticsService.AnalyticsAction.BOOKMARK_ADDED
        )
            .andThen(notifyBookmarkChange(furnitureIds))
    }

    override fun removeBookmarks(furnitureIds: List<Long>): Completable {
        val completable = CacheAccess.bookmarkStorage.deleteBookmarks(furnitureIds)
        return sendAnalyticsFor(
            furnitureIds,
            completable,
            AnalyticsService.AnalyticsAction.BOOKMARK_REMOVED
        )
            .andThen(notifyBookmarkChange(furnitureIds))
    }

    companion object {
        private fun sendAnalyticsFor(
            ids: List<Long>,
            dbOperation: Completable,
            action: AnalyticsService.AnalyticsAction
        ): Completable {
            // fromPublisher completes when the furniture stream completes and discards the mapped
            // values, so the map exists only to send one product event per furniture found; ids
            // with no furniture send nothing.
            return dbOperation.subscribeOn(Schedulers.io())
                .andThen(
                    Completable.fromPublisher(
                        DataLayer.furnitures().getFurnituresByIds(ids)
                            .map { furniture: Furniture -> AnalyticsTracker.sendProductEvent(action, furniture) })
                ).subscribeOn(Schedulers.io())
                .observeOn(ConfiguratorController.getOptions().disposable)
        }

        /**
         * The ids are applied when the chain reaches this step, and are skipped when the price
         * service is not ready. removeBookmarks passes the removed ids as well.
         */
        private fun notifyBookmarkChange(ids: List<Long>): Completable {
            return Completable.fromAction {
                if (ConfiguratorController.getPriceService().isReady()) {
                    ConfiguratorController.getPriceService().toolbox.setSelectedIds(ids)
                }
            }
        }
    }
}
