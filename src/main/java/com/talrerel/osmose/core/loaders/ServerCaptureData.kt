/*
 * Turns server capture rows into ServerCapture objects, either streamed for a set of categories or
 * looked up singly by id. streamCaptures builds a cold Flowable that queries on the computation
 * scheduler each time it is subscribed, emitting captures in the catalog's sort order until the
 * rows run out or the subscriber cancels. Both paths map rows through fillCapture, which reads
 * fixed column positions, resolves the catalog and parent category, and attaches documents to
 * every capture it builds.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.ServerCapture
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

class ServerCaptureData internal constructor(
    instance: DataLayer
) : CacheComponent(
    instance
) {
    /**
     * The query only runs once subscribed, and again on every new subscription.
     */
    fun streamCaptures(categories: Collection<Category>): Flowable<ServerCapture> {
        return Flowable.create<ServerCapture>(
            { subscriber: FlowableEmitter<ServerCapture> ->
                try {
                    // Categories are indexed by id so fillCapture can resolve each row's parent;
                    // with duplicate ids, the last one wins.
                    val categoriesById: MutableMap<Long, Category> = Maps.newHashMap()
                    for (category in categories) {
                        categoriesById[category.id()] = category
                    }
                    // An empty collection skips the query and just completes the stream.
                    if (!categories.isEmpty()) {
                        // All categories are expected to share the catalog whose sorting is used
                        val sorting = categories.iterator().next().catalog().sorting().serverCaptures
                        val databaseCaptures = database.serverCaptures()
                        // Rows are restricted to the given category ids and ordered by the
                        // catalog's capture sorting.
                        val databaseIds: DataRow = databaseCaptures.fetchSorted(Optional.absent(), Optional.of(categoriesById.keys), sorting)
                        try {
                            val tempData = ServerCapture.ServerCaptureTempData()
                            // Checking cancellation before each row stops the reads as soon as the
                            // subscriber goes away.
                            while (!subscriber.isCancelled && databaseIds.moveToNext()) {
                                subscriber.onNext(fillCapture(databaseIds, categoriesById, tempData))
                            }
                        } finally {
                            // Closed on normal end, on cancel, and when a row fails to map.
                            databaseIds.close()
                        }
                    }
                    // Completion is only signalled to a subscriber that is still active.
                    if (!subscriber.isCancelled) {
                        subscriber.onComplete()
                    }
                } catch (e: Exception) {
                    // Any failure, whether from the query or while mapping a row, ends the stream
                    // through onError.
                    subscriber.onError(e)
                }
            },
            BackpressureStrategy.BUFFER
        ).subscribeOn(Schedulers.computation())
    }

    /**
     * Returns null when no row has the id; the capture's parent is always absent because no
     * categories are supplied.
     */
    fun findCapture(id: Long): ServerCapture? {
        val databaseCaptures = database.serverCaptures()
        // Only the id filter matters here, and the name sort just fills the required argument.
        val databaseCapture: DataRow = databaseCaptures.fetchSorted(Optional.of(id), Optional.absent(), SortingOrder.NAME_ASC)
        try {
            return if (databaseCapture.moveToNext()) fillCapture(
                databaseCapture, emptyMap<Long, Category>(), ServerCapture.ServerCaptureTempData()
            ) else null
        } finally {
            databaseCapture.close()
        }
    }

    /**
     * The shared temp holder is overwritten on every call before a new capture is built from it.
     */
    private fun fillCapture(
        databaseCapture: DataRow,
        categories: Map<Long, Category>,
        tempData: ServerCapture.ServerCaptureTempData
    ): ServerCapture {
        tempData.id = databaseCapture.getLong(0)
        tempData.name = databaseCapture.getString(1)
        tempData.description = databaseCapture.getString(2)
        // Column 3 holds the catalog id, resolved through the data layer's catalog lookup.
        tempData.catalog = instance.catalogs.getCatalogById(databaseCapture.getLong(3))
        tempData.focalLength = databaseCapture.getDecimal(4)
        tempData.sensorHeight = databaseCapture.getDecimal(5)
        tempData.positionX = databaseCapture.getDecimal(6)
        tempData.positionY = databaseCapture.getDecimal(7)
        tempData.positionZ = databaseCapture.getDecimal(8)
        tempData.rotationW = databaseCapture.getDecimal(9)
        tempData.rotationX = databaseCapture.getDecimal(10)
        tempData.rotationY = databaseCapture.getDecimal(11)
        tempData.rotationZ = databaseCapture.getDecimal(12)
        tempData.position = databaseCapture.getLong(13)
        // The parent is absent when column 14 names a category outside the supplied map.
        tempData.parent = Optional.fromNullable(categories[databaseCapture.getLong(14)])
        val capture = ServerCapture(tempData)
        // Every built capture also gets its documents attached.
        DataLayer.documents().attachDocument(capture)
        return capture
    }

    private val database
        get() = dataLayer.queries
}
