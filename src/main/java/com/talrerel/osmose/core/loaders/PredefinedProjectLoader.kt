/*
 * Streams the predefined projects of a set of categories as a Flowable. On subscription, the work
 * runs on the computation scheduler. Categories are indexed by id and one sorted query is made.
 * Each row is mapped to a project, attached to documents and emitted, until the subscriber cancels
 * or the rows run out.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.PredefinedProject
import io.reactivex.Flowable
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers

class PredefinedProjectLoader(instance: DataLayer) : CacheComponent(instance) {

    fun loadPredefinedProjects(categories: Collection<Category>): Flowable<PredefinedProject> {
        return Flowable.create<PredefinedProject>({ subscriber ->
            try {
                val categoriesById = Maps.newHashMap<Long, Category>()
                for (category in categories) {
                    categoriesById[category.id()] = category
                }
                // With no categories, no query runs and the stream only completes.
                if (!categories.isEmpty()) {
                    // The sort order comes from the catalog of the first category only, so all
                    // categories are taken to share one catalog.
                    val predefinedProjects = categories.iterator().next().catalog().sorting().predefinedProjects

                    val predefinedProjectQueries = dataLayer.queries.predefinedProjects()
                    val optional: Optional<Set<Long>> = Optional.of(categoriesById.keys)
                    val row = predefinedProjectQueries.fetchSorted(optional, predefinedProjects)

                    try {
                        val data = PredefinedProject.PredefinedProjectTempData()
                        // Cancellation is checked before each row; with BUFFER, rows the
                        // subscriber has not yet requested are queued.
                        while (!subscriber.isCancelled && row.moveToNext()) {
                            subscriber.onNext(mapProject(row, categoriesById, data))
                        }
                    } finally {
                        row.close()
                    }
                }

                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                // Failures from the query, the mapping or the attaching end the stream with an
                // error instead of completing it.
                subscriber.onError(e)
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.computation())
    }

    private fun mapProject(
        row: DataRow,
        categoriesById: MutableMap<Long, Category>,
        data: PredefinedProject.PredefinedProjectTempData
    ): PredefinedProject {
        data.id = row.getLong(0)
        data.catalog = instance.catalogs.getCatalogById(row.getLong(1))
        data.name = row.getString(2)
        data.reference = row.getString(3)
        data.position = row.getLong(4)
        // The parent is absent when the row's category id is not in the map.
        data.parent = Optional.fromNullable<Category?>(categoriesById[row.getLong(5)])
        val project = PredefinedProject(data)

        DataLayer.documents().attachDocument(project)

        return project
    }
}
