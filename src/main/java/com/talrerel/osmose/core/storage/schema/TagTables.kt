/*
 * Builds String index values with SqlIndexes.createIndex for the local_tag and local_tag_link
 * tables, all ascending. Each is computed once, on first access of its nested object, and exposed
 * to Java through @JvmStatic.
 */
package com.talrerel.osmose.core.storage.schema

import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.index.SqlIndexes

object TagTables {
  object LocalTagIndexes {
    /**
     * Both local_tag values pass two columns, category then name, in that order.
     */
    @JvmStatic
    val localTagOrder1: String =
        SqlIndexes.createIndex(
            "local_tag",
            QueryBuilder.SortOrder.ASC,
            "category", "name"
        )
    @JvmStatic
    val localTagOrder2: String =
        SqlIndexes.createIndex(
            "local_tag",
            QueryBuilder.SortOrder.ASC,
            "category", "name"
        )
  }

  /**
   * The odd-numbered values cover taggable_type then taggable_id, and the even-numbered ones cover
   * tag_id alone.
   */
  object LocalTagLinkIndexes {
    @JvmStatic
    val localTagLinkOrder1: String =
        SqlIndexes.createIndex(
            "local_tag_link",
            QueryBuilder.SortOrder.ASC,
            "taggable_type", "taggable_id"
        )
    @JvmStatic
    val localTagLinkOrder2: String =
        SqlIndexes.createIndex(
            "local_tag_link",
            QueryBuilder.SortOrder.ASC,
            "tag_id"
        )
    @JvmStatic
    val localTagLinkOrder3: String =
        SqlIndexes.createIndex(
            "local_tag_link",
            QueryBuilder.SortOrder.ASC,
            "taggable_type", "taggable_id"
        )
    @JvmStatic
    val localTagLinkOrder4: String =
        SqlIndexes.createIndex(
            "local_tag_link",
            QueryBuilder.SortOrder.ASC,
            "tag_id"
        )
  }
}
