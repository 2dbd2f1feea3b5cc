package com.talrerel.osmose.core.database

import com.talrerel.osmose.core.db.DataRow
import java.io.File
import java.math.BigDecimal

/**
 * Reads each column by its declared type into data2; the column array fixes the row width.
 */
abstract class TypedCursor protected constructor(private val columns: Array<ColumnType>) : DataRow() {

    protected final override fun size() = columns.size

    protected final override fun unload() {
        for (columnIndex in columns.indices) {
            when (columns[columnIndex]) {
                ColumnType.STRING -> data2[columnIndex] = readString(columnIndex)
                ColumnType.BOOLEAN -> data2[columnIndex] = readBoolean(columnIndex)
                ColumnType.BIG_DECIMAL -> data2[columnIndex] = getDecimalOrNull(columnIndex)
                // Double, float and int are all read through BigDecimal, so null stays null.
                ColumnType.DOUBLE -> data2[columnIndex] = getDecimalOrNull(columnIndex)?.toDouble()
                ColumnType.FLOAT -> data2[columnIndex] = getDecimalOrNull(columnIndex)?.toFloat()
                ColumnType.INT -> data2[columnIndex] = getDecimalOrNull(columnIndex)?.toInt()
                ColumnType.LONG -> data2[columnIndex] = readLong(columnIndex)
                ColumnType.FILE -> {
                    // A path whose file does not exist reads as null.
                    data2[columnIndex] = readString(columnIndex)?.let { File(it) }?.takeIf { it.exists() }
                }
                else -> throw IllegalArgumentException("Unsupported data type : " + columns[columnIndex])
            }
        }
    }

    abstract fun getDecimalOrNull(i: Int): BigDecimal?

    abstract fun readLong(i: Int): Long?

    abstract fun readBoolean(i: Int): Boolean?

    abstract fun readString(i: Int): String?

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
