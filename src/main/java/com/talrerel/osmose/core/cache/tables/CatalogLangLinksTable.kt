/*
 * Creates and maintains the catalog_lang_links cache table, which links a catalog to a language
 * and a fallback language, and turns each incoming record into a one-row TableInsert for it.
 * createTable builds the table and adds the catalog_id index from CatalogLangLinkIndexes.
 * recreateTable drops the table by the name that directory returns. executeCall maps the stream
 * record by record, so the columns the mapper writes must match the CREATE statement.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.CatalogLangLinkIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

class CatalogLangLinksTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE catalog_lang_links (_id INTEGER PRIMARY KEY,catalog_id INTEGER,lang_id INTEGER,fallback_lang_id INTEGER )")
        cacheManager.database.execute(CatalogLangLinkIndexes.catalogIdIndex)
    }

    override val directory: String
        get() = "catalog_lang_links"

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * Mapping is lazy: nothing is read until the returned Flowable is subscribed, and each input
     * record yields exactly one TableInsert whatever the call is.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(CatalogLangLinksMapper)
    }

    /**
     * Stateless singleton, so one instance serves every stream. The record's id becomes the _id
     * primary key, and each insert carries a list holding only this one set of values.
     */
    private object CatalogLangLinksMapper : Function<ValueMap, TableInsert> {
        override fun apply(link: ValueMap): TableInsert {
            val columns = TypedContentValues()
            val notes = ArrayList<TypedContentValues>()
            columns.putLong("_id", link.getLongOrDefault("id"))
            columns.putLong("catalog_id", link.getLongOrDefault("catalog_id"))
            columns.putLong("lang_id", link.getLongOrDefault("lang_id"))
            columns.putLong("fallback_lang_id", link.getLong("fallback_lang_id"))
            notes.add(columns)
            return TableInsert("catalog_lang_links", notes)
        }
    }
}
