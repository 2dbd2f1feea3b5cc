/*
 * A base cursor that buffers rows as maps from column index to value and replays them through
 * DataRow. Rows are loaded once, in the initializer, by the subclass's readRows. Callers then step
 * with isLoaded and copy the current row into data with unload.
 */
package com.talrerel.osmose.core.json.storage

import com.talrerel.osmose.core.db.DataRow

abstract class MapRowCursor : DataRow() {
    private val rows: MutableList<MutableMap<Int, Any?>> = ArrayList<MutableMap<Int, Any?>>()
    private var index = -1

    init {
        readRows(rows)
    }

    /**
     * size is the column count: the widest row loaded at construction.
     */
    final override fun size(): Int = rows.maxOfOrNull { it.size } ?: 0

    /**
     * Drops the buffered rows; because readRows runs only at construction, isLoaded returns false
     * from then on.
     */
    final override fun fetch() {
        rows.clear()
        index = -1
    }

    final override fun unload() {
        writeRow(this, rows[index])
    }

    /**
     * Advances before testing, so the first call moves the index from -1 to row 0; unload is valid
     * only right after this returned true, otherwise rows[index] is out of range.
     */
    final override fun isLoaded(): Boolean {
        index += 1
        return index < rows.size
    }

    fun setBoolean(column: Int, value: Any?) {
        data[column] = value as Boolean?
    }

    fun setFloat(column: Int, value: Any?) {
        data[column] = value as Float?
    }

    fun setInteger(column: Int, value: Any?) {
        data[column] = value as Int?
    }

    fun setLong(column: Int, value: Any?) {
        data[column] = value as Long?
    }

    fun setString(column: Int, value: Any?) {
        data[column] = value as String?
    }

    abstract fun writeRow(output: MapRowCursor, input: Map<Int, Any?>)

    abstract fun readRows(output: MutableList<MutableMap<Int, Any?>>)
}
