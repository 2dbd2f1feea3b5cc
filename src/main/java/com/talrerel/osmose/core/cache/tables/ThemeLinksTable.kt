/*
 * Owns the theme_links cache table, which ties themes to zones and shades. Server records flow
 * through executeCall into ThemeLinkMapper, which yields one insert per record. fetchShades reads
 * links joined to their shades for a set of theme ids. refresh deletes links left behind when
 * their theme row is gone. The column types passed to each query must match the selected columns
 * in order.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.ShadeQueries
import com.talrerel.osmose.core.datalayer.cached.ShadeQueries.ShadeIdMode
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class ThemeLinksTable(
        cacheManager: DatabaseCache,
        type: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, type), ShadeQueries {
    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE theme_links (_id INTEGER PRIMARY KEY," +
                "theme_id INTEGER," +
                "zone_id INTEGER," +
                "shade_id INTEGER )")


        // theme_id is indexed because fetchShades filters on it; shade_id gets no index here.
        cacheManager.database.execute("CREATE INDEX theme_links_theme_id_idx ON theme_links(theme_id ASC)")
        cacheManager.database.execute("CREATE INDEX theme_links_zone_id_idx ON theme_links(zone_id ASC)")
    }

    override fun recreateTable(dropIfExist: Boolean) {
        TableUtils.dropTable(cacheManager.database, "theme_links", dropIfExist)
    }

    override fun executeCall(
            call: ApiCall, content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        return content.map(ThemeLinkMapper)
    }

    override val headers: List<Pair<String, String>>
        get() {
        return Lists.newArrayList()
    }

    override val directory: String get() = "theme_links"

    /**
     * Links are inner-joined to shades, so a link whose shade_id matches no shade row is left out
     * of the result. Only CLASSIC and SHADE_IDS_ONLY are handled; any other mode throws
     * IllegalArgumentException.
     */
    override fun fetchShades(
            themeIds: Collection<Long>, requestType: ShadeIdMode
    ): DataRow {
        val baseQueryBuilder =
                QueryBuilder.create(300).apply {
                    when (requestType) {
                        ShadeIdMode.CLASSIC -> selectColumns("theme_links", true).selectColumns(
                                "shades", false, "reference", "categories", "family"
                        )
                        ShadeIdMode.SHADE_IDS_ONLY -> selectColumns(
                                "theme_links", true, "shade_id"
                        )
                        else -> throw IllegalArgumentException(
                                "Unsupported theme link request type : $requestType"
                        )
                    }
                }.from("theme_links").innerJoin(
                        QueryBuilder.Join("shades", "_id", "theme_links", "shade_id")
                ).whereIn("theme_links", "theme_id", themeIds)

        // Types must line up with the select list. CLASSIC needs four LONG for the theme_links
        // columns, then three STRING for reference, categories and family. SHADE_IDS_ONLY needs a
        // single LONG for shade_id.
        val columns =
                when (requestType) {
                    ShadeIdMode.CLASSIC -> arrayOf(
                            TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG,
                            TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG,
                            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING,
                            TypedCursor.ColumnType.STRING
                    )
                    ShadeIdMode.SHADE_IDS_ONLY -> arrayOf<TypedCursor.ColumnType>(
                            TypedCursor.ColumnType.LONG
                    )
                    else -> throw IllegalArgumentException(
                            "Unsupported theme link request type : $requestType"
                    )
                }
        return cacheManager.database.query(
                baseQueryBuilder.toString(), *columns
        )
    }

    /**
     * The left join keeps every link and leaves the themes columns null when no theme has the
     * link's theme_id. Filtering on a null themes._id therefore selects only the orphaned link
     * ids, and that query is handed to deleteOrphanRows with the table name.
     */
    override fun refresh() {
        // Clean theme links pointing to themes removed
        val cleanQuery =
                QueryBuilder.create(200)
                        .selectColumns("theme_links", true, "_id")
                        .from("theme_links")
                        .leftJoin(QueryBuilder.Join("themes", "_id", "theme_links", "theme_id"))
                        .whereLong("themes", "_id", null)
        TableUtils.deleteOrphanRows(cacheManager.database, "theme_links", cleanQuery)
    }
}
