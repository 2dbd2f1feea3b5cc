/*
 * Maps each category-to-predefined-project link payload from the API into a one-row insert for the
 * category_predefinedproject_links table, and creates or drops that table. executeCall turns the
 * incoming Flowable of payloads into a Flowable of TableInsert through a stateless mapper object,
 * so each emitted payload yields one insert. The table name string is repeated in createTable,
 * recreateTable, directory and the mapper, and all of them must stay in step.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.CategoryPredefinedProjectIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.functions.Function

class CategoryPredefinedProjectLinksTable(cacheManager: DatabaseCache) :
  AbstractTable(cacheManager, null) {

  /**
   * Creates the links table and its indexes.
   */
  public override fun createTable() {
    cacheManager.database.execute(
      "CREATE TABLE category_predefinedproject_links (_id INTEGER PRIMARY KEY,"
          + "category_id INTEGER,predefined_project_id INTEGER )")
    // The two indexes on category_id and predefined_project_id run after CREATE TABLE, since an
    // index needs its table to exist.
    cacheManager.database.execute(CategoryPredefinedProjectIndexes.categoryIdIndex)
    cacheManager.database.execute(CategoryPredefinedProjectIndexes.predefinedProjectIdIndex)
  }

  override fun recreateTable(dropIfExists: Boolean) {
    TableUtils.dropTable(
      cacheManager.database,
      "category_predefinedproject_links",
      dropIfExists)
  }

  override fun executeCall(call: ApiCall,
                           content: Flowable<ValueMap>): Flowable<TableInsert> {
    return content.map(CategoryPredefinedProjectLinksMapper)
  }

  override val headers: List<Pair<String, String>>
        get() {
    return Lists.newArrayList<Pair<String, String>>()
  }

  override val directory: String get() = "category_predefinedproject_links"

  /**
   * This mapper takes a category_predefined_project_link payload and returns a table insert.
   */
  private object CategoryPredefinedProjectLinksMapper : Function<ValueMap, TableInsert> {
    override fun apply(link: ValueMap): TableInsert {
      val values = TypedContentValues()
      val rows = ArrayList<TypedContentValues>()

      // The payload's id becomes the row's _id primary key, so two payloads with the same id
      // target the same row key.
      values.putLong("_id", link.getLong("id"))
      values.putLong("category_id", link.getLong("category_id"))
      values.putLong("predefined_project_id", link.getLong("predefined_project_id"))

      rows.add(values)

      return TableInsert("category_predefinedproject_links", rows)
    }
  }
}
