/*
 * Operations a concrete database provides: deletes and updates that return counts, inserts that
 * return ids, queries that return typed cursors, and raw SQL execution. Transactions are split
 * into separate begin, mark-successful and end calls.
 */
package com.talrerel.osmose.core.database2

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor

interface DatabaseImplementation {
    fun delete(tableName: String, whereClause: String?): Int

    fun insert(inserts: List<TableInsert>): List<Long>

    fun insert(table: String, contentValues: TypedContentValues): Long

    fun update(inserts: List<TableInsert>, whereClause: String): Int

    fun query(sql: String, vararg columns: TypedCursor.ColumnType): TypedCursor

    /** Runs a query whose values are bound to its "?" placeholders, in order. */
    fun query(sql: String, args: Array<String>, vararg columns: TypedCursor.ColumnType): TypedCursor

    fun beginTransaction()

    fun setTransactionSuccessful()

    fun execute(sql: String)

    fun endTransaction()
}
