/*
 * Stores company display settings in the companies table and finds the company that owns a given
 * catalog or category. Payloads pass through CompaniesMapper, which fills defaults for missing
 * fields and normalises the visualization mode through Mode3d. Lookups build an Optional
 * foreign-key pair of table name and id, let queryCompany join companies through catalogs to that
 * table, read only the first row with readCompany, and close the cursor. readCompany also hands
 * each company it builds to DataLayer.documents().attachDocument before returning it.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.BOOLEAN
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.INT
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.Company
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * This cache table takes care of persisting companies in the database.
 */
class CompaniesTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

  /**
   * Creates the companies table.
   */
  public override fun createTable() {
    cacheManager.database
      .execute(
        "CREATE TABLE companies (_id INTEGER PRIMARY KEY,visualization_mode VARCHAR,"
            + "display_price BOOLEAN,display_catalog_background BOOLEAN )")
  }

  override fun recreateTable(dropIfExists: Boolean) {
    TableUtils.dropTable(
      cacheManager.database,
      "companies",
      dropIfExists)
  }

  public override fun executeCall(call: ApiCall,
                                  content: Flowable<ValueMap>): Flowable<TableInsert> {
    return content.map(CompaniesMapper)
  }

  override val headers: List<Pair<String, String>>
        get() {
    return Lists.newArrayList<Pair<String, String>>()
  }

  /**
   * Returns null when no company row is joined to the catalog's id; the cursor is closed in
   * finally even if readCompany throws.
   */
  fun getCompanyByCatalog(catalog: Catalog): Company? {
    val optional: Optional<Pair<String?, Long?>> =
      Optional.of(
        Pair(
          "catalogs",
          catalog.id))
    val cursor: TypedCursor = queryCompany(optional)
    return try {
      if (cursor.moveToNext()) {
        readCompany(cursor)
      } else {
        null
      }
    } finally {
      cursor.close()
    }
  }

  /**
   * Same lookup as getCompanyByCatalog, keyed on the categories table, so the join runs through
   * catalogs to reach the category.
   */
  fun getCompanyByCategory(category: Category): Company? {
    val optional: Optional<Pair<String?, Long?>> =
      Optional.of(
        Pair(
          "categories",
          category.id()))
    val cursor: TypedCursor = queryCompany(optional)
    return try {
      if (cursor.moveToNext()) {
        readCompany(cursor)
      } else {
        null
      }
    } finally {
      cursor.close()
    }
  }

  /**
   * Queries the companies, joined to the table named by the foreign key when one is given.
   */
  private fun queryCompany(optional: Optional<Pair<String?, Long?>>): TypedCursor {
    // Only _id, visualization_mode and display_catalog_background are selected, read as INT,
    // STRING, BOOLEAN; display_price is stored but not read back here.
    val query: QueryBuilder = QueryBuilder
      .create(400)
      .selectColumns(
        "companies",
        true,
        "_id",
        "visualization_mode",
        "display_catalog_background")
      .from("companies")
    // An absent Optional selects every company with no join, and a caller reading one row gets
    // whichever comes first.
    if (!optional.isPresent()) {
      return cacheManager.database
        .query(
          query
            .toString(),
          INT,
          STRING,
          BOOLEAN)
    }
    // The first element of the pair names the table the id belongs to, and the second is the id
    // used in the join filter. For example ("categories", 7) joins catalogs whose company_id
    // matches companies._id, then categories whose catalog_id matches catalogs._id, restricted to
    // categories._id 7.
    when (optional.get()
      .first) {
      "furnitures" -> {
        query
          .innerJoin(
            Join(
              "catalogs",
              "company_id",
              "companies",
              "_id"))
          .innerJoin(
            Join(
              "furnitures",
              "catalog_id",
              "catalogs",
              "_id").onLong("furnitures", "_id", optional.get()
              .second))
        return cacheManager.database
          .query(
            query
              .toString(),
            INT,
            STRING,
            BOOLEAN)
      }
      "catalogs" -> {
        query.innerJoin(
          Join(
            "catalogs",
            "company_id",
            "companies",
            "_id").onLong("catalogs", "_id", optional.get()
            .second))
        return cacheManager.database
          .query(
            query
              .toString(),
            INT,
            STRING,
            BOOLEAN)
      }
      "categories" -> {
        query
          .innerJoin(
            Join(
              "catalogs",
              "company_id",
              "companies",
              "_id"))
          .innerJoin(
            Join(
              "categories",
              "catalog_id",
              "catalogs",
              "_id").onLong("categories", "_id", optional.get()
              .second))
        return cacheManager.database
          .query(
            query
              .toString(),
            INT,
            STRING,
            BOOLEAN)
      }
      else -> {
      }
    }
    // Any first element other than furnitures, catalogs or categories falls through the empty else
    // branch to this exception.
    throw IllegalArgumentException("Unknow company foreign key type !")
  }

  private fun readCompany(cursor: TypedCursor): Company {
    // Column indexes 0 to 2 follow the select order in queryCompany, so the third constructor
    // argument receives display_catalog_background.
    val company = Company(
      cursor.getInt(0),
      cursor.getString(1),
      cursor.getBoolean(2))
    DataLayer.documents().attachDocument(company)
    return company
  }

  override val directory: String get() = "companies"

  /**
   * This mapper takes a company payload and returns a table insert.
   */
  private object CompaniesMapper : Function<ValueMap, TableInsert> {
    override fun apply(company: ValueMap): TableInsert {
      val values = TypedContentValues()
      val rows = ArrayList<TypedContentValues>()
      values.putLong("_id", company.getLong("id"))
      // A missing visualization_mode defaults to the VIEWER server value. The string is then
      // passed through Mode3d.safeFromValue and back to serverValue(), so what is stored is the
      // serverValue() of the Mode3d that safeFromValue returns.
      values.putString(
        "visualization_mode",
        Mode3d.safeFromValue(
          company.getStringOrDefault(
            "visualization_mode",
            Mode3d.VIEWER.serverValue()))
          .serverValue())
      // Both display flags fall back to false when the payload does not supply them.
      values.putBoolean(
        "display_price",
        company.getBoolean(
          "display_price",
          false))
      values.putBoolean(
        "display_catalog_background",
        company.getBoolean(
          "display_catalog_background",
          false))
      rows.add(values)
      return TableInsert("companies", rows)
    }
  }
}
