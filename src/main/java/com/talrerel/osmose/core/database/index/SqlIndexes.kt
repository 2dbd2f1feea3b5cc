package com.talrerel.osmose.core.database.index

import com.google.common.base.Joiner
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * Based class able to create sql index.
 */
object SqlIndexes {
    /**
     * Create index on the provided table.
     *
     * @param tableName Table name.
     * @param orderBy   Order by.
     * @param columns   Columns.
     * @return Index statement.
     */
    @JvmStatic
    fun createIndex(
        tableName: String,
        orderBy: SortOrder,
        vararg columns: String?
    ): String {
        // The else branch rejects any SortOrder value other than ASC or DESC with an
        // IllegalArgumentException.
        val sortBy: String
        sortBy = when (orderBy) {
            SortOrder.ASC -> " ASC"
            SortOrder.DESC -> " DESC"
            else -> throw IllegalArgumentException("Unsuported order by : $orderBy")
        }
        // The index name is derived from the table and columns, e.g. ("categories", ASC,
        // "parent_id") gives "CREATE INDEX IF NOT EXISTS categories_parent_id_idx ON
        // categories(parent_id ASC)". Because of IF NOT EXISTS, two definitions with the same name
        // create only one index.
        val index = StringBuilder("CREATE INDEX IF NOT EXISTS ")
        index.append(tableName).append("_")
        for (column in columns) {
            index.append(column).append("_")
        }
        index.append("idx")
        index.append(" ON ").append(tableName).append("(")
        var first = true
        // Every column gets the same sort direction. With no columns the result is "t_idx ON t()".
        for (column in columns) {
            if (!first) {
                index.append(",")
            }
            index.append(column).append(sortBy)
            first = false
        }
        index.append(")")
        return index.toString()
    }

    /**
     * Create uniqueConstraint on the provided columns.
     *
     * @param columns Columns.
     * @return UNIQUE statement.
     */
    @JvmStatic
    fun createUniqueConstraint(vararg columns: String?): String {
        // ("a", "b") gives " UNIQUE (a,b) ON CONFLICT ABORT ". The surrounding spaces let the
        // result be concatenated directly into a column list.
        val unique = StringBuilder(" UNIQUE (")
        Joiner.on(',').appendTo(unique, columns)
        unique.append(") ON CONFLICT ABORT ")
        return unique.toString()
    }
}
