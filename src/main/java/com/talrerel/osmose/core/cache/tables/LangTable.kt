/*
 * Caches languages in a langs table and answers two lookups from the local database. LangMapper
 * turns each server record into a one-row TableInsert. fetchByIds returns _id and code for the
 * given language ids. fetchById reads the language ids and fallback language ids linked to a
 * catalog from catalog_lang_links, a table that this class neither creates nor drops.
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
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.SetQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class LangTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
  AbstractTable(cacheManager, dataLayerType), SetQueries {
  override val directory: String get() = "langs"

  override fun createTable() {
    // name and code are declared NOT NULL, while _id is the primary key.
    cacheManager.database.execute(
      (
        "CREATE TABLE " + "langs"
          + " (_id INTEGER PRIMARY KEY"
          + ",name TEXT NOT NULL"
          + ",code TEXT NOT NULL "
          + ")"
        )
    )
  }

  override fun recreateTable(recreate: Boolean) {
    TableUtils.dropTable(cacheManager.database, "langs", recreate)
  }

  override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
    return content.map<TableInsert>(LangMapper)
  }

  override val headers: List<Pair<String, String>>
    get() {
      // A new empty list is returned on every call, so no header pairs are declared for langs.
      val list: ArrayList<Pair<String, String>> = Lists.newArrayList()
      return list
    }

  /**
   * The LONG and STRING types match the two selected columns, _id and code, in that order.
   */
  override fun fetchByIds(langIds: Set<Long>): DataRow {
    return cacheManager.database.query(
      QueryBuilder.create(100)
        .selectColumns("langs", true, "_id", "code")
        .from("langs")
        .whereIn("langs", "_id", langIds)
        .toString(),
      ColumnType.LONG,
      ColumnType.STRING,
    ) as DataRow
  }

  /**
   * Despite the method's name, the argument filters catalog_lang_links by catalog_id. Each row
   * gives lang_id and then fallback_lang_id, both read as LONG.
   */
  override fun fetchById(catalogId: Long): DataRow {
    return cacheManager.database.query(
      QueryBuilder.create(100)
        .selectColumns(
          "catalog_lang_links",
          true,
          "lang_id",
          "fallback_lang_id",
        )
        .from("catalog_lang_links")
        .whereLong("catalog_lang_links", "catalog_id", catalogId)
        .toString(),
      ColumnType.LONG,
      ColumnType.LONG,
    ) as DataRow
  }

  private object LangMapper : Function<ValueMap, TableInsert> {
    override fun apply(lang: ValueMap): TableInsert {
      val v = TypedContentValues()
      val values = ArrayList<TypedContentValues>()
      // id is read with getLongOrDefault, unlike name and code, which are read with getString.
      v.putLong("_id", lang.getLongOrDefault("id"))
      v.putString("name", lang.getString("name"))
      v.putString(
        "code",
        lang.getString("code")
      )
      values.add(v)
      return TableInsert("langs", values)
    }
  }
}
