/*
 * Defines the cache table that links a dressing and a zone to a shade, one row per server link
 * record. createTable sets up the table and two indexes. executeCall turns each incoming ValueMap
 * into a TableInsert carrying exactly one row with the four id columns.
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

class DressingShadeLinkTable(cacheManager: DatabaseCache) :
    AbstractTable(cacheManager, null) {

    private companion object {
        const val TABLE_NAME = "dressing_shade_link"
    }
    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,shade_id INTEGER )")
        // The composite index leads with zone_id. It can serve filters on zone_id alone or on
        // zone_id together with dressing_id, but not on dressing_id alone.
        cacheManager.database.execute("CREATE INDEX dressing_shade_link_zone_iddressing_id_idx ON $TABLE_NAME(zone_id, dressing_id)")
        cacheManager.database.execute("CREATE INDEX dressing_shade_link_shade_id_idx ON $TABLE_NAME(shade_id ASC)")
    }

    override val directory: String get() = TABLE_NAME
    protected override fun recreateTable(keepData: Boolean) {
        TableUtils.dropTable(
            cacheManager.database,
            TABLE_NAME,
            keepData
        )
    }

    override val headers: List<Pair<String, String>>
        get() {
            return Lists.newArrayList()
        }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        // This runs once per emitted record when the Flowable is consumed. The record's id is
        // stored as _id, and the three foreign ids are copied under the same names.
        return content.map { link ->
            val contentValues = TypedContentValues()
            val statementArguments: MutableList<TypedContentValues> = ArrayList()
            contentValues.putLong("_id", link.getLong("id"))
            contentValues.putLong("dressing_id", link.getLong("dressing_id"))
            contentValues.putLong("zone_id", link.getLong("zone_id"))
            contentValues.putLong("shade_id", link.getLong("shade_id"))
            statementArguments.add(contentValues)
            TableInsert(
                TABLE_NAME,
                statementArguments
            )
        }
    }
}
