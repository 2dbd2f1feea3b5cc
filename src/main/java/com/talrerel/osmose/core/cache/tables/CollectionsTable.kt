/*
 * Persists collection payloads into the collections table and answers lookups and cleanup against
 * it. executeCall maps each payload through CollectionsMapper into a one-row TableInsert, taking
 * name and technical information from AbstractTable.forItem translations and the other fields
 * straight from the map. fetchByIds reads back id, name and technical information for a set of
 * ids. release deletes collections that have no matching furnitures row, so it relies on the
 * furnitures table existing.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.CollectionQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * This cache table takes care of persisting collections in the database.
 */
class CollectionsTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
  AbstractTable(cacheManager, dataLayerType),
  CollectionQueries {

  /**
   * Creates the collections table.
   */
  public override fun createTable() {
    val database = cacheManager.database
    database.execute(
      "CREATE TABLE collections (_id INTEGER PRIMARY KEY,catalog_id INTEGER,"
          + "name TEXT,reference TEXT,observation TEXT,technical_information TEXT,"
          + "technical_description TEXT,style TEXT,provider_id INTEGER,"
          + "provider_name TEXT,designer_name TEXT,congres TEXT,active BOOLEAN,"
          + "web_sending BOOLEAN )")
  }

  override fun recreateTable(dropIfExists: Boolean) {
    TableUtils.dropTable(
      cacheManager.database,
      "collections",
      dropIfExists)
  }

  public override fun executeCall(call: ApiCall,
                                  content: Flowable<ValueMap>): Flowable<TableInsert> {
    return content.map(CollectionsMapper)
  }

  override val headers: List<Pair<String, String>>
        get() {
    return Lists.newArrayList<Pair<String, String>>()
  }

  /**
   * The three column types LONG, STRING, STRING line up in order with the selected _id, name and
   * technical_information, so adding a selected column needs a matching type here. The result is
   * cast to DataRow, so a query result of another type throws ClassCastException.
   */
  override fun fetchByIds(collectionIds: Collection<Long>): DataRow {
    val database = cacheManager.database
    val query: QueryBuilder = QueryBuilder
      .create(60)
      .selectColumns(
        "collections",
        false,
        "_id",
        "name",
        "technical_information")
      .from("collections")
      .whereIn(
        "collections",
        "_id",
        collectionIds)
    return database.query(
      query
        .toString(),
      LONG,
      STRING,
      STRING) as DataRow
  }

  /**
   * Deletes the collections that no furniture refers to.
   */
  public override fun release() {
    // The left join keeps every collection and pairs it with furnitures whose collection_id equals
    // its _id. A collection with no such furniture gets a null furnitures._id, which the null
    // argument to whereLong targets, and the resulting query is handed to deleteOrphanRows.
    val query: QueryBuilder = QueryBuilder
      .create(200)
      .selectColumns("collections", true, "_id")
      .from("collections")
      .leftJoin(
        Join(
          "furnitures",
          "collection_id",
          "collections",
          "_id"))
      .whereLong("furnitures", "_id", null)
    TableUtils.deleteOrphanRows(
      cacheManager.database,
      "collections",
      query)
  }

  override val directory: String get() = "collections"

  /**
   * This mapper takes a collection payload and returns a table insert.
   */
  private object CollectionsMapper : Function<ValueMap, TableInsert> {
    override fun apply(collection: ValueMap): TableInsert {
      val rows = ArrayList<TypedContentValues>()
      val row = TypedContentValues()
      // One translation helper serves both translated columns of this payload.
      val translation: AbstractTable.TranslatedItem = AbstractTable.forItem(collection)

      row.putLong("_id", collection.getLong("id"))
      // catalog_id and reference use the OrDefault getters, while the other plain fields are read
      // with getLong, getString and getBoolean.
      row.putLong(
        "catalog_id",
        collection.getLongOrDefault("catalog_id"))
      row.putString("name", translation.getTranslation("name"))
      row.putString(
        "reference",
        collection.getStringOrDefault("reference"))
      row.putString("observation", collection.getString("observation"))
      // The payload key is the plural technical_informations while the column is
      // technical_information. This value goes through findTranslation, whereas name uses
      // getTranslation.
      row.putString(
        "technical_information",
        translation.findTranslation("technical_informations"))
      row.putString(
        "technical_description",
        collection.getString("technical_description"))
      row.putString("style", collection.getString("style"))
      row.putLong("provider_id", collection.getLong("provider_id"))
      row.putString("provider_name", collection.getString("provider_name"))
      row.putString("designer_name", collection.getString("designer_name"))
      row.putString("congres", collection.getString("congres"))
      row.putBoolean("active", collection.getBoolean("active"))
      row.putBoolean("web_sending", collection.getBoolean("web_sending"))

      rows.add(row)

      return TableInsert("collections", rows)
    }
  }
}
