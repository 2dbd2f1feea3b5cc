/*
 * Caches ecolix options, keeping only color nodes, and serves price lookups by furniture id
 * through IdListQueries. executeCall turns each server record into a one-row insert, or an empty
 * insert when it is not a color node. fetchByIds joins stored options with
 * ecolix_configuration_matching to return furniture, theme, article and price data. refresh
 * removes matchings whose furniture or theme is missing, then options without a matching. If
 * ecolix_configuration_matching is empty when refresh runs, every option row is deleted.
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
import com.talrerel.osmose.core.database.index.tables.EcolixOptionIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.IdListQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class EcolixOptionTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
    AbstractTable(cacheManager, dataLayerType), IdListQueries {

    private companion object {
        const val TABLE_NAME = "ecolix_option"
    }

    override fun createTable() {
        // executeCall writes only _id, current_article_id, price, ecopart_amount and node_type.
        // The remaining columns of a cached row stay NULL.
        cacheManager.database.execute("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY,name TEXT,full_name TEXT,description TEXT,catalog_id INTEGER,color_reference TEXT,current_article_id TEXT,current_id INTEGER,parent_id INTEGER,price REAL,promo_price REAL,ecopart_code TEXT,ecopart_rate_code TEXT,ecopart_amount REAL,node_type TEXT )")
        cacheManager.database.execute(EcolixOptionIndexes.currentArticleIndex)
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
        return content.map { option ->
            val nodeType = option.getStringOrDefault("node_type")
            // Only color nodes are stored
            if (nodeType != "color") return@map TableInsert(
                TABLE_NAME,
                emptyList()
            )
            val contentValues = TypedContentValues()
            val statementArguments: MutableList<TypedContentValues> = ArrayList()
            contentValues.putLong("_id", option.getLong("id"))
            contentValues.putLong("current_article_id", option.getLong("current_article_id"))
            contentValues.putDouble("price", option.getDouble("price"))
            contentValues.putDouble("ecopart_amount", option.getDouble("ecopart_amount"))
            contentValues.putString("node_type", nodeType)
            statementArguments.add(contentValues)
            TableInsert(
                TABLE_NAME,
                statementArguments
            )
        }
    }

    override fun fetchByIds(optionnableIds: Collection<Long>): DataRow {
        // The id list filters the join condition on ecolix_configuration_matching.furniture_id,
        // not on this table's _id. An option matched to several of the given furnitures comes back
        // once per matching, and an option with no matching for these ids is left out.
        val query =
            QueryBuilder.create(200)
                .selectColumns("ecolix_configuration_matching", true, "furniture_id", "theme_id")
                .selectColumns(TABLE_NAME, true, "current_article_id", "price", "ecopart_amount")
                .from(TABLE_NAME)
                .innerJoin(
                    Join("ecolix_configuration_matching", "ecolix_option_id", TABLE_NAME, "_id")
                        .onIn("ecolix_configuration_matching", "furniture_id", optionnableIds)
                )
        // The five types follow select order: the two matching columns come first, then the three
        // option columns.
        return cacheManager.database.query(
            query.toString(),
            ColumnType.LONG,  // Furniture ID
            ColumnType.LONG,  // Theme ID
            ColumnType.STRING,  // Current article ID
            ColumnType.BIG_DECIMAL,  // Price
            ColumnType.BIG_DECIMAL // Ecopart amount
        )
    }

    /**
     * Each orphan query left-joins the parent table and keeps rows where the parent's _id is null.
     * The cast gives that null argument the type Long? for overload resolution. For example, a
     * matching with furniture_id 7 is selected when furnitures has no row with _id 7.
     */
    override fun refresh() {
        // Remove matchings whose furniture or theme is gone, then options no matching refers to
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            "ecolix_configuration_matching",
            QueryBuilder.create(200)
                .selectColumns("ecolix_configuration_matching", true, "_id")
                .from("ecolix_configuration_matching")
                .leftJoin(Join("furnitures", "_id", "ecolix_configuration_matching", "furniture_id"))
                .whereLong("furnitures", "_id", null as Long?),
            QueryBuilder.create(200)
                .selectColumns("ecolix_configuration_matching", true, "_id")
                .from("ecolix_configuration_matching")
                .leftJoin(Join("themes", "_id", "ecolix_configuration_matching", "theme_id"))
                .whereLong("themes", "_id", null as Long?)
        )
        // This runs after the matching cleanup, so options whose only matchings were just removed
        // are deleted in the same refresh, along with options that never had a matching.
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            TABLE_NAME,
            QueryBuilder.create(200)
                .selectColumns(TABLE_NAME, true, "_id")
                .from(TABLE_NAME)
                .leftJoin(
                    Join("ecolix_configuration_matching", "ecolix_option_id", TABLE_NAME, "_id")
                )
                .whereLong("ecolix_configuration_matching", "_id", null as Long?)
        )
    }
}
