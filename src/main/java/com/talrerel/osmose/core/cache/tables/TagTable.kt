/*
 * Stores tags in the cached tags table and reads them back as ServerTag objects. Rows arrive
 * through executeCall via TagRowMapper. Both public readers go through queryTags, which can limit
 * tags to one catalog and to those linked to given shades through the tag_links table. The readers
 * then walk the cursor with readTag and close it in a finally block. readTag resolves each tag's
 * catalog through DataLayer.catalogs(), so catalogs must be readable whenever tags are.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.ServerTag
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class TagTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

    override fun createTable() {
        cacheManager.database.execute(creationCommand)

        cacheManager.database.execute("CREATE INDEX tags_catalog_id_idx ON tags(catalog_id ASC)")
    }

    override fun recreateTable(fresh: Boolean) {
        TableUtils.dropTable(cacheManager.database, "tags", fresh)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        val mappedData = content.map(TagRowMapper.instance)
        return mappedData
    }

    override val headers: List<Pair<String, String>>
        get() {
        val headers = Lists.newArrayList<Pair<String, String>>()
        return headers
    }

    /**
     * Returns the catalog's tags in the order set by its sorting settings. An empty
     * associatedShadeIds set skips the join and returns every tag of the catalog. A non-empty set
     * keeps only tags linked to those shades.
     */
    fun getTagsForCatalog(
        catalog: Catalog,
        associatedShadeIds: Set<Long>
    ): List<ServerTag> {
        val tags = Lists.newArrayList<ServerTag>()
        val order: SortingOrder = catalog.sorting().tags
        val cursor = queryTags(Optional.of(catalog.id), associatedShadeIds, order)
        // The finally block closes the cursor even when readTag throws partway through.
        try {
            while (cursor.moveToNext()) {
                tags.add(readTag(cursor))
            }
        } finally {
            cursor.close()
        }
        return tags
    }

    /**
     * No catalog filter is applied, so tags of any catalog linked to this one shade are returned,
     * sorted by name ascending.
     */
    fun getTagsForShade(shadeId: Long): List<ServerTag> {
        val tags = Lists.newArrayList<ServerTag>()
        val cursor = queryTags(
            Optional.absent(),
            Sets.newHashSet(shadeId),
            SortingOrder.NAME_ASC
        )
        try {
            while (cursor.moveToNext()) {
                tags.add(readTag(cursor))
            }
        } finally {
            cursor.close()
        }
        return tags
    }

    private fun queryTags(
        catalogId: Optional<Long>,
        associatedShadeIds: Set<Long>,
        order: SortingOrder
    ): TypedCursor {
        val queryBuilder = QueryBuilder.create(300)
            .selectColumns("tags", true)
            .from("tags")
        // The join also requires taggable_type to equal the SHADES value, so links to other
        // taggable kinds do not match even if their taggable_id is in the set.
        if (!associatedShadeIds.isEmpty()) {
            queryBuilder.innerJoin(
                QueryBuilder.Join("tag_links", "tag_id", "tags", "_id")
                    .onIn("tag_links", "taggable_id", associatedShadeIds)
                    .onEquals("tag_links", "taggable_type", Taggable.TaggableType.SHADES.dbValue)
            )
        }
        if (catalogId.isPresent) {
            queryBuilder.whereLong("tags", "catalog_id", catalogId.get())
        }
        // Any SortingOrder other than the three named here falls back to name ascending.
        when (order) {
            SortingOrder.POSITION -> queryBuilder.orderBy("tags", "position", QueryBuilder.SortOrder.ASC)
            SortingOrder.NAME_DSC -> queryBuilder.orderBy("tags", "name", QueryBuilder.SortOrder.DESC)
            SortingOrder.NAME_ASC -> queryBuilder.orderBy("tags", "name", QueryBuilder.SortOrder.ASC)
            else -> queryBuilder.orderBy("tags", "name", QueryBuilder.SortOrder.ASC)
        }
        // Name ascending is always appended after the primary key. For POSITION, tags sharing a
        // position come out by name; for the name orders, it repeats the key and changes nothing.
        queryBuilder.orderBy("tags", "name", QueryBuilder.SortOrder.ASC)
        // The types are positional and match the tags column order, which readTag reads by index 0
        // to 3.
        return cacheManager.database.query(
            queryBuilder.toString(),
            TypedCursor.ColumnType.LONG, // id
            TypedCursor.ColumnType.STRING, // name
            TypedCursor.ColumnType.LONG, // catalog_id
            TypedCursor.ColumnType.INT // position
        )
    }

    override val directory get() = "tags"

    companion object {
        private val creationCommand =
            "CREATE TABLE tags (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name VARCHAR," +
                    "catalog_id INTEGER," +
                    "position INTEGER" +
                    " )"

        /**
         * Reads columns by index in table order: id, name, catalog_id, position. The Catalog
         * object is looked up per row from DataLayer.catalogs() using the stored catalog_id.
         */
        private fun readTag(cursor: TypedCursor): ServerTag {
            val id = cursor.getLong(0)
            val name = cursor.getString(1)
            val catalog = DataLayer.catalogs().getCatalogById(cursor.getLong(2))
            val position = cursor.getInt(3)
            return ServerTag(id, name, catalog, position)
        }
    }
}
