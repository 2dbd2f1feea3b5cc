/*
 * Caches shades in a local shades table and searches them for one part instance of a
 * configuration, with optional category, tag-group, text and id filters. createTable also builds
 * TempShadeTagLinks, a scratch table that search clears and refills from tag_links before it runs
 * its main query, whenever the search has tags. The main query joins shades to dressing_shade_link
 * for the instance's zone and dressing, adds the optional filters, and chooses its columns,
 * ordering and cursor types from the ShadeSearchMode. refresh removes dressing links and
 * configurations whose dressing has no furniture, and then the shades that no longer have any
 * link, so the order of its three deletions matters.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Condition
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.QueryBuilder.Operator
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.ConfigurationShadeQueries
import com.talrerel.osmose.core.datalayer.cached.ConfigurationShadeQueries.ShadeSearchMode
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Implements ConfigurationShadeQueries; search is its query entry point and refresh its cleanup.
 */
class ShadeTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), ConfigurationShadeQueries {
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE shades (" +
                "_id INTEGER PRIMARY KEY," +
                "name VARCHAR," +
                "price REAL," +
                "catalog_id INTEGER," +
                "reference VARCHAR," +
                "surface REAL," +
                "unit VARCHAR," +
                "description VARCHAR," +
                "categories VARCHAR," +
                "position INTEGER," +
                "family TEXT " +
                ")",
        )
        cacheManager.database.execute(
            "CREATE INDEX shades_catalog_id_idx ON shades(catalog_id ASC)",
        )

