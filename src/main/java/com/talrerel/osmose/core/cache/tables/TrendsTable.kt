/*
 * Owns the trends cache table of ids and positions, filled from server records through
 * TrendMapper. The companion functions read it back. queryTrends opens a cursor over every row,
 * and readTrend turns the current row into a Trend. It loads the trend's photo points from the
 * PPOIS cache and passes the result to DataLayer.documents().attachDocument.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database2.DataCaches
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Trend
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Passes null as the data layer type instead of taking one in the constructor.
 */
class TrendsTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {
    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE trends (_id INTEGER PRIMARY KEY," +
                "position INTEGER )")
    }


    override fun recreateTable(dropIfExist: Boolean) {
        TableUtils.dropTable(cacheManager.database, "trends", dropIfExist)
    }


    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(TrendMapper)
    }

    override val headers: List<Pair<String, String>>
        get() {
        return Lists.newArrayList()
    }

    override val directory: String get() = "trends"

    companion object {

        /**
         * Selects all trends columns, typed as two LONG values; readTrend reads _id at index 0 and
         * position at index 1.
         */
        fun queryTrends(trendsTable: TrendsTable): TypedCursor {
            val query = QueryBuilder.create(50)
                    .selectColumns("trends", false)
                    .from("trends")
                    .toString()
            return trendsTable.cacheManager.database.query(
            query, TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG
        )
        }

        fun readTrend(
        trendsTable: TrendsTable, trendsCursor: TypedCursor
    ): Trend {
            val id = trendsCursor.getLong(0)
            val position = trendsCursor.getLong(1)
            val ppoiCache =
            DataCaches.databaseCaches
                    .fetch(CacheType.PPOIS) as PhotoPointsOfInformationTable
            // Runs a separate lookup in the PPOIS table for every trend row read.
            val ppois = ppoiCache.getByTrendId(id)
            val trend = Trend(id, position, ppois)
            DataLayer.documents().attachDocument(trend)
            return trend
        }
    }
}
