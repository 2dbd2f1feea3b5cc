/*
 * Defines the cache table for dressing configurations, where each server record becomes one row
 * holding its ids and four flags. createTable builds the table and its two lookup indexes.
 * executeCall maps each emitted ValueMap to one TableInsert, so the stream yields as many inserts
 * as it receives records.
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

class DressingConfigurationTable(cacheManager: DatabaseCache) :
    AbstractTable(cacheManager, null) {

    private companion object {
        const val TABLE_NAME = "dressing_configuration"
    }

    override fun createTable() {
        // The server's id is kept as _id, the INTEGER PRIMARY KEY. dressing_id and zone_id each
        // get their own ascending index, so lookups by either column alone can use an index.
        cacheManager.database.execute("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,override BOOLEAN,filterable BOOLEAN,auto_apply_everywhere BOOLEAN,auto_add BOOLEAN )")
        cacheManager.database.execute("CREATE INDEX dressing_configuration_dressing_id_idx ON $TABLE_NAME(dressing_id ASC)")
        cacheManager.database.execute("CREATE INDEX dressing_configuration_zone_id_idx ON $TABLE_NAME(zone_id ASC)")
    }

    override val directory: String get() = TABLE_NAME
    /**
     * Passes keepData unchanged to TableUtils.dropTable. Nothing in this override calls
     * createTable afterwards.
     */
    protected override fun recreateTable(keepData: Boolean) {
        TableUtils.dropTable(
            cacheManager.database,
            TABLE_NAME,
            keepData
        )
    }

    override val headers: List<Pair<String, String>>
        get() {
            // Builds a new empty list on every read, so this table supplies no header pairs.
            return Lists.newArrayList()
        }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map { link ->
            val contentValues = TypedContentValues()
            // The 6 is only the list's initial capacity. The list ends up holding the single row
            // built below.
            val statementArguments: MutableList<TypedContentValues> = ArrayList(6)
            contentValues.putLong("_id", link.getLong("id"))
            contentValues.putLong("dressing_id", link.getLong("dressing_id"))
            contentValues.putLong("zone_id", link.getLong("zone_id"))
            contentValues.putBoolean("override", link.getBoolean("override"))
            contentValues.putBoolean("filterable", link.getBoolean("filterable"))
            contentValues.putBoolean(
                "auto_apply_everywhere",
                link.getBoolean("auto_apply_everywhere")
            )
            contentValues.putBoolean("auto_add", link.getBoolean("auto_add"))
            statementArguments.add(contentValues)
            TableInsert(
                TABLE_NAME,
                statementArguments
            )
        }
    }
}
