/*
 * Caches themes and runs theme searches against that cache. createTable builds the themes table
 * and also a scratch table, TempThemeTagLinks. executeCall maps each API item through ThemeMapper.
 * refresh deletes themes whose dressing has no furnitures row, and fetchAll lists themes with no
 * theme_links row. fetchById returns a count and a price total for one dressing. search first
 * refills the scratch table with the themes that match each tag group, then builds one filtered,
 * sorted select. Because of that, every tag search overwrites the scratch table that earlier
 * searches left behind.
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
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * Handles themes cache table
 * @see [AbstractTable]
 */
class ThemesTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), ShadeSearchQueries {

    override val directory: String
        get() = "themes"

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    override fun createTable() {
        cacheManager.database
            .execute("CREATE TABLE $TABLE (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name VARCHAR," +
                    "reference TEXT," +
                    "price INTEGER," +
                    "is_default INTEGER," +
                    "dressing_id INTEGER," +
                    "position INTEGER" +
                    " )")
        // These indexes back the dressing_id and is_default filters used by search and fetchById.
        cacheManager.database.execute("CREATE INDEX themes_dressing_id_idx ON themes(dressing_id ASC)")
        cacheManager.database.execute("CREATE INDEX themes_is_default_idx ON themes(is_default ASC)")

        // TempThemeTagLinks holds (theme_id, category) pairs, where category is the index of a tag
        // group; search rewrites it on every tag search.
        cacheManager.database.execute("CREATE TABLE TempThemeTagLinks (_id INTEGER PRIMARY KEY,theme_id INTEGER,category INTEGER )")
        cacheManager.database.execute("CREATE INDEX TempThemeTagLinks_theme_id_idx ON TempThemeTagLinks(theme_id ASC)")
    }

