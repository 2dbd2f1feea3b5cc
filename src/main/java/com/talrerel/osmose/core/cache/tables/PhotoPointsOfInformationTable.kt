/*
 * Caches photo points of information, which are x/y positions tied to a furniture id and a trend
 * id. The mapper turns each API ValueMap into one row of photo_points_of_information. getByTrendId
 * reads the rows back for one trend, fully materialised as PhotoPointOfInformation objects. The
 * table has no data layer type and no linked tables.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

class PhotoPointsOfInformationTable(
    cacheManager: DatabaseCache
) : AbstractTable(cacheManager, dataLayerType = null) {
    /**
     * Besides the table, creates ascending indexes on furniture_id and trend_id; getByTrendId
     * filters on trend_id.
     */
    override fun createTable() {
        this.cacheManager.database
            .execute("CREATE TABLE photo_points_of_information (_id INTEGER PRIMARY KEY,x INTEGER,y INTEGER,furniture_id INTEGER,trend_id INTEGER )")
        this.cacheManager.database
            .execute("CREATE INDEX photo_points_of_information_furniture_id_idx ON photo_points_of_information(furniture_id ASC)")
        this.cacheManager.database
            .execute("CREATE INDEX photo_points_of_information_trend_id_idx ON photo_points_of_information(trend_id ASC)")
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        // One TableInsert per incoming item, in stream order.
        return content.map(PhotoPointOfInformationRowMapper)
    }

    override fun recreateTable(ifExists: Boolean) {
        // Drops only this table; its indexes are tied to it, and createTable rebuilds both.
        TableUtils.dropTable(
            this.cacheManager.database,
            "photo_points_of_information",
            ifExists
        )
    }

    override val directory: String get() = "photo_points_of_information"

    /**
     * Selects all rows for trendId and copies them into a list, so the cursor is closed before the
     * list is returned. If no row matches, the result is an empty list.
     */
    fun getByTrendId(trendId: Long): List<PhotoPointOfInformation> {
        var database = this.cacheManager.database
        var columnType =
            QueryBuilder.SqlUtils.create(200).selectColumns(
                "photo_points_of_information", true
            )
                .from("photo_points_of_information")
                .whereLong(
                    "photo_points_of_information",
                    "trend_id", trendId
                )
        // Five INT columns are read by position 0 to 4 and passed in that order to the
        // PhotoPointOfInformation constructor. This relies on them following the CREATE TABLE
        // order: _id, x, y, furniture_id, trend_id.
        val typedCursor: TypedCursor = database.query(
            columnType.toString(),
            TypedCursor.ColumnType.INT, TypedCursor.ColumnType.INT, TypedCursor.ColumnType.INT,
            TypedCursor.ColumnType.INT, TypedCursor.ColumnType.INT
        )
        val newArrayList: MutableList<PhotoPointOfInformation> = ArrayList()
        // The finally block closes the cursor even if reading a row or building an object throws.
        try {
            while (typedCursor.moveToNext()) {
                newArrayList.add(
                    PhotoPointOfInformation(
                        typedCursor.getInt(0),
                        typedCursor.getInt(1),
                        typedCursor.getInt(2),
                        typedCursor.getInt(3),
                        typedCursor.getInt(4)
                    )
                )
            }
        } finally {
            typedCursor.close()
        }
        return newArrayList
    }

    override val headers: List<Pair<String, String>>
        get() {
            return Lists.newArrayList<Pair<String, String>>()
        }

    /**
     * Maps one API item to a single-row TableInsert.
     */
    private object PhotoPointOfInformationRowMapper :
        Function<ValueMap, TableInsert> {
        override fun apply(ppoi: ValueMap): TableInsert {
            val newArrayList: MutableList<TypedContentValues> = ArrayList()
            val tableContent: TypedContentValues = TypedContentValues()
            tableContent.putLong("_id", ppoi.getLong("id"))
            // x and y are written as longs into INTEGER columns but are read back with getInt in
            // getByTrendId.
            tableContent.putLong("x", ppoi.getLong("x"))
            tableContent.putLong("y", ppoi.getLong("y"))
            tableContent.putLong(
                "furniture_id",
                ppoi.getLong("furniture_id")
            )
            tableContent.putLong(
                "trend_id",
                ppoi.getLong("trend_id")
            )
            newArrayList.add(tableContent)
            return TableInsert("photo_points_of_information", newArrayList)
        }
    }
}
