/*
 * Caches categories and their furniture links in SQLite tables and answers category lookups by
 * building SQL through QueryBuilder. executeCall picks how records are imported by api type:
 * Talrerel rows go through CategoryMapper and HBM rows through CategorySync. Both read paths call
 * addLinkFilters after choosing the base columns and before from, so every result row ends with
 * three link flags, and the column type lists passed to query must follow that order. search
 * always needs a catalog, given or found through DataLayer, to choose the sort order.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder.ASC
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder.DESC
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.BOOLEAN
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.CategoryIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.catalog.sync.CategorySync
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.CatalogQueries
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.enums.api.ApiType
import com.talrerel.osmose.core.model.enums.category.ParametricEntryPoint
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.util.PhotoStyle
import io.reactivex.Flowable
import io.reactivex.Completable
import io.reactivex.functions.Function

class CategoriesTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), CatalogQueries {

    /**
     * Computed once when the table is built: true when the info provider does not hide empty
     * categories. isEmpty returns this value unchanged.
     */
    private var cacheable: Boolean = !DataProviderHolder.infoProviderAccess.hideEmptyCategories()

    override fun createTable() {
        // search reads these 16 columns in this order through its type list, so adding or moving a
        // column also means changing that list.
        cacheManager.database.execute("CREATE TABLE categories (_id INTEGER PRIMARY KEY,parent_id INTEGER,name TEXT,reference TEXT,has_furnitures BOOLEAN,has_captures BOOLEAN,has_predefined_projects BOOLEAN,main_category BOOLEAN,catalog_id INTEGER,position INTEGER,short_name TEXT,subtitle TEXT,photo_style TEXT,parametric_entry_point TEXT,children_order TEXT,url TEXT )")

        cacheManager.database.execute(CategoryIndexes.parentIdIndex)
        cacheManager.database.execute(CategoryIndexes.catalogIdIndex)
        cacheManager.database.execute(CategoryIndexes.mainCategoryIndex)

        // CategoryLinks
        cacheManager.database.execute("CREATE TABLE category_links (_id INTEGER PRIMARY KEY,category_id INTEGER,furniture_id INTEGER )")
        // category_links is created together with categories. Its category_id index serves the
        // furniture flag subquery, and its furniture_id index serves the join in search.
        cacheManager.database.execute("CREATE INDEX category_links_category_id_idx ON category_links(category_id ASC)")
        cacheManager.database.execute("CREATE INDEX category_links_furniture_id_idx ON category_links(furniture_id ASC)")
    }

    override val directory: String
        get() = "categories"

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * Drops TempRawData without recreating it and ignores all three arguments. Because
     * Completable.fromRunnable is used, the drop only runs when the returned Completable is
     * subscribed.
     */
    override fun prepareRefresh(
        apiMode: ApiMode,
        refresh: Boolean,
        serverDiffConfiguration: Map<DatabaseCache.CacheType, Boolean>
    ): Completable = Completable.fromRunnable(Runnable { TableUtils.dropTable(cacheManager.database, "TempRawData", false) })

    override fun isEmpty(): Boolean = cacheable

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        // Talrerel rows map one record per category; the two HBM calls hand the stream to
        // CategorySync, and any other api type fails with IllegalArgumentException.
        return when (call.type) {
            ApiType.TALREREL -> content.map(CategoryMapper.INSTANCE)
            ApiType.HBM_CATEGORIES -> CategorySync.mapCategories(content)
            ApiType.HBM_CATEGORIES_TRANSLATIONS -> CategorySync.importTranslations(cacheManager.database, content)
            else -> throw IllegalArgumentException("Unsupported api type : ${call.type}")
        }
    }

    /**
     * Matches on parent_id, so the given id selects the child categories of that id. Each row
     * holds _id followed by the three link flags, hence the LONG and three BOOLEAN types.
     * addLinkFilters must run before from so its casts come after _id.
     */
    override fun fetchById(id: Long): DataRow {
        val query = QueryBuilder.create(500)
            .selectColumns("categories", false, "_id")
        addLinkFilters(query)
        query.from("categories")
            .whereLong("categories", "parent_id", id)

        return cacheManager.database.query(
            query.toString(),
            LONG, BOOLEAN, BOOLEAN, BOOLEAN
        ) as DataRow
    }

    override fun search(
        categoryId: Optional<Long>,
        categoryReference: Optional<String>,
        catalog: Optional<Catalog>,
        parentId: Optional<Long>,
        furnitureId: Optional<Long>,
        mainCategory: Boolean
    ): DataRow {
        // Without an explicit catalog, the one from findCatalog(false) is used, and the !! throws
        // if that call returns null. This fallback only chooses the sort order, because the
        // catalog_id filter below is added only for an explicit catalog.
        val catalogValue = if (catalog.isPresent) {
            catalog.get()
        } else {
            DataLayer.catalogs().findCatalog(false)!!
        }
        val categoryOrder = catalogValue.sorting().categories

        val query = QueryBuilder.create(600)
            .selectColumns("categories", true)
        addLinkFilters(query)
        query.from("categories")

        if (furnitureId.isPresent) {
            // The inner join keeps only categories that have a category_links row for this
            // furniture id.
            query.innerJoin(
                QueryBuilder.Join("category_links", "category_id", "categories", "_id")
                    .onLong("category_links", "furniture_id", furnitureId.get())
            )
        }

        if (catalog.isPresent) {
            query.whereLong("categories", "catalog_id", catalogValue.id)
        }

        if (parentId.isPresent) {
            // Any negative parent id is treated as one marker. For example, -5 becomes a parent_id
            // = -1 condition, added through appendOrCondition instead of whereLong.
            if (parentId.get() < 0) {
                query.appendOrCondition(
                    "categories",
                    "parent_id",
                    QueryBuilder.Operator.EQUAL,
                    (-1L).toString()
                )
            } else {
                query.whereLong("categories", "parent_id", parentId.get())
            }
        }

        // A mainCategory of false adds no condition, so it does not exclude main categories.
        if (mainCategory) {
            query.whereBoolean("categories", "main_category", true)
        }

        if (categoryId.isPresent) {
            query.whereLong("categories", "_id", categoryId.get())
        }

        if (categoryReference.isPresent) {
            query.whereString("categories", "reference", categoryReference.get())
        }

        // POSITION sorts by position ascending and NAME_DSC by name descending. NAME_ASC and any
        // other order sort by name ascending.
        when (categoryOrder) {
            SortingOrder.POSITION -> query.orderBy("categories", "position", ASC)
            SortingOrder.NAME_DSC -> query.orderBy("categories", "name", DESC)
            SortingOrder.NAME_ASC -> query.orderBy("categories", "name", ASC)
            else -> query.orderBy("categories", "name", ASC)
        }

        // The 19 types are the 16 category columns in creation order, followed by the three link
        // flags. addLinkFilters selects those flags as INTEGER casts, and they are read back here
        // as BOOLEAN.
        return cacheManager.database
            .query(
                query.toString(),
                LONG, LONG, STRING,
                STRING, BOOLEAN, BOOLEAN, BOOLEAN,
                BOOLEAN, LONG, LONG,
                STRING, STRING, STRING,
                STRING, STRING, STRING,
                BOOLEAN, BOOLEAN, BOOLEAN
            ) as DataRow
    }

    // Selects, as INTEGER columns, whether each category has linked furnitures, captures and predefined projects
    private fun addLinkFilters(query: QueryBuilder) {
        // Each flag is a CASE WHEN EXISTS over a subquery correlated on category_id =
        // categories._id, then cast to INTEGER. They are appended in the order furnitures,
        // captures, predefined projects, and the callers' BOOLEAN types follow that order. All
        // three link tables must exist when the query runs.
        query.selectCast(
            QueryBuilder.create(250)
                .caseWhenExists(
                    QueryBuilder.create(200)
                        .selectColumns("category_links", false, "furniture_id")
                        .from("category_links")
                        .whereColumnEquals("category_links", "category_id", "categories", "_id")
                ), "INTEGER"
        ).selectCast(
            QueryBuilder.create(250)
                .caseWhenExists(
                    QueryBuilder.create(200)
                        .selectColumns("category_capture_links", false, "capture_id")
                        .from("category_capture_links")
                        .whereColumnEquals("category_capture_links", "category_id", "categories", "_id")
                ), "INTEGER"
        ).selectCast(
            QueryBuilder.create(250)
                .caseWhenExists(
                    QueryBuilder.create(200)
                        .selectColumns(
                            "category_predefinedproject_links",
                            false,
                            "predefined_project_id"
                        )
                        .from("category_predefinedproject_links")
                        .whereColumnEquals(
                            "category_predefinedproject_links",
                            "category_id",
                            "categories",
                            "_id"
                        )
                ), "INTEGER"
        )
    }

    /**
     * Stateless holder for the Talrerel mapper. Each record yields a TableInsert for categories
     * that holds exactly one row.
     */
    private object CategoryMapper {
        val INSTANCE: Function<ValueMap, TableInsert> = Function<ValueMap, TableInsert> { category ->
            val values = TypedContentValues()
            val furnitures = ArrayList<TypedContentValues>()
            // name, short_name and url are read through this translator, while every other field
            // is read straight from the record.
            val translator = AbstractTable.forItem(category)

            values.putLong("_id", category.getLong("id"))
            values.putLong("parent_id", category.getLong("parent_id"))
            values.putString("name", translator.findTranslation("name"))
            // Talrerel records never provide a reference, so it is stored as an empty string.
            values.putString("reference", "")
            // A missing flag is stored as false instead of failing the row.
            values.putBoolean("has_furnitures", category.getBoolean("has_furnitures", false))
            values.putBoolean("has_captures", category.getBoolean("has_captures", false))
            values.putBoolean("has_predefined_projects", category.getBoolean("has_predefined_projects", false))
            values.putBoolean("main_category", category.getBoolean("main_category", false))
            values.putLong("catalog_id", category.getLong("catalog_id"))
            // The position column is filled from the record's position2 field.
            values.putLong("position", category.getLong("position2"))
            values.putString("short_name", translator.findTranslation("short_name"))
            values.putString("subtitle", category.getString("subtitle"))
            // photo_style falls back to PARENT_POLICY's server value when photo_scale_policy is
            // missing. The value then passes through safeFromValue and serverValue, so what is
            // stored is a PhotoStyle's server value.
            val defaultStyle = PhotoStyle.PARENT_POLICY.serverValue()
            values.putString("photo_style", PhotoStyle.safeFromValue(category.getStringOrDefault("photo_scale_policy", defaultStyle)).serverValue())
            // parametric_entry_point and children_order are normalised the same way, through
            // safeFromValue, and stored as serverValue strings.
            values.putString("parametric_entry_point", ParametricEntryPoint.safeFromValue(category.getString("parametric_entry_point")).serverValue())
            values.putString("children_order", SortingOrder.safeFromValue(category.getStringOrDefault("children_order")).serverValue())
            values.putString("url", translator.findTranslation("url"))
            furnitures.add(values)
            TableInsert("categories", furnitures)
        }
    }
}
