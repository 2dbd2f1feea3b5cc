/*
 * Caches predefined projects in a local SQL table and reads them back in a chosen order.
 * `createTable` builds the table and a `catalog_id` index. `executeCall` turns each incoming
 * `ValueMap` from the stream into a one-row `TableInsert` for that table. `fetchSorted` builds a
 * query with `QueryBuilder` and runs it through the cache database. The cursor column types passed
 * to that query follow the table's column order plus one trailing category column, so the schema
 * and the type list must change together.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.SortedIdQueries
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class PredefinedProjectTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), SortedIdQueries {
    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "predefined_projects"

    override fun createTable() {
        // Column order is `_id`, `catalog_id`, `name`, `reference`, `position`; `fetchSorted`
        // selects all table columns and relies on this order for its first five cursor types.
        cacheManager.database.execute("CREATE TABLE predefined_projects (_id INTEGER PRIMARY KEY,catalog_id INTEGER,name TEXT,reference TEXT,position REAL )")
        cacheManager.database.execute("CREATE INDEX predefined_projects_catalog_id_idx ON predefined_projects(catalog_id ASC)")
    }

    override fun recreateTable(ifExists: Boolean) {
        // Only drops the table; nothing here calls `createTable` afterwards.
        TableUtils.dropTable(cacheManager.database, "predefined_projects", ifExists)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(
            object : Function<ValueMap, TableInsert> {
                override fun apply(predefinedProject: ValueMap): TableInsert {
                    val cv: TypedContentValues = TypedContentValues()
                    // Only `name` is read through the translations helper; every other value is
                    // read straight from the item's map.
                    val translations = AbstractTable.forItem(predefinedProject)
                    val values: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                    cv.putLong("_id", predefinedProject.getLong("id"))
                    cv.putLong("catalog_id", predefinedProject.getLong("catalog_id"))
                    cv.putString("name", translations.findTranslation("name"))
                    cv.putString("reference", predefinedProject.getString("reference"))
                    // `position` is declared `REAL` in the schema but is written with `putLong`
                    // and read back as `LONG` in `fetchSorted`.
                    cv.putLong("position", predefinedProject.getLong("position"))
                    values.add(cv)
                    // Each incoming item yields one `TableInsert` holding exactly one row.
                    return TableInsert("predefined_projects", values)
                }
            }
        )
    }

    override fun fetchSorted(categoryIds: Optional<Set<Long>>, sorting: SortingOrder): DataRow {
        val _queryBuilder: QueryBuilder = QueryBuilder.create(140)
            .selectColumns("predefined_projects", false)
        // Both branches add exactly one sixth column, the linked `category_id` or a constant -1,
        // so the row shape matches the six-type list below either way.
        if (categoryIds.isPresent) {
            _queryBuilder.selectColumns("category_predefinedproject_links", false, "category_id")
        } else {
            // Placeholder category id when no category filter is given
            _queryBuilder.selectValue(-1L)
        }
        _queryBuilder.from("predefined_projects")
        if (categoryIds.isPresent) {
            val join: QueryBuilder.Join = QueryBuilder.Join(
                "category_predefinedproject_links",
                "predefined_project_id",
                "predefined_projects",
                "_id"
            )
            // An inner join keeps only projects that have a link row matching the category
            // condition, and a project with several matching links comes back once per link.
            _queryBuilder.innerJoin(join.onIn("category_predefinedproject_links", "category_id", categoryIds.get()))
        }
        // Any sorting value other than the three listed falls back to ascending `name`, the same
        // as `NAME_ASC`.
        when (sorting) {
            SortingOrder.POSITION -> _queryBuilder.orderBy("predefined_projects", "position", SortOrder.ASC)
            SortingOrder.NAME_DSC -> _queryBuilder.orderBy("predefined_projects", "name", SortOrder.DESC)
            SortingOrder.NAME_ASC -> _queryBuilder.orderBy("predefined_projects", "name", SortOrder.ASC)
            else -> _queryBuilder.orderBy("predefined_projects", "name", SortOrder.ASC)
        }
        // Types are `_id`, `catalog_id`, `name`, `reference`, `position`, then the category id or
        // -1.
        return cacheManager.database.query(
            _queryBuilder.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.LONG,
            ColumnType.LONG
        ) as DataRow
    }
}
