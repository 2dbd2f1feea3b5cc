/*
 * Adapts a database cursor to a DataRow whose columns are read by their declared type. isLoaded
 * moves to the next row, unload copies that row into data, and fetch closes the cursor. Subclasses
 * supply the cursor movement and the per-type reads.
 */
package com.talrerel.osmose.core.database

import com.talrerel.osmose.core.db.DataRow
import java.io.File
import java.math.BigDecimal

/**
 * Reads each column by its declared type into data; the column array fixes the row width.
 */
abstract class TypedCursor protected constructor(private val columns: Array<ColumnType>) : DataRow() {

    final override fun size() = columns.size

    final override fun isLoaded() = moveCursor()

    final override fun fetch() = closeCursor()

    /**
     * Expects a preceding isLoaded that returned true, so the cursor sits on a row, and fills data
     * by column index.
     */
    final override fun unload() {
        for (columnIndex in columns.indices) {
            when (columns[columnIndex]) {
                ColumnType.STRING -> data[columnIndex] = readString(columnIndex)
                ColumnType.BOOLEAN -> data[columnIndex] = readBoolean(columnIndex)
                ColumnType.BIG_DECIMAL -> data[columnIndex] = getDecimalOrNull(columnIndex)
                // DOUBLE, FLOAT and INT all come from the decimal read, so null stays null and INT
                // drops any fraction: 2.9 becomes 2.
                ColumnType.DOUBLE -> data[columnIndex] = getDecimalOrNull(columnIndex)?.toDouble()
                ColumnType.FLOAT -> data[columnIndex] = getDecimalOrNull(columnIndex)?.toFloat()
                ColumnType.INT -> data[columnIndex] = getDecimalOrNull(columnIndex)?.toInt()
                ColumnType.LONG -> data[columnIndex] = readLong(columnIndex)
                ColumnType.FILE -> {
                    // A path that is null or names no existing file is stored as null.
                    data[columnIndex] = readString(columnIndex)?.let { File(it) }?.takeIf { it.exists() }
                }
                else -> throw IllegalArgumentException("Unsupported data type : " + columns[columnIndex])
            }
        }
    }

    /** Moves the underlying cursor to its next row. */
    protected abstract fun moveCursor(): Boolean

    /** Releases the underlying cursor. */
    protected abstract fun closeCursor()

    protected abstract fun getDecimalOrNull(i: Int): BigDecimal?

    protected abstract fun readLong(i: Int): Long?

    protected abstract fun readBoolean(i: Int): Boolean?

    protected abstract fun readString(i: Int): String?

    enum class ColumnType {
        BIG_DECIMAL,
        BOOLEAN,
        DOUBLE,
        FILE,
        FLOAT,
        INT,
        LONG,
        STRING
    }
}
