/*
 * Keeps a cache table of themes belonging to assemblies, each with a name, price, default flag and
 * position. executeCall maps each API item to one row through ThemeRowMapper, which takes the name
 * and price through the translation helper. fetchFiltered lists an assembly's themes with optional
 * narrowing and a chosen sort, fetchById totals them per assembly, and release deletes themes that
 * no furniture row points to.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.FilteredIdQueries
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

class AssemblyThemeTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), FilteredIdQueries {
    /**
     * assembly_id is indexed because fetchFiltered, fetchById and release all filter or join on
     * it, and is_default because fetchFiltered can filter on it.
     */
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_themes (_id INTEGER PRIMARY KEY,name VARCHAR,price INTEGER,is_default INTEGER,assembly_id INTEGER,position INTEGER )"
        )
        cacheManager.database.execute(
            "CREATE INDEX assembly_themes_assembly_id_idx ON assembly_themes(assembly_id ASC)"
        )
        cacheManager.database.execute(
            "CREATE INDEX assembly_themes_is_default_idx ON assembly_themes(is_default ASC)"
        )
    }

    override fun recreateTable(force: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, force)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        // The call is ignored; each input map yields one single-row insert.
        return content.map(ThemeRowMapper)
    }

    override val headers: List<Pair<String, String>>
        get() {
        val headers = Lists.newArrayList<Pair<String, String>>()

        return headers
    }

    override fun fetchFiltered(
        themeId: Optional<Long>,
        assemblyId: Long,
        isDefault: Boolean,
        sorting: SortingOrder
    ): DataRow {
        // Filters are added one by one: assembly_id always applies, _id only when themeId is
        // present, and is_default only when isDefault is true, so false leaves default and
        // non-default themes both in the result.
        val selectQueryBuilder = QueryBuilder.create(400)
            .selectColumns(directory, true)
            .from(directory)
        if (themeId.isPresent) {
            selectQueryBuilder.whereLong(directory, "_id", themeId.get())
        }
        selectQueryBuilder.whereLong(directory, "assembly_id", assemblyId)
        if (isDefault) {
            selectQueryBuilder.whereBoolean(directory, "is_default", true)
        }
        // For example, PRICE_DSC orders by price descending and POSITION by position ascending;
        // the table has no family column, so both family orders, NAME_ASC and any other value fall
        // back to ascending name.
        when (sorting) {
            SortingOrder.PRICE_ASC -> selectQueryBuilder.orderBy(
                directory,
                "price",
                SortOrder.ASC
            )
            SortingOrder.PRICE_DSC -> selectQueryBuilder.orderBy(
                directory,
                "price",
                SortOrder.DESC
            )
            SortingOrder.NAME_DSC -> selectQueryBuilder.orderBy(
                directory,
                "name",
                SortOrder.DESC
            )
            SortingOrder.POSITION -> selectQueryBuilder.orderBy(
                directory,
                "position",
                SortOrder.ASC
            )
            SortingOrder.NAME_ASC,
            SortingOrder.FAMILY_ASC,
            SortingOrder.FAMILY_DSC -> selectQueryBuilder.orderBy(
                directory,
                "name",
                SortOrder.ASC
            )
            else -> selectQueryBuilder.orderBy(
                directory,
                "name",
                SortOrder.ASC
            )
        }

        // The six types line up by position with the table's columns as created (_id, name, price,
        // is_default, assembly_id, position), with price read as a big decimal although the column
        // is INTEGER and the mapper writes a double.
        return cacheManager.database.query(
            selectQueryBuilder.toString(),
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.BIG_DECIMAL,
            ColumnType.BOOLEAN,
            ColumnType.LONG,
            ColumnType.LONG
        )
    }

    // Count and total price of the themes of one assembly.
    override fun fetchById(id: Long): DataRow {
        // Here id is an assembly id, not a theme id; the single result row holds the row count and
        // the price sum, and with no matching themes SQL gives a count of 0 and a NULL sum.
        val database = cacheManager.database
        val selectQueryBuilder =
            QueryBuilder.create(350)
                .selectCountOf("*", false)
                .selectSum(directory, "price")
                .from(directory)
                .whereLong(directory, "assembly_id", id)

        return database.query(selectQueryBuilder.toString(), ColumnType.LONG, ColumnType.DOUBLE)
    }

    // Removes themes whose assembly no longer exists among the furnitures.
    override fun release() {
        // The join matches assembly_id on both sides, so a theme is kept as long as any furniture
        // row carries the same assembly_id; a null furniture _id marks the rows to delete.
        val query = QueryBuilder.create(200)
            .selectColumns(directory, true, "_id")
            .from(directory)
            .leftJoin(Join("furnitures", "assembly_id", directory, "assembly_id"))
            .whereLong("furnitures", "_id", null)

        TableUtils.deleteOrphanRows(cacheManager.database, directory, query)
    }

    override val directory: String
        get() = "assembly_themes"

    private object ThemeRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(theme: ValueMap): TableInsert {
            val contentValues =
                ArrayList<TypedContentValues>()
            val typedContentValues = TypedContentValues()
            // Name and price come through the translation helper for this item, while the ids, the
            // default flag and the position are read from the map directly.
            val translationHelper: AbstractTable.TranslatedItem =
                AbstractTable.forItem(theme)
            typedContentValues.putLong("_id", theme.getLong("id"))
            typedContentValues.putLong("assembly_id", theme.getLong("accessorization_assembly_id"))
            typedContentValues.putString("name", translationHelper.findTranslation("name"))
            typedContentValues.putDouble("price", translationHelper.getNullableDouble("price"))
            typedContentValues.putBoolean("is_default", theme.getBoolean("is_default"))
            typedContentValues.putLong("position", theme.getLongOrDefault("position"))
            contentValues.add(typedContentValues)

            return TableInsert("assembly_themes", contentValues)
        }
    }
}
