/*
 * Caches links between furniture ids and variant ids, each with a default flag, and reads them
 * back joined with variant rows. createTable builds the link table and then its index, and
 * recreateTable drops it. executeCall turns each incoming server record into one single-row
 * TableInsert through FurnitureVariantsLinkMapper. fetchByIds joins the links to
 * furniture_variants for a set of furniture ids. The table name is written out as a literal in
 * each of these places, so renaming it means changing every occurrence.
 */
package com.talrerel.osmose.core.cache.tables

import io.reactivex.functions.Function
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.FurnitureVariantsLinkIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.ParametricQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class FurnitureVariantsLinkTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
  AbstractTable(cacheManager, dataLayerType), ParametricQueries {
  override val directory: String get() = "furniture_variants_link"

  override fun createTable() {
    cacheManager.database.execute(
      (
        "CREATE TABLE " + "furniture_variants_link"
          + " (_id INTEGER PRIMARY KEY"
          + ",furniture_id INTEGER"
          + ",variant_id INTEGER"
          + ",is_default BOOLEAN "
          + ")"
        )
    )
    // The index statement has to run after CREATE TABLE, because an index can only be built on a
    // table that already exists.
    cacheManager.database.execute(
      FurnitureVariantsLinkIndexes.variantFurnitureIndex
    )
  }

  override fun recreateTable(recreate: Boolean) {
    TableUtils.dropTable(cacheManager.database, "furniture_variants_link", recreate)
  }

  override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
    // map gives exactly one TableInsert per incoming record, and each holds a single row.
    return content.map<TableInsert>(FurnitureVariantsLinkMapper)
  }

  override val headers: List<Pair<String, String>>
    get() {
      // A new empty list is returned on every call, so this table declares no header pairs, unlike
      // HomePageTable, which names its child table and that table's page column.
      val headers: ArrayList<Pair<String, String>> = Lists.newArrayList<Pair<String, String>>()
      return headers
    }

  /**
   * Returns furniture_id and is_default from the link table, followed by every furniture_variants
   * column, joining link variant_id to variant _id and keeping only links whose furniture_id is in
   * furnitureIds. The six ColumnType arguments go by result position: LONG and BOOLEAN cover the
   * two link columns, and the last four must match the furniture_variants columns in order.
   */
  override fun fetchByIds(furnitureIds: Collection<Long>): DataRow {
    return cacheManager.database.query(
      QueryBuilder.create(80)
        .selectColumns(
          "furniture_variants_link", false,
          "furniture_id",
          "is_default",
        )
        .selectColumns("furniture_variants", false)
        .from("furniture_variants")
        .innerJoin(
          QueryBuilder.Join(
            "furniture_variants_link", "variant_id",
            "furniture_variants", "_id",
          )
            .onIn("furniture_variants_link", "furniture_id", furnitureIds)
        )
        .toString(),
      ColumnType.LONG,
      ColumnType.BOOLEAN,
      ColumnType.LONG,
      ColumnType.STRING,
      ColumnType.STRING,
      ColumnType.LONG,
    ) as DataRow
  }

  private object FurnitureVariantsLinkMapper : Function<ValueMap, TableInsert> {
    override fun apply(link: ValueMap): TableInsert {
      val values = ArrayList<TypedContentValues>()
      val v = TypedContentValues()
      // The server field "id" becomes the local _id, and furniture_variant_id is stored as
      // variant_id, the column that fetchByIds joins on.
      v.putLong("_id", link.getLong("id"))
      v.putLong("furniture_id", link.getLong("furniture_id"))
      v.putLong("variant_id", link.getLong("furniture_variant_id"))
      v.putBoolean("is_default", link.getBoolean("is_default"))
      values.add(v)
      return TableInsert("furniture_variants_link", values)
    }
  }
}
