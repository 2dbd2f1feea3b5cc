/*
 * Caches server capture records in a local server_captures table and reads them back filtered by
 * capture id or category set and sorted. createTable builds the table with an index on catalog_id,
 * executeCall turns each incoming ValueMap into a one-row TableInsert, and fetchSorted assembles a
 * SELECT with QueryBuilder and runs it with a fixed list of column types. That type list follows
 * the fourteen table columns in CREATE TABLE order plus one extra LONG for the category column, so
 * a column change has to be made in createTable, executeCall and that list together.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.OptionalSetQueries
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Serves OptionalSetQueries through fetchSorted, in which both the capture id and the category set
 * may be absent.
 */
class ServerCaptureTable(cacheManager: DatabaseCache, dataLayerType: DataLayer.DataLayerType?) :
    AbstractTable(cacheManager, dataLayerType), OptionalSetQueries {
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE server_captures (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "description TEXT," +
                "catalog_id INTEGER," +
                "focal_length REAL," +
                "sensor_height REAL," +
                "position_x REAL," +
                "position_y REAL," +
                "position_z REAL," +
                "rotation_w REAL," +
                "rotation_x REAL," +
                "rotation_y REAL," +
                "rotation_z REAL," +
                "position REAL " +
                ")",
        )
        // An ascending index on catalog_id, so lookups by catalog do not scan the whole table.
        cacheManager.database.execute(
            "CREATE INDEX server_captures_catalog_id_idx ON server_captures(catalog_id ASC)",
        )
    }

    override fun recreateTable(ifExists: Boolean) {
        // Only drops server_captures, passing ifExists through to TableUtils.dropTable; the table
        // is not rebuilt here.
        TableUtils.dropTable(cacheManager.database, "server_captures", ifExists)
    }

    /**
     * Each emitted ValueMap becomes one TableInsert holding one row. name and description come
     * from the translations resolved by forItem, while the geometry fields and position use the
     * OrDefault getters, unlike _id and catalog_id, which use plain getLong.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> =
        content.map { capture: ValueMap ->
            val item = TypedContentValues()
            val contents = ArrayList<TypedContentValues>()
            val itemTranslations = AbstractTable.forItem(capture)

            item.putLong("_id", capture.getLong("id"))
            item.putString("name", itemTranslations.findTranslation("name"))
            item.putString("description", itemTranslations.findTranslation("description"))
            item.putLong("catalog_id", capture.getLong("catalog_id"))
            item.putDouble("focal_length", capture.getDoubleOrDefault("focal_length"))
            item.putDouble("sensor_height", capture.getDoubleOrDefault("sensor_height"))
            item.putDouble("position_x", capture.getDoubleOrDefault("position_x"))
            item.putDouble("position_y", capture.getDoubleOrDefault("position_y"))
            item.putDouble("position_z", capture.getDoubleOrDefault("position_z"))
            item.putDouble("rotation_w", capture.getDoubleOrDefault("rotation_w"))
            item.putDouble("rotation_x", capture.getDoubleOrDefault("rotation_x"))
            item.putDouble("rotation_y", capture.getDoubleOrDefault("rotation_y"))
            item.putDouble("rotation_z", capture.getDoubleOrDefault("rotation_z"))
            // Written as a long and read back as ColumnType.LONG in fetchSorted.
            item.putLong("position", capture.getLongOrDefault("position"))

            contents.add(item)
            // The table name must match the one in createTable.
            TableInsert("server_captures", contents)
        }

    override val directory get() = "server_captures"

    /**
     * Builds a new empty list on every read.
     */
    override val headers: List<Pair<String, String>> get() = Lists.newArrayList<Pair<String, String>>()

    /**
     * With no category set the result rows carry a constant -1 in the last column. With
     * categoryIds {3, 7}, the inner join yields one row per matching link, so a capture linked to
     * both categories comes back twice, once with 3 and once with 7.
     */
    override fun fetchSorted(
        serverCaptureId: Optional<Long>,
        categoryIds: Optional<Set<Long>>,
        sorting: SortingOrder,
    ): DataRow {
        val query = QueryBuilder.create(140)
            .selectColumns("server_captures", false)
            .also {
                if (categoryIds.isPresent) {
                    // The extra column keeps every result row fifteen columns wide in both
                    // branches, which is what the fixed ColumnType list in the query call expects.
                    it.selectColumns("category_capture_links", false, "category_id")
                } else {
                    // Placeholder category column when no category filter is given
                    it.selectValue(-1L)
                }
            }
            .from("server_captures")
            .also {
                if (categoryIds.isPresent) {
                    it.innerJoin(
                        Join("category_capture_links", "capture_id", "server_captures", "_id")
                            .onIn("category_capture_links", "category_id", categoryIds.get()),
                    )
                }
            }
            .also {
                if (serverCaptureId.isPresent) {
                    it.whereLong("server_captures", "_id", serverCaptureId.get())
                }
            }
            .also {
                // POSITION sorts ascending, and the two name orders sort by name; any other
                // SortingOrder falls back to name ascending.
                when (sorting) {
                    SortingOrder.POSITION -> it.orderBy("server_captures", "position", QueryBuilder.SortOrder.ASC)
                    SortingOrder.NAME_DSC -> it.orderBy("server_captures", "name", QueryBuilder.SortOrder.DESC)
                    SortingOrder.NAME_ASC -> it.orderBy("server_captures", "name", QueryBuilder.SortOrder.ASC)
                    else -> it.orderBy("server_captures", "name", QueryBuilder.SortOrder.ASC)
                }
            }
        // Thirteen table columns, then position as LONG, then the category id or the -1
        // placeholder as the final LONG.
        return cacheManager.database.query(
            query.toString(),
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.LONG,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL,
            ColumnType.LONG,
            ColumnType.LONG,
        )
    }
}
