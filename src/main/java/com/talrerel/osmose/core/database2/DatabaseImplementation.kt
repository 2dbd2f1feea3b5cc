package com.talrerel.osmose.core.database2

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor

/**
 * Storage operations the core needs from a platform database.
 */
interface DatabaseImplementation {
    fun delete(tableName: String, whereClause: String): Int

    fun insertAll(inserts: List<TableInsert>, severity: String): Int

    fun insert(table: String, contentValues: TypedContentValues): Long

    fun query(table: String, vararg columns: TypedCursor.ColumnType): TypedCursor

    fun insertBatch(inserts: List<TableInsert>): List<Long>

    /**
     * Calls to beginTransaction are expected to be paired with endTransaction.
     */
    fun beginTransaction()

    fun execute(sql: String)

    fun endTransaction()

    fun close()
}