    /**
     * The scratch table is dropped together with themes, so it never outlives or predates the
     * table it serves; the recreate flag is passed through unchanged to both drops.
     */
    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, TABLE, recreate)
        TableUtils.dropTable(
            cacheManager.database,
            "TempThemeTagLinks",
            recreate
        )
    }

    /**
     * ThemeMapper is a stateless object, so one instance serves every item of every call.
     */
    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> = content.map(ThemeMapper)

    /**
     * The NOT EXISTS subquery keeps only themes that no theme_links row points at through
     * theme_id. The three column types line up with _id, name and dressing_id in that order.
     */
    override fun fetchAll(): DataRow = cacheManager.database.query(
        QueryBuilder.SqlUtils.create(350)
            .selectColumns(
                "themes",
                true,
                "_id",
                "name",
                "dressing_id"
            )
            .from(TABLE)
            .whereNotExists(
                QueryBuilder.SqlUtils.create(100)
                    .selectColumns("theme_links", false, "_id")
                    .from("theme_links")
                    .whereColumnEquals(
                        "theme_links",
                        "theme_id",
                        "themes",
                        "_id"
                    )
            )
            .toString(),
        TypedCursor.ColumnType.LONG,
        TypedCursor.ColumnType.STRING,
        TypedCursor.ColumnType.LONG
    )

    override fun refresh() {
        // The left join leaves furnitures._id NULL when no furniture has the theme's dressing_id.
        // For example, a theme with dressing_id 7 and no furnitures row with dressing_id 7 is
        // selected.
        val query = QueryBuilder.SqlUtils.create(200)
            .selectColumns("themes", true, "_id")
            .from(TABLE)
            .leftJoin(
                QueryBuilder.Join(
                    "furnitures",
                    "dressing_id",
                    "themes",
                    "dressing_id"
                )
            )
            .whereLong("furnitures", "_id", null)
        // The ids collected by the query above are the rows removed here.
        TableUtils.deleteOrphanRows(cacheManager.database, TABLE, query)
    }

    /**
     * The parameter is a dressing id, not a theme id. The query returns a single row holding the
     * number of themes for that dressing and the SUM of their prices, read as LONG and DOUBLE. In
     * SQL, the SUM over no rows is NULL.
     */
    override fun fetchById(dressingId: Long): DataRow {
        return cacheManager.database
            .query(
                QueryBuilder.SqlUtils.create(350)
                    .selectCountOf("*", false)
                    .selectSum(TABLE, "price")
                    .from(TABLE)
                    .whereLong(TABLE, "dressing_id", dressingId)
                    .toString(),
                TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.DOUBLE
            )
    }

    override fun search(
        themeId: Optional<Long>,
        dressingId: Long,
        search: ShadeSearch.ShadeSearchOutput,
        onlyDefaultTheme: Boolean,
        requestType: ShadeSearchQueries.ShadeOutputMode,
        sorting: SortingOrder
    ): DataRow {
        // hasTags is read once, so filling the scratch table and filtering on it are decided
        // together.
        val hasTags = search.hasTags()

        if (hasTags) {
            // clears the temporary tag table
            cacheManager.database
                .delete("TempThemeTagLinks", null)
            var tagsQuery: QueryBuilder? = null
            // Each element of search.tags() is one group of tag ids.
            val size = search.tags().size

            for (i in 0 until size) {
                // Group i selects the themes that link to a shade carrying any tag in the group,
                // and writes the constant i beside each theme_id. Matching is OR inside a group.
                val tags = search.tags()[i]

                // each tag group is stored with its index as category
                val groupQuery = QueryBuilder.SqlUtils
                    .create(60)
                    .selectColumns(
                        "theme_links",
                        true,
                        "theme_id"
                    )
                    .selectValue(i.toLong())
                    .from("tag_links")
                    .innerJoin(
                        QueryBuilder.Join(
                            "theme_links",
                            "shade_id",
                            "tag_links",
                            "taggable_id"
                        ).onEquals(
                            "tag_links",
                            "taggable_type",
                            Taggable.TaggableType.SHADES.dbValue
                        )
                    )
                    .whereIn("tag_links", "tag_id", tags)

                // The first group starts the query and each later group is unioned onto it, so
                // every group ends up in one statement.
                if (tagsQuery == null) {
                    tagsQuery = groupQuery
                } else {
                    tagsQuery.union(groupQuery)
                }
            }

            // If there were no groups, nothing is inserted.
            if (tagsQuery != null) {
                val sql = QueryBuilder.SqlUtils.create(1000)
                    .insertInto(
                        "TempThemeTagLinks",
                        tagsQuery,
                        "theme_id",
                        "category"
                    )
                // A single INSERT ... SELECT fills the scratch table in one statement.
                cacheManager.database.execute(sql.toString())
            }
        }

        val query = QueryBuilder.SqlUtils.create(600)
        // The output mode picks the select list. CLASSIC selects all themes columns, FOR_COUNT
        // selects a count of _id, and IDS_ONLY selects only _id. Any other mode throws before a
        // query is run.
        when (requestType) {
            ShadeSearchQueries.ShadeOutputMode.CLASSIC -> query.selectColumns(
                TABLE,
                true
            )
            ShadeSearchQueries.ShadeOutputMode.FOR_COUNT -> query.selectCount(
                TABLE,
                "_id",
                true
            )
            ShadeSearchQueries.ShadeOutputMode.IDS_ONLY -> query.selectColumns(
                TABLE,
                true,
                "_id"
            )
            else -> throw IllegalArgumentException("Unsupported theme request type : $requestType")
        }
        query.from(TABLE)

        if (hasTags) {
            // The scratch rows are grouped per theme, and a theme is kept only when its group
            // reaches the number of tag groups, which gives AND across groups. Example: with tags
            // [[1,2],[5]], a theme with rows for categories 0 and 1 reaches 2 and passes. A theme
            // with rows for category 0 only reaches 1 and is excluded.
            query.whereExists(
                QueryBuilder.SqlUtils
                    .create(80)
                    .selectColumns(
                        "TempThemeTagLinks",
                        true,
                        "category"
                    )
                    .from("TempThemeTagLinks")
                    .whereColumnEquals(
                        "TempThemeTagLinks",
                        "theme_id",
                        TABLE,
                        "_id"
                    )
                    .groupBy("TempThemeTagLinks", "theme_id")
                    .having(
                        QueryBuilder.Operator.MORE_OR_EQUAL,
                        search.tags().size.toLong()
                    )
            )
        }
        if (search.hasText()) {
            // Text search joins themes through theme_links to shades. The text is matched with
            // LIKE against the shade name, the shade reference or the theme name, so a match on
            // any one of the three is enough.
            query.innerJoin(
                QueryBuilder.Join(
                    "theme_links",
                    "theme_id",
                    TABLE,
                    "_id"
                )
            )
                .innerJoin(
                    QueryBuilder.Join(
                        "shades",
                        "_id",
                        "theme_links",
                        "shade_id"
                    )
                )
                .whereCondition(
                    QueryBuilder.Condition.ConditionFactory.newOr()
                        .addLike(
                            "shades",
                            "name",
                            search.text()
                        )
                        .addLike(
                            "shades",
                            "reference",
                            search.text()
                        )
                        .addLike(
                            "themes",
                            "name",
                            search.text()
                        )
                )
        }
        // An optional theme id narrows the result to that single theme.
        if (themeId.isPresent) {
            query.whereLong("themes", "_id", themeId.get())
        }

        // The dressing filter is applied on every search, with or without tags or text.
        query.whereLong(TABLE, "dressing_id", dressingId)

        if (onlyDefaultTheme) {
            // This keeps only rows whose is_default column is true.
            query.whereBoolean(TABLE, "is_default", true)
        }
        when (sorting) {
            // The themes table has no family column, so the family orders sort by name ascending,
            // as NAME_ASC does. Any order not listed also falls back to name ascending.
            SortingOrder.FAMILY_ASC, SortingOrder.FAMILY_DSC, SortingOrder.NAME_ASC -> query.orderBy(
                TABLE, "name", QueryBuilder.SortOrder.ASC
            )
            SortingOrder.NAME_DSC -> query.orderBy(
                TABLE,
                "name",
                QueryBuilder.SortOrder.DESC
            )
            SortingOrder.PRICE_ASC -> query.orderBy(
                TABLE,
                "price",
                QueryBuilder.SortOrder.ASC
            )
            SortingOrder.PRICE_DSC -> query.orderBy(
                TABLE,
                "price",
                QueryBuilder.SortOrder.DESC
            )
            SortingOrder.POSITION -> query.orderBy(
                TABLE, "position", QueryBuilder.SortOrder.ASC
            )
            else -> query.orderBy(TABLE, "name", QueryBuilder.SortOrder.ASC)
        }

        val columnsTypes: Array<TypedCursor.ColumnType>
        when (requestType) {
            // The column types must match the select list built above. Count and ids-only results
            // have one LONG column, while CLASSIC follows the column order from createTable.
            ShadeSearchQueries.ShadeOutputMode.FOR_COUNT, ShadeSearchQueries.ShadeOutputMode.IDS_ONLY -> columnsTypes =
                arrayOf(TypedCursor.ColumnType.LONG)
            ShadeSearchQueries.ShadeOutputMode.CLASSIC -> columnsTypes = arrayOf(
                TypedCursor.ColumnType.LONG,  // ID
                TypedCursor.ColumnType.STRING,  // NAME
                TypedCursor.ColumnType.STRING,  // REFERENCE
                TypedCursor.ColumnType.BIG_DECIMAL,  // PRICE
                TypedCursor.ColumnType.BOOLEAN,  // IS_DEFAULT
                TypedCursor.ColumnType.LONG,  // DRESSING_ID
                TypedCursor.ColumnType.LONG // POSITION
            )
            else -> throw IllegalArgumentException("Unsupported theme request type : $requestType")
        }

        // The type array is spread into the vararg parameter of query.
        return cacheManager.database
            .query(query.toString(), *columnsTypes)
    }

    /**
     * Maps a theme value map to an insert into the themes table
     * @see [AbstractTable]
     */
    internal object ThemeMapper : Function<ValueMap, TableInsert> {
        /**
         * Each value map produces exactly one row. name and price are read from the translated
         * view given by AbstractTable.forItem, while every other field is read directly from the
         * raw values.
         */
        override fun apply(values: ValueMap): TableInsert {
            val cv = TypedContentValues()
            val toreturn = ArrayList<TypedContentValues>()
            val translated =
                AbstractTable.forItem(values)

            cv.putLong("_id", values.getLong("id"))
            cv.putString(
                "name",
                translated.getTranslation("name")
            )
            cv.putString("reference", values.getString("reference"))
            // price may be null. search reads this column back as BIG_DECIMAL, and fetchById sums
            // it as DOUBLE.
            cv.putDouble(
                "price",
                translated.getNullableDouble("price")
            )
            cv.putBoolean(
                "is_default",
                values.getBoolean("is_default")
            )
            cv.putLong("dressing_id", values.getLong("dressing_id"))
            // position uses getLongOrDefault, so an item without a position is still stored; this
            // is the column that SortingOrder.POSITION sorts on.
            cv.putLong("position", values.getLongOrDefault("position"))
            toreturn.add(cv)

            return TableInsert(TABLE, toreturn)
        }
    }

    companion object {
        /**
         * TABLE names the main table for every query in this class; the scratch table is named by
         * its literal "TempThemeTagLinks".
         */
        private const val TABLE = "themes"
    }
}
