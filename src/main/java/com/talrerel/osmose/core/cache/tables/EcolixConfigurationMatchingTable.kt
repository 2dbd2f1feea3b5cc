/*
 * Caches the matchings that tie a furniture and a theme to an ecolix option, one row per server
 * record. EcolixOptionTable joins this table on ecolix_option_id to look up option prices by
 * furniture id. Its refresh deletes matchings whose furniture or theme row is gone, then options
 * that no matching refers to.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.EcolixConfigurationMatchingIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class EcolixConfigurationMatchingTable(cacheManager: DatabaseCache) :
    AbstractTable(cacheManager, null) {

    private companion object {
        const val TABLE_NAME = "ecolix_configuration_matching"
    }

    override fun createTable() {
        // ecolix_option_id holds the _id of an ecolix_option row, and EcolixOptionTable's join and
        // orphan cleanup depend on that link. No column here is declared NOT NULL.
        cacheManager.database.execute("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY,furniture_id INTEGER,theme_id INTEGER,ecolix_option_id INTEGER )")
        cacheManager.database.execute(EcolixConfigurationMatchingIndexes.furnitureThemeIndex)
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
        // Each record maps to one TableInsert with one row. The record's id becomes _id, and
        // furniture_id, theme_id and ecolix_option_id are copied as longs.
        return content.map { matching ->
            val contentValues = TypedContentValues()
            val statementArguments: MutableList<TypedContentValues> = ArrayList()
            contentValues.putLong("_id", matching.getLong("id"))
            contentValues.putLong(
                "furniture_id",
                matching.getLong("furniture_id")
            )
            contentValues.putLong("theme_id", matching.getLong("theme_id"))
            contentValues.putLong(
                "ecolix_option_id",
                matching.getLong("ecolix_option_id")
            )
            statementArguments.add(contentValues)
            TableInsert(
                TABLE_NAME,
                statementArguments
            )
        }
    }
}
