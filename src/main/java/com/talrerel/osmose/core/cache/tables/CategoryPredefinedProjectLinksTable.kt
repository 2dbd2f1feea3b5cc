package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.CategoryPredefinedProjectIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair2
import io.b.f_2
import io.reactivex.functions.Function

/**
 * Cache table for the links between categories and predefined projects, one row per link id.
 */
class CategoryPredefinedProjectLinksTable(cacheManager: DatabaseCache) :
  BaseTable(cacheManager, null) {

  /**
   * Creates the links table and its indexes.
   */
  public override fun cancel() {
    // The link table has no foreign keys; both id columns are indexed by the two statements that
    // follow, so lookups in either direction avoid a full scan.
    databaseCache.getDatabase().execute(
      "CREATE TABLE category_predefinedproject_links (_id INTEGER PRIMARY KEY,"
          + "category_id INTEGER,predefined_project_id INTEGER )")
    databaseCache.getDatabase().execute(CategoryPredefinedProjectIndexes.getCategoryIdIndex())
    databaseCache.getDatabase().execute(CategoryPredefinedProjectIndexes.getPredefinedProjectIdIndex())
  }

  /**
   * Only drops the table; creating it again is left to the create method above.
   */
  override fun recreateTable(dropIfExists: Boolean) {
    TableUtils.dropTable(
      databaseCache.getDatabase(),
      "category_predefinedproject_links",
      dropIfExists)
  }

  override fun executeCall(call: ApiCall,
                           content: f_2<ValueMap>): f_2<TableInsert> {
    // Each payload item becomes its own single-row insert, so an empty stream yields no inserts.
    return content.c(CategoryPredefinedProjectLinksMapper)
  }

  override fun getHeaders(): List<Pair2<String, String>> {
    return Lists.newArrayList<Pair2<String, String>>()
  }

  override fun getDirectory(): String? {
    return "category_predefinedproject_links"
  }

  /**
   * This mapper takes a category_predefined_project_link payload and returns a table insert.
   */
  private object CategoryPredefinedProjectLinksMapper : Function<ValueMap, TableInsert> {
    override fun apply(link: ValueMap): TableInsert {
      val values = TypedContentValues()
      val rows = ArrayList<TypedContentValues>()

      // The server "id" becomes the primary key, so a repeated link id targets the same row.
      values.putLong("_id", link.getLong("id"))
      values.putLong("category_id", link.getLong("category_id"))
      values.putLong("predefined_project_id", link.getLong("predefined_project_id"))

      rows.add(values)

      return TableInsert("category_predefinedproject_links", rows)
    }
  }
}
