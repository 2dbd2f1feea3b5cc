/*
 * Owns the SQLite cache tables for furnitures: it creates the furnitures table, an FTS4 search
 * table and the accessory_relationships table, feeds them from API calls and answers queries over
 * them. executeCall routes each API call type to FurnitureDataMapper or RawDataBuilder, which
 * produce TableInsert streams. refresh then rebuilds furnitures_search from furnitures and
 * collections, and search joins that table back by rowid. The query methods build SQL text with
 * QueryBuilder and read results through typed column lists that must match the selected columns
 * position by position. All access goes through the database held by the shared cacheManager.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.catalog.sync.RawDataBuilder
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.FurnitureQueries
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.enums.api.ApiType
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType
import com.talrerel.osmose.core.model.enums.fields.FieldType
import com.talrerel.osmose.core.model.enums.fields.FieldableType
import com.talrerel.osmose.core.model.enums.furniture.SearchField
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.Completable

/**
 * Gets cacheManager and the data layer type through AbstractTable and implements the
 * FurnitureQueries reads. It keeps no fields of its own, so every method works directly against
 * cacheManager.database.
 */
class FurnitureTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
    AbstractTable(cacheManager, dataLayerType), FurnitureQueries {

    /**
     * Column order in furnitures matters, because search selects every furnitures column and reads
     * the result by position, so adding, removing or moving a column here also requires a change
     * to the type list in search. Rows come from FurnitureDataMapper, whose put keys must match
     * these names. furnitures_search has a collection_search_name column that furnitures lacks,
     * and refresh fills it from collections.name.
     */
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE furnitures (_id INTEGER PRIMARY KEY," +
                    "reference TEXT," +
                    "name TEXT," +
                    "short_description TEXT," +
                    "description TEXT," +
                    "url TEXT," +
                    "comment_number INTEGER," +
                    "popularity REAL," +
                    "structure_id INTEGER," +
                    "dressing_id INTEGER," +
                    "theme_id INTEGER," +
                    "assembly_id INTEGER," +
                    "collection_id INTEGER," +
                    "price REAL," +
                    "eco_tax REAL," +
                    "symbols TEXT," +
                    "x REAL," +
                    "y REAL," +
                    "z REAL," +
                    "x_overall REAL," +
                    "y_overall REAL," +
                    "z_overall REAL," +
                    "left_excess REAL," +
                    "front_excess REAL," +
                    "up_excess REAL," +
                    "diameter INTEGER," +
                    "volume REAL," +
                    "weight REAL," +
                    "max_load REAL," +
                    "size TEXT," +
                    "materials TEXT," +
                    "colors TEXT," +
                    "provider_name TEXT," +
                    "family TEXT," +
                    "subfamily TEXT," +
                    "parcel_count INTEGER," +
                    "parametric_depth_default REAL," +
                    "parametric_depth_max REAL," +
                    "parametric_depth_min REAL," +
                    "parametric_height_default REAL," +
                    "parametric_height_max REAL," +
                    "parametric_height_min REAL," +
                    "parametric_width_default REAL," +
                    "parametric_width_max REAL," +
                    "parametric_width_min REAL," +
                    "parametric_door_max_width REAL," +
                    "parametric_door_min_width REAL," +
                    "workspace_x REAL," +
                    "workspace_y REAL," +
                    "workspace_z REAL," +
                    "workspace_offset_x REAL," +
                    "workspace_offset_y REAL," +
                    "workspace_offset_z REAL," +
                    "position REAL," +
                    "collision_status TEXT NOT NULL," +
                    "default_product_range INTEGER," +
                    "catalog_id INTEGER " +
                    ")"
        )
        // Indexes structure_id, the column that search, fetchSelected and fetchByFlag join
        // structures on and that fetchCurrent tests for null.
        cacheManager.database.execute("CREATE INDEX furnitures_structure_id_idx ON furnitures(structure_id ASC)")

        /*
         * Full-Text table.
         */
        cacheManager.database.execute("CREATE VIRTUAL TABLE furnitures_search USING fts4(name,reference,collection_search_name,provider_name);")

        /*
        * Relashionships.
        */
        cacheManager.database.execute("CREATE TABLE accessory_relationships (_id INTEGER PRIMARY KEY,parent_id INTEGER,furniture_id INTEGER,accessory_id INTEGER,location_id TEXT,is_default BOOLEAN )")
        // The two indexes cover the pairs parent_id with location_id and accessory_id with
        // furniture_id. In this class, the table is read only by clearCache, through furniture_id.
        cacheManager.database.execute("CREATE INDEX accessory_relationships_parent_idlocation_id_idx ON accessory_relationships(parent_id, location_id )")
        cacheManager.database.execute("CREATE INDEX accessory_relationships_accessory_idfurniture_id_idx ON accessory_relationships(accessory_id, furniture_id ASC)")
    }

    /**
     * Drops the furnitures, search and relationship tables and also category_links, which
     * FurnitureDataMapper fills. force is passed to each TableUtils.dropTable call unchanged.
     */
    override fun recreateTable(force: Boolean) {
        TableUtils.dropTable(cacheManager.database, "furnitures", force)
        TableUtils.dropTable(cacheManager.database, "furnitures_search", force)
        TableUtils.dropTable(cacheManager.database, "accessory_relationships", force)

        TableUtils.dropTable(cacheManager.database, "category_links", force)
    }

    /**
     * Returns a deferred step, so the drops run only when the Completable is subscribed. Only in
     * HOME_BY_ME mode are TempRawData and structures dropped, with force false, and in any other
     * mode it completes without touching the database.
     */
    override fun prepareRefresh(
        apiMode: ApiMode, full: Boolean, serverDiffConfiguration: Map<CacheType, Boolean>
    ): Completable {
        return Completable.fromRunnable(Runnable {
            if (apiMode === ApiMode.HOME_BY_ME) {
                TableUtils.dropTable(cacheManager.database, "TempRawData", false)
                TableUtils.dropTable(cacheManager.database, "structures", false)
            }
        })
    }

    /**
     * Selects how a call's content becomes inserts by ApiType. TALREREL maps each ValueMap through
     * FurnitureDataMapper, HBM_FURNITURES hands the call and content to
     * RawDataBuilder.tempRawDataFromFurnitures, and HBM_FURNITURES_END ignores content and builds
     * from what is already in the database.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        var result: Flowable<TableInsert>? = null

        val type = call.type
        if (type != null) {
            when (type) {
                ApiType.TALREREL -> {
                    result = content.flatMap(FurnitureDataMapper)
                }
                ApiType.HBM_FURNITURES -> {
                    result = RawDataBuilder.tempRawDataFromFurnitures(call, content)
                }
                ApiType.HBM_FURNITURES_END -> {
                    result = RawDataBuilder.rawDataFromDatabase(cacheManager.database)
                }
                else -> {}
            }
        }

        // A null type or any other ApiType leaves result null and reaches the throw. The exception
        // is raised when executeCall is called, not signalled as an error through the Flowable.
        if (result != null) {
            return result
        }

        throw IllegalArgumentException("Unsupported api type : " + call.type)
    }

    /**
     * Lists two child tables, each paired with its furniture_id column, the column that ties their
     * rows to furnitures._id.
     */
    override val headers: List<Pair<String, String>>
        get() {
        val pairs: MutableList<Pair<String, String>> = Lists.newArrayList()
        pairs.add(Pair("category_links", "furniture_id"))
        pairs.add(Pair("accessory_relationships", "furniture_id"))
        return pairs
    }

    /**
     * Builds one SQL query in stages: selected columns, base joins, generic field joins, the
     * full-text join, WHERE filters, the room rule and the ordering. Each absent Optional adds
     * nothing, so with all of them absent and a room rule other than EXCLUDE_ROOMS, every
     * furniture that has a catalog and a company is returned, ordered by sorting.
     */
    override fun search(
        furnitureIds: Optional<List<Long>>,
        furnitureReferences: Optional<List<String>>,
        categoriesIds: Optional<Iterable<Long>>,
        collectionId: Optional<Long>,
        searchValues: Optional<FurnitureSearch>,
        parametricInformation: Optional<ParametricInformation>,
        roomRule: FurnitureDataSource.RoomRule,
        sorting: SortingOrder
    ): DataRow {
        // Column order here sets the cursor positions read by the type list at the end: all
        // furnitures columns, then structures._id and is_room, then companies.display_price, then
        // the category id.
        val builder: QueryBuilder = QueryBuilder.create(2000)
            .selectColumns("furnitures", true)
            .selectColumns("structures", false, "_id", "is_room")
            .selectColumns("companies", false, "display_price")
        // When no categories are given, a constant -1 takes the category id's place, so the row
        // always has 61 columns and the same type list fits both cases.
        if (categoriesIds.isPresent) {
            builder.selectColumns("category_links", false, "category_id")
        }
        else {
            // Placeholder for the category id column.
            builder.selectValue(-1L)
        }
        // The inner joins on catalogs and companies drop any furniture whose catalog_id has no
        // catalog row or whose catalog has no company. The left join on structures keeps
        // furnitures with no structure and leaves structures._id and is_room null for them.
        builder.from("furnitures")
            .leftJoin(QueryBuilder.Join("structures", "_id", "furnitures", "structure_id"))
            .innerJoin(QueryBuilder.Join("catalogs", "_id", "furnitures", "catalog_id"))
            .innerJoin(QueryBuilder.Join("companies", "_id", "catalogs", "company_id"))
        // With several category ids, a furniture linked to more than one of them comes back once
        // per matching link, and each row carries that link's category id.
        if (categoriesIds.isPresent) {
            builder.innerJoin(QueryBuilder.Join("category_links", "furniture_id", "furnitures", "_id"))
        }
        // Search values count only when the FurnitureSearch is activated, and otherwise neither
        // generic nor predefined fields apply.
        if (searchValues.isPresent && searchValues.get().isActivated) {
            val furnitureSearch: FurnitureSearch = searchValues.get()
            val genericFields = furnitureSearch.activatedGenericFields()
            if (!genericFields.isEmpty()) {
                val joins: MutableList<QueryBuilder.Join> = Lists.newArrayList()
                var index = -1
                val conditions: MutableList<QueryBuilder.Condition> = Lists.newArrayList()
                // Aliases start at dynamic_field_link0 because index begins at -1 and is
                // incremented before use.
                for (field in genericFields) {
                    // Each generic field gets its own aliased join on the dynamic field links.
                    val alias = "dynamic_field_link" + ++index
                    val join: QueryBuilder.Join = QueryBuilder.Join(
                            "dynamic_field_link",
                            alias,
                            "fieldable_id",
                            "furnitures",
                            "_id"
                        )
                        .onEquals(alias, "fieldable_type", FieldableType.FURNITURE.serverValue())
                    // conditions is reused across fields, so it is cleared before the current
                    // field's bounds are collected.
                    conditions.clear()
                    when (field.searchType) {
                        FieldSearchType.CONTAINS -> {
                            when (field.type) {
                                FieldType.NUMERIC -> {
                                    // productSheetFieldCondition starts an AND condition on the
                                    // field's product_sheet_field_id, so the value test applies
                                    // only to link rows of that field. The main value is converted
                                    // to Float before the EQUAL comparison.
                                    val condition = productSheetFieldCondition(field, alias)
                                    val numericValue = field.numericMainValue.get()
                                    condition.addFloat(
                                        alias,
                                        "numeric_value",
                                        QueryBuilder.Operator.EQUAL,
                                        numericValue.toFloat()
                                    )
                                    conditions.add(condition)
                                }
                                FieldType.TEXT -> {
                                    val condition = productSheetFieldCondition(field, alias)
                                    // A text CONTAINS search matches the field's main text against
                                    // text_value through addLikeWords.
                                    condition.addLikeWords(alias, "text_value", field.textMainValue.get())
                                    conditions.add(condition)
                                }
                                else -> {
                                    // Any other field type aborts the whole search with
                                    // IllegalArgumentException before the query runs.
                                    throw IllegalArgumentException("Cannot search using type : " + field.type)
                                }
                            }
                        }
                        // Each present bound becomes its own condition that repeats the field id.
                        // For example, min 10 and max 20 give two conditions: field id AND value
                        // >= 10, and field id AND value <= 20. With neither bound, no condition is
                        // added and the field does not filter.
                        FieldSearchType.MINMAX -> {
                            when (field.type) {
                                FieldType.NUMERIC -> {
                                    var condition: QueryBuilder.Condition
                                    var minFloat: Float
                                    if (field.numericMinValue.isPresent) {
                                        condition = productSheetFieldCondition(field, alias)
                                        minFloat = field.numericMinValue.get().toFloat()
                                        condition.addFloat(
                                            alias,
                                            "numeric_value",
                                            QueryBuilder.Operator.MORE_OR_EQUAL,
                                            minFloat
                                        )
                                        conditions.add(condition)
                                    }
                                    if (field.numericMaxValue.isPresent) {
                                        condition = productSheetFieldCondition(field, alias)
                                        minFloat = field.numericMaxValue.get().toFloat()
                                        condition.addFloat(
                                            alias,
                                            "numeric_value",
                                            QueryBuilder.Operator.LESS_OR_EQUAL,
                                            minFloat
                                        )
                                        conditions.add(condition)
                                    }
                                }
                                FieldType.TEXT -> {
                                    // Text bounds follow the same scheme, with >= and <= on
                                    // text_value, so the database's string ordering decides what
                                    // falls inside the range.
                                    if (field.textMinValue.isPresent) {
                                        conditions.add(
                                            productSheetFieldCondition(field, alias).addCondition(
                                                alias, "text_value", QueryBuilder.Operator.MORE_OR_EQUAL, field.textMinValue.get()
                                            )
                                        )
                                    }
                                    if (field.textMaxValue.isPresent) {
                                        conditions.add(
                                            productSheetFieldCondition(field, alias).addCondition(
                                                alias, "text_value", QueryBuilder.Operator.LESS_OR_EQUAL, field.textMaxValue.get()
                                            )
                                        )
                                    }
                                }
                                else -> {
                                    throw IllegalArgumentException("Cannot search using type : " + field.type)
                                }
                            }
                        }
                        else -> {
                            // Only CONTAINS and MINMAX are handled, and any other search type
                            // throws before the query runs.
                            throw IllegalArgumentException("Cannot search using search type : " + field.searchType)
                        }
                    }
                    // Check for conditions.
                    if (!conditions.isEmpty()) {
                        for (condition in conditions) {
                            join.addCondition(condition)
                        }
                        // A join is kept only when its field produced at least one condition, so a
                        // field without bounds adds no join, though its alias number is still used
                        // up.
                        joins.add(join)
                    }
                }
                // All kept joins are inner joins, so a furniture must have a matching
                // dynamic_field_link row for every field that filters.
                for (join in joins) {
                    builder.innerJoin(join)
                }
            }
            // Text fields are collected as (column, text) pairs for the full-text join, while
            // dimension fields go straight into WHERE filters on x, y and z.
            val searchs: MutableList<Pair<String?, String>> = Lists.newArrayList()
            var isSimpleSearch = false
            for (field in furnitureSearch.activatedPredefinedFields()) {
                // predefinedSearchField().get() requires every activated predefined field to have
                // a search field, and an absent one throws.
                when (field.productSheetField.predefinedSearchField().get()) {
                    SearchField.REFERENCE -> {
                        searchs.add(Pair("reference", field.textMainValue.get()))
                    }
                    SearchField.NAME -> {
                        searchs.add(Pair("name", field.textMainValue.get()))
                    }
                    SearchField.PROVIDER -> {
                        searchs.add(Pair("provider_name", field.textMainValue.get()))
                    }
                    SearchField.COLLECTION -> {
                        searchs.add(Pair("collection_search_name", field.textMainValue.get()))
                    }
                    SearchField.SIMPLE_SEARCH -> {
                        // Setting isSimpleSearch affects every collected pair, not only this one.
                        // Once any simple search is present, every term, including a NAME or
                        // REFERENCE term, is matched against all indexed columns.
                        searchs.add(Pair(null, field.textMainValue.get()))
                        isSimpleSearch = true
                    }
                    // Each present bound adds its own WHERE. For instance, min 50 and max 120 keep
                    // rows with 50 <= x <= 120.
                    SearchField.DIMENSION_X -> {
                        if (field.numericMinValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "x",
                                QueryBuilder.Operator.MORE_OR_EQUAL,
                                field.numericMinValue.get().toFloat()
                            )
                        }
                        if (field.numericMaxValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "x",
                                QueryBuilder.Operator.LESS_OR_EQUAL,
                                field.numericMaxValue.get().toFloat()
                            )
                        }
                    }
                    SearchField.DIMENSION_Y -> {
                        if (field.numericMinValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "y",
                                QueryBuilder.Operator.MORE_OR_EQUAL,
                                field.numericMinValue.get().toFloat()
                            )
                        }
                        if (field.numericMaxValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "y",
                                QueryBuilder.Operator.LESS_OR_EQUAL,
                                field.numericMaxValue.get().toFloat()
                            )
                        }
                    }
                    SearchField.DIMENSION_Z -> {
                        if (field.numericMinValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "z",
                                QueryBuilder.Operator.MORE_OR_EQUAL,
                                field.numericMinValue.get().toFloat()
                            )
                        }
                        if (field.numericMaxValue.isPresent) {
                            builder.whereFloat(
                                "furnitures",
                                "z",
                                QueryBuilder.Operator.LESS_OR_EQUAL,
                                field.numericMaxValue.get().toFloat()
                            )
                        }
                    }
                    else -> {
                        // Any other predefined field stops the search with
                        // IllegalArgumentException.
                        throw IllegalArgumentException("Unsuported search field : " + field.productSheetField.predefinedSearchField().get())
                    }
                }
            }
            // The full-text table is joined on rowid, which refresh sets to furnitures._id, so
            // matches line up with furniture rows only while furnitures_search is rebuilt after
            // furnitures changes.
            if (!searchs.isEmpty()) {
                val join: QueryBuilder.Join = QueryBuilder.Join("furnitures_search", "rowid", "furnitures", "_id")
                for (search in searchs) {
                    // A simple search matches the terms against every indexed column.
                    val key: String? = if (isSimpleSearch) null else search.first
                    // Terms go through normalizeKey, as the indexed values do in refresh, so both
                    // sides are compared in the same normalized form. A null result from
                    // normalizeKey makes !! throw.
                    join.matchTerms(
                        "furnitures_search",
                        key,
                        AbstractTable.normalizeKey(search.second)!!
                    )
                }
                builder.innerJoin(join)
            }
        }
        // The category filter depends on category_links being joined above, which happens under
        // the same isPresent check.
        if (categoriesIds.isPresent) {
            val ids: Iterable<Long> = categoriesIds.get()
            builder.whereIn("category_links", "category_id", ids)
        }
        // The id, collection and reference filters are plain WHERE clauses added on top of
        // whatever the search steps already required.
        if (furnitureIds.isPresent) {
            builder.whereIn("furnitures", "_id", furnitureIds.get())
        }
        if (collectionId.isPresent) {
            builder.whereLong("furnitures", "collection_id", collectionId.get())
        }
        if (furnitureReferences.isPresent) {
            builder.whereIn("furnitures", "reference", furnitureReferences.get())
        }
        // Height and width are each compared against the parametric max (>=) and min (<=) columns
        // through orWhereFloat, unlike the other filters, which use the plain where calls.
        if (parametricInformation.isPresent) {
            val info: ParametricInformation = parametricInformation.get()
            builder
                .orWhereFloat(
                    "furnitures",
                    "parametric_height_max",
                    QueryBuilder.Operator.MORE_OR_EQUAL,
                    info.height
                )
                .orWhereFloat(
                    "furnitures",
                    "parametric_height_min",
                    QueryBuilder.Operator.LESS_OR_EQUAL,
                    info.height
                )
                .orWhereFloat(
                    "furnitures",
                    "parametric_width_max",
                    QueryBuilder.Operator.MORE_OR_EQUAL,
                    info.width
                )
                .orWhereFloat(
                    "furnitures",
                    "parametric_width_min",
                    QueryBuilder.Operator.LESS_OR_EQUAL,
                    info.width
                )
        }
        // EXCLUDE_ROOMS keeps two kinds of furniture: those with no structure, seen as the null
        // structures._id left by the left join, and those whose structure has is_room false.
        if (roomRule === FurnitureDataSource.RoomRule.EXCLUDE_ROOMS) {
            builder.whereCondition(
                QueryBuilder.Condition.newOr().addBoolean("structures", "_id", null)
                    .addBoolean("structures", "is_room", false)
            )
        }
        // Any sorting not listed here falls back to name ascending, and POSITION sorts by the
        // position column ascending.
        when (sorting) {
            SortingOrder.NAME_DSC -> {
                builder.orderBy("furnitures", "name", QueryBuilder.SortOrder.DESC)
            }
            SortingOrder.NAME_ASC -> {
                builder.orderBy("furnitures", "name", QueryBuilder.SortOrder.ASC)
            }
            SortingOrder.PRICE_ASC -> {
                builder.orderBy("furnitures", "price", QueryBuilder.SortOrder.ASC)
            }
            SortingOrder.PRICE_DSC -> {
                builder.orderBy("furnitures", "price", QueryBuilder.SortOrder.DESC)
            }
            SortingOrder.POSITION -> {
                builder.orderBy("furnitures", "position", QueryBuilder.SortOrder.ASC)
            }
            else -> {
                builder.orderBy("furnitures", "name", QueryBuilder.SortOrder.ASC)
            }
        }
        return cacheManager.database.query(builder.toString(),
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.INT,
            TypedCursor.ColumnType.FLOAT,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.INT,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.LONG
        )
    }

    /**
     * Starts an AND condition that ties a dynamic_field_link alias to one product sheet field, and
     * callers append the value test to it.
     */
    private fun productSheetFieldCondition(field: FurnitureField, alias: String): QueryBuilder.Condition {
        val condition: QueryBuilder.Condition = QueryBuilder.Condition.newAnd()
            .addLong(alias, "product_sheet_field_id", field.productSheetField.id())
        return condition
    }

    /**
     * Returns one row of catalog statistics: the count of furnitures with a collection_id, the
     * count with a provider_name, then the min and max of x, y and z. Each value is a scalar
     * subquery wrapped in a CAST, INTEGER for the counts and REAL for the dimensions.
     */
    override fun fetchAll(): DataRow {
        var builder: QueryBuilder = QueryBuilder.create(60).selectCount("furnitures", "collection_id", false)
            .from("furnitures").whereNotNull("furnitures", "collection_id")
        builder = QueryBuilder.create(150).selectCast(builder, "INTEGER")
        var sub: QueryBuilder = QueryBuilder.create(60).selectCount("furnitures", "provider_name", false)
            .from("furnitures").whereNotNull("furnitures", "provider_name")
        builder = builder.selectCast(sub, "INTEGER")
        // Dimensions of 0 or below are left out of each min and max, and when no row has a
        // positive value the subquery yields null.
        sub = QueryBuilder.create(60).selectMin("furnitures", "x").from("furnitures")
            .whereLong("furnitures", "x", QueryBuilder.Operator.MORE, 0)
        builder = builder.selectCast(sub, "REAL")
        sub = QueryBuilder.create(60).selectMax("furnitures", "x").from("furnitures")
            .whereLong("furnitures", "x", QueryBuilder.Operator.MORE, 0)
        builder = builder.selectCast(sub, "REAL")
        sub = QueryBuilder.create(60).selectMin("furnitures", "y").from("furnitures")
            .whereLong("furnitures", "y", QueryBuilder.Operator.MORE, 0)
        builder = builder.selectCast(sub, "REAL")
        sub = QueryBuilder.create(60).selectMax("furnitures", "y").from("furnitures")
            .whereLong("furnitures", "y", QueryBuilder.Operator.MORE, 0)
        builder = builder.selectCast(sub, "REAL")
        sub = QueryBuilder.create(60).selectMin("furnitures", "z").from("furnitures")
            .whereLong("furnitures", "z", QueryBuilder.Operator.MORE, 0)
        builder = builder.selectCast(sub, "REAL")
        // The last subquery is added inline. The eight types read the two counts as LONG and the
        // six extremes as BIG_DECIMAL.
        return cacheManager.database.query(
            builder.selectCast(
                QueryBuilder.create(60).selectMax("furnitures", "z").from("furnitures").whereLong("furnitures", "z", QueryBuilder.Operator.MORE, 0),
                "REAL"
            ).toString(), TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.BIG_DECIMAL, TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL, TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL, TypedCursor.ColumnType.BIG_DECIMAL
        )
    }

    /**
     * Lists furnitures whose structure_id is null, with the catalog id reached through
     * category_links and categories. All joins are left joins, so a furniture with no category
     * still appears with a null catalog id, and one in several categories appears once per link.
     */
    override fun fetchCurrent(): DataRow {
        return cacheManager.database.query(
                QueryBuilder.create(200)
                    .selectColumns("furnitures", true, "_id", "name", "reference")
                    .selectColumns("catalogs", true, "_id")
                    .from("furnitures")
                    .leftJoin(
                        QueryBuilder.Join(
                            "category_links",
                            "furniture_id",
                            "furnitures",
                            "_id"
                        )
                    )
                    .leftJoin(
                        QueryBuilder.Join(
                            "categories",
                            "_id",
                            "category_links",
                            "category_id"
                        )
                    )
                    .leftJoin(
                        QueryBuilder.Join(
                            "catalogs",
                            "_id",
                            "categories",
                            "catalog_id"
                        )
                    )
                    .whereLong("furnitures", "structure_id", null)
                    .toString(),
                TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.LONG
            )
    }

    /**
     * Lists furnitures attached to a non-room structure whose theme cannot be resolved, and the
     * inner join on structures already drops those with no structure_id. The first NOT EXISTS
     * drops furnitures with no theme_id whose dressing has a default theme. The second drops those
     * whose theme_id matches an existing theme. What remains are furnitures whose theme_id points
     * at no theme, and furnitures with no theme_id and no default theme for their dressing.
     */
    override fun fetchSelected(): DataRow {
        val builder: QueryBuilder = QueryBuilder.create(200)
            .selectColumns("furnitures", true, "_id", "name", "reference")
            .selectColumns("catalogs", true, "_id")
            .from("furnitures")
            .leftJoin(QueryBuilder.Join("category_links", "furniture_id", "furnitures", "_id"))
            .leftJoin(QueryBuilder.Join("categories", "_id", "category_links", "category_id"))
            .leftJoin(QueryBuilder.Join("catalogs", "_id", "categories", "catalog_id"))
            .innerJoin(
                QueryBuilder.Join("structures", "_id", "furnitures", "structure_id")
                    .onBoolean("structures", "is_room", false)
            ) //TODO : voir pourquoi on prend pas ceux qui  n'ont pas de structure_id
            .whereNotExists(
                QueryBuilder.create(200).selectColumns("themes", true, "_id")
                    .from("themes")
                    .whereLong("furnitures", "theme_id", null)
                    .whereColumnEquals("themes", "dressing_id", "furnitures", "dressing_id")
                    .whereBoolean("themes", "is_default", true)
            )
            .whereNotExists(
                QueryBuilder.create(200).selectColumns("themes", true, "_id")
                    .from("themes")
                    .whereColumnEquals("themes", "_id", "furnitures", "theme_id")
            )
        // Reads the same four columns as fetchCurrent: furniture id, name, reference and catalog
        // id.
        return cacheManager.database.query(
            builder.toString(),
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.LONG
        )
    }

    /**
     * Finds furnitures on non-room structures that lack an ecolix_configuration_matching row. With
     * the flag, each furniture is paired with the default themes of its dressing, so one row comes
     * back per furniture and default theme without a matching entry. Furnitures whose dressing has
     * no default theme are dropped.
     */
    override fun fetchByFlag(withDressingThemes: Boolean): DataRow {
        val builder: QueryBuilder = QueryBuilder.create(200)
            .selectColumns("furnitures", true, "_id", "name", "reference")
            .selectColumns("catalogs", true, "_id")
            .from("furnitures")
            .leftJoin(QueryBuilder.Join("category_links", "furniture_id", "furnitures", "_id"))
            .leftJoin(QueryBuilder.Join("categories", "_id", "category_links", "category_id"))
            .leftJoin(QueryBuilder.Join("catalogs", "_id", "categories", "catalog_id"))
            .innerJoin(
                QueryBuilder.Join("structures", "_id", "furnitures", "structure_id")
                    .onBoolean("structures", "is_room", false)
            ) //TODO : voir pourquoi on prend pas ceux qui  n'ont pas de structure_id
        if (withDressingThemes) {
            val join: QueryBuilder.Join = QueryBuilder.Join("themes", "dressing_id", "furnitures", "dressing_id")
                .onBoolean("themes", "is_default", true)
            builder.innerJoin(join)
                .whereNotExists(
                    QueryBuilder.create(200).selectColumns("ecolix_configuration_matching", true, "_id")
                        .from("ecolix_configuration_matching")
                        .whereColumnEquals("ecolix_configuration_matching", "furniture_id", "furnitures", "_id")
                        .whereColumnEquals("ecolix_configuration_matching", "theme_id", "themes", "_id")
                )
        }
        else {
            // Without the flag, the check uses the furniture's own theme_id. A null theme_id never
            // equals a matching row's theme_id, so such furnitures are always kept.
            builder.whereNotExists(
                QueryBuilder.create(200).selectColumns("ecolix_configuration_matching", true, "_id")
                    .from("ecolix_configuration_matching")
                    .whereColumnEquals("ecolix_configuration_matching", "furniture_id", "furnitures", "_id")
                    .whereColumnEquals("ecolix_configuration_matching", "theme_id", "furnitures", "theme_id")
            )
        }
        return cacheManager.database.query(
            builder.toString(),
            TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.LONG
        )
    }

    /**
     * Deletes furnitures that have neither a category link nor a photo point of information, then
     * deletes relationship rows whose furniture no longer exists. The order matters, because
     * relationships of furnitures removed in the first step are removed in the same call.
     */
    override fun clearCache() {
        //Clean furnitures.
        val builder: QueryBuilder = QueryBuilder.create(200).selectColumns("furnitures", true, "_id")
            .from("furnitures")
            .leftJoin(QueryBuilder.Join("category_links", "furniture_id", "furnitures", "_id"))
            .leftJoin(
                QueryBuilder.Join("photo_points_of_information", "furniture_id", "furnitures", "_id")
            )
            .whereLong("category_links", "_id", null)
            .whereLong("photo_points_of_information", "_id", null)
        TableUtils.deleteOrphanRows(cacheManager.database, "furnitures", builder)

        //Clean relationships.
        val sub: QueryBuilder = QueryBuilder.create(200).selectColumns("accessory_relationships", true, "_id")
            .from("accessory_relationships")
            .leftJoin(
                QueryBuilder.Join("furnitures", "_id", "accessory_relationships", "furniture_id")
            )
            .whereLong("furnitures", "_id", null)
        TableUtils.deleteOrphanRows(cacheManager.database, "accessory_relationships", sub)
    }

    /**
     * Rebuilds the full-text rows from the current furnitures and collections, so it must run
     * after furnitures is filled for search's full-text join to match. Each row gets rowid =
     * furniture _id and the normalized name, reference, provider name and collection name. A
     * furniture with no collection row reads a null collection name from the left join.
     */
    override fun refresh() {
        TableUtils.dropTable(cacheManager.database, "furnitures_search", false)

        val builder: QueryBuilder = QueryBuilder.create(200)
            .selectColumns("furnitures", true, "_id", "name", "reference", "provider_name")
            .selectColumns("collections", false, "name")
            .from("furnitures")
            .leftJoin(QueryBuilder.Join("collections", "_id", "furnitures", "collection_id"))

        val cursor: TypedCursor = cacheManager.database.query(builder.toString(),
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING
        )

        // The cursor is closed in finally even if an insert throws.
        try {
            // index counts the rows in the current batch. The batch is flushed just before the
            // 101st row is added and the remainder after the loop, so 250 furnitures are inserted
            // as batches of 100, 100 and 50.
            var index = 0
            var contents: MutableList<TypedContentValues> = Lists.newArrayList()

            while (cursor.moveToNext()) {
                // Rows are inserted in batches of 100.
                if (index == 100 && !contents.isEmpty()) {
                    insertRows("furnitures_search", contents)
                    contents = Lists.newArrayList()
                    index = 0
                }
                val content: TypedContentValues = TypedContentValues()
                content.putLong("rowid", cursor.getLong(0))
                content.putString("name", AbstractTable.normalizeKey(cursor.getString(1)))
                content.putString("reference", AbstractTable.normalizeKey(cursor.getString(2)))
                content.putString("provider_name", AbstractTable.normalizeKey(cursor.getString(3)))
                content.putString("collection_search_name", AbstractTable.normalizeKey(cursor.getString(4)))
                contents.add(content)
                ++index
            }
            // Flushes the last partial batch, and insertRows returns at once when it is empty, for
            // instance when furnitures has no rows. The 'optimize' insert that follows is the FTS4
            // command that merges the index's internal segments.
            insertRows("furnitures_search", contents)
            // OPTIMIZE
            cacheManager.database.execute("INSERT INTO furnitures_search(furnitures_search) VALUES('optimize');")
        } finally {
            cursor.close()
        }
    }

    /**
     * Inserts one batch into the table named by directory inside a single transaction, with one
     * insert call per row. If any insert throws, setTransactionSuccessful is skipped, and
     * endTransaction in finally closes the transaction without marking it successful. Earlier
     * batches are handled by their own transactions.
     */
    private fun insertRows(directory: String, contents: MutableList<TypedContentValues>) {
        if (contents.isEmpty()) {
            return
        }
        cacheManager.database.beginTransaction()
        try {
            for (content in contents) {
                cacheManager.database.insert(
                    Lists.newArrayList<TableInsert>(
                        TableInsert(directory, Lists.newArrayList(content))
                    )
                )
            }
            cacheManager.database.setTransactionSuccessful()
        } finally {
            cacheManager.database.endTransaction()
        }
    }

    /**
     * Names the main table this class manages.
     */
    override val directory: String get() = "furnitures"
}
