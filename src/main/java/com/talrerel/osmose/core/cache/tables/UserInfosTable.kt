/*
 * Owns the user_infos cache table and also drives cache-wide steps. prepareRefresh rebuilds every
 * cache table inside one transaction, and prepareDownload reloads user info through
 * UserIdChangeAction. Both return Completables that do their work only when subscribed. Server
 * payloads become inserts through UserInfosMapper, and fetchDefault reads back the stored user id,
 * autolog text and language.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.DefaultQueries
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.Completable

class UserInfosTable(
        cacheManager: DatabaseCache,
        type: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, type), DefaultQueries {
    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE user_infos (_id INTEGER PRIMARY KEY," +
                "user_id INTEGER," +
                "user_autolog TEXT," +
                "user_language TEXT )")
    }


    override fun recreateTable(dropIfExist: Boolean) {
        TableUtils.dropTable(cacheManager.database, "user_infos", dropIfExist)
    }

    protected override val maxItems: Int
        get() = 105


    /**
     * Dropping cache_state and updating each table share one transaction. A failure anywhere
     * reaches endTransaction without setTransactionSuccessful. serverDiffConfiguration must hold
     * an entry for every CacheType, because a missing one makes !! throw partway through the loop.
     */
    override fun prepareRefresh(
            apiMode: ApiMode, truncate: Boolean, serverDiffConfiguration: Map<CacheType, Boolean>
    ): Completable {
        return Completable.fromAction {
            cacheManager.database.beginTransaction()
            try {
                TableUtils.dropTable(cacheManager.database, "cache_state", false)
                // Every CacheType is visited, user_infos included. Each table gets the shared
                // truncate flag and its own diff flag.
                for (tableType in CacheType.values()) {
                    val table = cacheManager.fetch(tableType)
                    table.updateTable(
                            truncate, serverDiffConfiguration[tableType]!!
                    )
                }
                cacheManager.database.setTransactionSuccessful()
            } finally {
                cacheManager.database.endTransaction()
            }
        }
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(UserInfosMapper)
    }

    override fun prepareDownload(
            apiMode: ApiMode, serverDiffConfiguration: Map<CacheType, Boolean>
    ): Completable {
        return Completable.fromAction(UserIdChangeAction)
    }

    override val headers: List<Pair<String, String>>
        get() {
        return Lists.newArrayList()
    }

    /**
     * The three ColumnType values follow the select order user_id, user_autolog, user_language;
     * the _id column is not read.
     */
    override fun fetchDefault(): DataRow {
        val selectQuery = QueryBuilder.create(40)
                .selectColumns(
                        "user_infos",
                        false,
                        "user_id",
                        "user_autolog",
                        "user_language")
                .from("user_infos")
                .toString()
        val row = cacheManager.database.query(
                selectQuery,
                TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING
        )
        return row
    }

    override val directory: String get() = "user_infos"

    override val alias: String
        get() = "user_infos"
}