        // Filled only by search: one row per shade and tag group, where category holds the group's
        // index in tags(), not a category id.
        cacheManager.database.execute(
            "CREATE TABLE TempShadeTagLinks (" +
                "_id INTEGER PRIMARY KEY," +
                "shade_id INTEGER," +
                "category INTEGER " +
                ")",
        )
        cacheManager.database.execute(
            "CREATE INDEX TempShadeTagLinks_shade_id_idx ON TempShadeTagLinks(shade_id ASC)",
        )
    }

    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(cacheManager.database, "shades", ifExists)
        // Both tables are dropped together, because search needs TempShadeTagLinks whenever tags
        // are present.
        TableUtils.dropTable(cacheManager.database, "TempShadeTagLinks", ifExists)
    }

    /**
     * Maps each ValueMap to a one-row insert into shades. name, description, unit, categories and
     * family are read through the translations, and so is price (through getDouble). _id,
     * catalog_id, reference and surface come straight from the ValueMap, and position uses the
     * OrDefault getter.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> =
        content.map { shade: ValueMap ->
            val item = TypedContentValues()
            val contents = ArrayList<TypedContentValues>()
            val itemTranslations = AbstractTable.forItem(shade)

            item.putLong("_id", shade.getLong("id"))
            item.putString("name", itemTranslations.findTranslation("name"))
            item.putDouble("price", itemTranslations.getDouble("price"))
            item.putLong("catalog_id", shade.getLong("catalog_id"))
            item.putString("reference", shade.getString("reference"))
            item.putString("description", itemTranslations.findTranslation("description"))
            item.putDouble("surface", shade.getDouble("surface"))
            item.putString("unit", itemTranslations.findTranslation("unit"))
            item.putString("categories", itemTranslations.findTranslation("categories"))
            item.putLong("position", shade.getLongOrDefault("position"))
            item.putString("family", itemTranslations.findTranslation("family"))

            contents.add(item)
            TableInsert("shades", contents)
        }

    override val directory get() = "shades"

    override val headers: List<Pair<String, String>> get() = Lists.newArrayList<Pair<String, String>>()

    override fun search(
        shadeId: Optional<Long>,
        target: Configuration,
        instance: PartInstance,
        shadeSearch: ShadeSearch.ShadeSearchOutput,
        requestType: ShadeSearchMode,
        sorting: SortingOrder
    ): DataRow {
        // When the search has no tags, the scratch table keeps whatever an earlier search left in
        // it, but the main query then never reads it.
        if (shadeSearch.hasTags()) {
            // Refill the temporary table with one row per shade and matched tag group
            cacheManager.database.delete("TempShadeTagLinks", null)
            var tagQuery: QueryBuilder? = null
            // For tags() [[4, 5], [9]], this builds two SELECTs: one gives shades tagged 4 or 5
            // with value 0, and the other gives shades tagged 9 with value 1. A shade tagged 5 and
            // 9 therefore gets rows for groups 0 and 1.
            for (i in shadeSearch.tags().indices) {
                val tagIds = shadeSearch.tags()[i]
                val localQuery =
                    QueryBuilder.create(60)
                        .selectColumns("tag_links", true, "taggable_id")
                        .selectValue(i.toLong())
                        .from("tag_links")
                        .whereString("tag_links", "taggable_type", Taggable.TaggableType.SHADES.dbValue)
                        .whereIn("tag_links", "tag_id", tagIds)
                if (tagQuery == null) {
                    tagQuery = localQuery
                } else {
                    // The return value of union is discarded, so this relies on union extending
                    // tagQuery itself.
                    tagQuery.union(localQuery)
                }
            }
            // tagQuery stays null only when tags() has no groups, and then nothing is inserted.
            if (tagQuery != null) {
                val insertQuery =
                    QueryBuilder.create(1000)
                        .insertInto("TempShadeTagLinks", tagQuery, "shade_id", "category")
                cacheManager.database.execute(insertQuery.toString())
            }
        }

        // CLASSIC selects every shade column, IDS_ONLY selects only _id, and FOR_COUNT selects a
        // count over _id; any other mode throws before the query is built.
        val query = QueryBuilder.create(5000)
            .also {
                when (requestType) {
                    ShadeSearchMode.CLASSIC -> it.selectColumns("shades", true)
                    ShadeSearchMode.IDS_ONLY -> it.selectColumns("shades", true, "_id")
                    ShadeSearchMode.FOR_COUNT -> it.selectCount("shades", "_id", true)
                    else -> throw IllegalArgumentException("Unsupported request type : $requestType")
                }
            }
            .from("shades")
            .innerJoin(
                Join("dressing_shade_link", "shade_id", "shades", "_id")
                    .onLong("dressing_shade_link", "zone_id", instance.compatibility().targetId)
                    .onLong("dressing_shade_link", "dressing_id", instance.compatibility().containerId),
            )
            .also { if (shadeSearch.hasCategory() && shadeSearch.categoryId() >= 0) {
                // A negative categoryId is treated as no category filter, even when hasCategory is
                // true.
                it.innerJoin(
                    Join("shade_category_links", "shade_id", "shades", "_id")
                        .onLong("shade_category_links", "shade_category_id", shadeSearch.categoryId()),
                )
            } }
            .also {
                // The EXISTS subquery groups the current shade's scratch rows and applies HAVING
                // with MORE_OR_EQUAL against the number of groups. With two groups, a shade with
                // rows for groups 0 and 1 is compared against 2.
                if (shadeSearch.hasTags()) {
                    // Keep only shades matching every tag group
                    it.whereExists(
                        QueryBuilder.create(80)
                            .selectColumns("TempShadeTagLinks", true, "category")
                            .from("TempShadeTagLinks")
                            .whereColumnEquals("TempShadeTagLinks", "shade_id", "shades", "_id")
                            .groupBy("TempShadeTagLinks", "shade_id")
                            .having(Operator.MORE_OR_EQUAL, shadeSearch.tags().size.toLong()),
                    )
                }
            }
            .also {
                if (shadeSearch.hasText()) {
                    // The search text is applied to name and then to reference, each as a separate
                    // OR group added through orWhereCondition and built by addLikeWords.
                    it.orWhereCondition(
                        Condition.newOr()
                            .addLikeWords("shades", "name", shadeSearch.text()),
                    )
                    it.orWhereCondition(
                        Condition.newOr()
                            .addLikeWords("shades", "reference", shadeSearch.text()),
                    )
                }
            }
            .also { if (shadeId.isPresent) it.whereLong("shades", "_id", shadeId.get()) }

        // A count returns a single row, so ordering is added only for CLASSIC and IDS_ONLY.
        if (requestType != ShadeSearchMode.FOR_COUNT) {
            // Any SortingOrder not listed falls back to name ascending.
            when (sorting) {
                SortingOrder.FAMILY_ASC -> query.orderBy("shades", "family", QueryBuilder.SortOrder.ASC)
                SortingOrder.FAMILY_DSC -> query.orderBy("shades", "family", QueryBuilder.SortOrder.DESC)
                SortingOrder.NAME_DSC -> query.orderBy("shades", "name", QueryBuilder.SortOrder.DESC)
                SortingOrder.POSITION -> query.orderBy("shades", "position", QueryBuilder.SortOrder.ASC)
                SortingOrder.PRICE_ASC -> query.orderBy("shades", "price", QueryBuilder.SortOrder.ASC)
                SortingOrder.PRICE_DSC -> query.orderBy("shades", "price", QueryBuilder.SortOrder.DESC)
                SortingOrder.NAME_ASC -> query.orderBy("shades", "name", QueryBuilder.SortOrder.ASC)
                else -> query.orderBy("shades", "name", QueryBuilder.SortOrder.ASC)
            }
        }
        // The CLASSIC types follow the CREATE TABLE column order: _id, name, price, catalog_id,
        // reference, surface, unit, description, categories, position, family. The count in
        // FOR_COUNT is read as a single LONG.
        val cursor: Array<ColumnType> = when (requestType) {
            ShadeSearchMode.CLASSIC -> arrayOf(
                ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL,
                ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL,
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
                ColumnType.LONG, ColumnType.STRING,
            )
            ShadeSearchMode.IDS_ONLY, ShadeSearchMode.FOR_COUNT -> arrayOf(ColumnType.LONG)
            else -> throw IllegalArgumentException("Unsupported request type : $requestType")
        }
        return cacheManager.database.query(query.toString(), *cursor)
    }

    // Removes links, configurations and shades no longer attached to any furniture
    override fun refresh() {
        // The left join to furnitures on dressing_id followed by a null furnitures._id picks out
        // the link rows whose dressing has no furniture.
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            "dressing_shade_link",
            QueryBuilder.create(200)
                .selectColumns("dressing_shade_link", true, "_id")
                .from("dressing_shade_link")
                .leftJoin(Join("furnitures", "dressing_id", "dressing_shade_link", "dressing_id"))
                .whereLong("furnitures", "_id", null)
        )
        // The same orphan rule as for the links, applied to dressing_configuration rows.
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            "dressing_configuration",
            QueryBuilder.create(200)
                .selectColumns("dressing_configuration", true, "_id")
                .from("dressing_configuration")
                .leftJoin(Join("furnitures", "dressing_id", "dressing_configuration", "dressing_id"))
                .whereLong("furnitures", "_id", null)
        )
        // This runs after the link cleanup, so a shade whose only link was deleted just above
        // finds no dressing_shade_link match and is removed in the same refresh.
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            "shades",
            QueryBuilder.create(200)
                .selectColumns("shades", true, "_id")
                .from("shades")
                .leftJoin(Join("dressing_shade_link", "shade_id", "shades", "_id"))
                .whereLong("dressing_shade_link", "_id", null)
        )
    }
}
