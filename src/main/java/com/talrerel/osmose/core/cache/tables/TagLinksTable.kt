/*
 * Caches tag links, meaning which tag is attached to which item of which kind. createTable builds
 * the table and its two indexes, and recreateTable drops it. executeCall turns each incoming value
 * map into a one-row insert and stores the type as its database value. An item whose taggable type
 * cannot be resolved yields an empty insert instead of an error.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.TagLinkIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Handles tag_links cache table
 * @see [AbstractTable]
 */
class TagLinksTable(cacheManager: DatabaseCache) :
    AbstractTable(cacheManager, null) {

    override val directory: String
        get() = "tag_links"

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    public override fun createTable() {
        //language=SQLite
        cacheManager.database
            .execute(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY,"
                    + "tag_id INTEGER,"
                    + "taggable_id INTEGER,"
                    + "taggable_type TEXT "
                    + ")"
            )
        // The indexes are created after the CREATE TABLE, because they refer to the table that
        // statement makes.
        cacheManager.database.execute(TagLinkIndexes.taggableIndex)
        cacheManager.database.execute(TagLinkIndexes.tagIndex)
    }

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, TABLE, recreate)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {

        return content
            .map { values ->
                val taggableType: Taggable.TaggableType
                // safeFromValue can still throw IllegalArgumentException for an unrecognised type
                // string, so it is guarded here.
                try {
                    taggableType = Taggable.TaggableType.safeFromValue(
                        values.getStringOrDefault("taggable_type")
                    )
                } catch (e: IllegalArgumentException) {
                    // An empty insert drops this one item but keeps the Flowable going, so one bad
                    // row does not stop the whole sync.
                    return@map TableInsert(TABLE, emptyList())
                }

                val cv = TypedContentValues()
                val toreturn = ArrayList<TypedContentValues>()
                // The API's "id" becomes the local primary key.
                cv.putLong("_id", values.getLong("id"))
                cv.putLong("tag_id", values.getLong("tag_id"))
                cv.putLong("taggable_id", values.getLong("taggable_id"))
                // The stored value is dbValue, not the raw API string; ThemesTable.search matches
                // tag links against Taggable.TaggableType.SHADES.dbValue.
                cv.putString("taggable_type", taggableType.dbValue)
                toreturn.add(cv)
                TableInsert(TABLE, toreturn)
            }
    }

    companion object {
        private const val TABLE = "tag_links"
    }
}
