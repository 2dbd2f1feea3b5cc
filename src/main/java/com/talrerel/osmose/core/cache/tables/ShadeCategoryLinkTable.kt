/*
 * Manages the cached shade_category_links table, which holds one row per shade-to-category link.
 * createTable builds the table and then its index, and recreateTable drops the table through
 * TableUtils. executeCall turns the stream of server records into inserts by mapping each record
 * through ShadeCategoryLinkRowMapper. No request headers are added, and the data layer type passed
 * to AbstractTable is null. ShadeCategoryTable.fetchByIds reads this table, so it must be created
 * before categories are looked up by shade.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.ShadeCategoryLinkIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class ShadeCategoryLinkTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {
    override fun createTable() {
        cacheManager.database.execute(creationCommand)

        // The index statement needs the table to exist, so it runs second. CREATE TABLE has no IF
        // NOT EXISTS, so createTable can succeed only on a database without this table.
        cacheManager.database.execute(ShadeCategoryLinkIndexes.shadeCategoryLinksIndex)
    }

    override fun recreateTable(fresh: Boolean) {
        TableUtils.dropTable(cacheManager.database, "shade_category_links", fresh)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        val mappedData = content.map(ShadeCategoryLinkRowMapper.instance)
        return mappedData
    }

    override val headers: List<Pair<String, String>>
        get() {
        // A new empty list is built on every access, so this table contributes no headers.
        val headers = Lists.newArrayList<Pair<String, String>>()
        return headers
    }

    override val directory get() = "shade_category_links"

    companion object {
        /**
         * Column order is shade_category_id then shade_id. This is the reverse of the mapper's put
         * order, which only names columns.
         */
        private val creationCommand =
            "CREATE TABLE shade_category_links (" +
                    "_id INTEGER PRIMARY KEY," +
                    "shade_category_id INTEGER," +
                    "shade_id INTEGER" +
                    " )"
    }
}
