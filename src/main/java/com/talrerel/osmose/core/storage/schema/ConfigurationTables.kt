/*
 * Builds String index values with SqlIndexes.createIndex for three furniture configuration tables,
 * one nested object per table. Each value is computed once, when its object is first accessed, and
 * the @JvmStatic ones are reachable from Java as static fields. All of them use ascending order.
 */
package com.talrerel.osmose.core.storage.schema

import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.index.SqlIndexes

object ConfigurationTables {
  /**
   * Five values for furniture_configuration, each on furniture_id.
   */
  object FurnitureConfigurationIndexes {
    @JvmStatic
    val furnitureIdOrder1: String =
        SqlIndexes.createIndex(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
    @JvmStatic
    val furnitureIdOrder2: String =
        SqlIndexes.createIndex(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
    @JvmStatic
    val furnitureIdOrder3: String =
        SqlIndexes.createIndex(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
    @JvmStatic
    val furnitureIdOrder4: String =
        SqlIndexes.createIndex(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
    private val furnitureIdOrder5: String =
        SqlIndexes.createIndex(
            "furniture_configuration",
            QueryBuilder.SortOrder.ASC,
            "furniture_id"
        )
  }

  /**
   * Four values for furniture_configuration_accessory, each on configuration_id.
   */
  object FurnitureConfigurationAccessoryIndexes {
    @JvmStatic
    val accessoryConfigIdOrder1: String =
        SqlIndexes.createIndex(
            "furniture_configuration_accessory",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
    @JvmStatic
    val accessoryConfigIdOrder2: String =
        SqlIndexes.createIndex(
            "furniture_configuration_accessory",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
    @JvmStatic
    val accessoryConfigIdOrder3: String =
        SqlIndexes.createIndex(
            "furniture_configuration_accessory",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
    @JvmStatic
    val accessoryConfigIdOrder4: String =
        SqlIndexes.createIndex(
            "furniture_configuration_accessory",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
  }

  /**
   * Two values for furniture_configuration_shade, also on configuration_id, the same column the
   * accessory table is indexed on.
   */
  object FurnitureConfigurationShadeIndexes {
    @JvmStatic
    val shadeConfigIdOrder1: String =
        SqlIndexes.createIndex(
            "furniture_configuration_shade",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
    @JvmStatic
    val shadeConfigIdOrder2: String =
        SqlIndexes.createIndex(
            "furniture_configuration_shade",
            QueryBuilder.SortOrder.ASC,
            "configuration_id"
        )
  }
}
