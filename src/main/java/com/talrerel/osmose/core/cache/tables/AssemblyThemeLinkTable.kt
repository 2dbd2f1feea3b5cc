/*
 * Keeps a cache table linking themes to accessories and locations, filled from API content and
 * read back per theme. executeCall turns each incoming ValueMap into a one-row TableInsert through
 * LinkRowMapper, which renames the API keys to the table's columns. fetchById reads the links of
 * one theme joined with accessory data, and release prunes links whose theme row is gone.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.IdQueries
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

class AssemblyThemeLinkTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), IdQueries {
    /**
     * Only theme_id and location_id get an index; theme_id is the column fetchById filters on and
     * the column release joins themes on.
     */
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_theme_links (_id INTEGER PRIMARY KEY,theme_id INTEGER,location_id INTEGER,accessory_id INTEGER )"
        )
        cacheManager.database.execute(
            "CREATE INDEX assembly_theme_links_theme_id_idx ON assembly_theme_links(theme_id ASC)"
        )

        cacheManager.database.execute(
            "CREATE INDEX assembly_theme_links_location_id_idx ON assembly_theme_links(location_id ASC)"
        )
    }

    override fun recreateTable(force: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, force)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        // The call is not used; each emitted map yields exactly one insert, so the output stream
        // has as many elements as the input.
        return content.map(LinkRowMapper)
    }

    override val headers: List<Pair<String, String>>
        get() {
        val headers = Lists.newArrayList<Pair<String, String>>()

        return headers
    }

    /**
     * The id is matched against theme_id, not the link's own _id, so the result holds all links of
     * that theme; the inner join drops any link whose accessory_id has no row in accessories.
     */
    override fun fetchById(id: Long): DataRow {
        val query = QueryBuilder.create(300)
            .selectColumns(directory, true)
            .selectColumns("accessories", false, "incremental_anchor_id", "reference", "family")
            .from(directory)
            .innerJoin(Join("accessories", "_id", directory, "accessory_id"))
            .whereLong(directory, "theme_id", id)

        // The types are matched to the selected columns by position: four longs, then a boolean
        // and two strings for the accessory columns, so a change to either select needs a change
        // here too.
        return cacheManager.database.query(
            query.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.BOOLEAN,
            ColumnType.STRING,
            ColumnType.STRING
        )
    }

    // Removes links whose theme no longer exists.
    override fun release() {
        // The left join keeps every link; where no theme matches, the theme's _id comes back null,
        // and that null test picks the rows to delete.
        val query = QueryBuilder.create(200)
            .selectColumns(directory, true, "_id")
            .from(directory)
            .leftJoin(Join("assembly_themes", "_id", directory, "theme_id"))
            .whereLong("assembly_themes", "_id", null)

        TableUtils.deleteOrphanRows(cacheManager.database, directory, query)
    }

    override val directory: String
        get() = "assembly_theme_links"

    private object LinkRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(link: ValueMap): TableInsert {
            val contentValues =
                ArrayList<TypedContentValues>()
            val typedContentValues = TypedContentValues()
            typedContentValues.putLong("_id", link.getLong("id"))
            typedContentValues.putLong("theme_id", link.getLong("accessorization_theme_id"))
            typedContentValues.putLong("location_id", link.getLong("accessorization_location_id"))
            typedContentValues.putLong("accessory_id", link.getLong("accessory_id"))
            contentValues.add(typedContentValues)

            return TableInsert("assembly_theme_links", contentValues)
        }
    }
}
