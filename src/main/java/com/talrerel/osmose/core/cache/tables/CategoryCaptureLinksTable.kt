/*
 * Creates the category_capture_links cache table, which pairs a category_id with a capture_id, and
 * turns each incoming record into a one-row TableInsert for it. Both link columns are indexed.
 * CategoriesTable's link filters query this table by category_id to derive the capture flag of
 * each category. recreateTable drops the table by the name that directory returns.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

class CategoryCaptureLinksTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

    override fun createTable() {
        cacheManager.database
            .execute("CREATE TABLE category_capture_links (_id INTEGER PRIMARY KEY,category_id INTEGER,capture_id INTEGER )")
        // The category_id index can serve the correlated EXISTS subquery that category searches
        // run for each category row, and the capture_id index serves lookups from the capture
        // side.
        cacheManager.database.execute("CREATE INDEX category_capture_links_category_id_idx ON category_capture_links(category_id ASC)")
        cacheManager.database.execute("CREATE INDEX category_capture_links_capture_id_idx ON category_capture_links(capture_id ASC)")
    }

    override val directory: String
        get() = "category_capture_links"

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * The api call is not inspected, so every call type goes through the same mapper. Mapping is
     * lazy, and each record yields exactly one TableInsert.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(CategoryCaptureLinksMapper)
    }

    /**
     * Stateless singleton shared by every stream. The record's id becomes the _id primary key, and
     * the insert's list holds only this one set of values.
     */
    private object CategoryCaptureLinksMapper : Function<ValueMap, TableInsert> {
        override fun apply(link: ValueMap): TableInsert {
            val columns = TypedContentValues()
            val monkeys = ArrayList<TypedContentValues>()

            columns.putLong("_id", link.getLong("id"))
            columns.putLong("category_id", link.getLong("category_id"))
            columns.putLong("capture_id", link.getLong("capture_id"))

            monkeys.add(columns)
            return TableInsert("category_capture_links", monkeys)
        }
    }
}
