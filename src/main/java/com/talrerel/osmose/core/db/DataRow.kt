package com.talrerel.osmose.core.db

import com.google.common.base.Optional
import java.io.File
import java.math.BigDecimal

/**
 * Wraps a row to give typed methods for retrieving its data (casting, no object instantiation). <br></br>
 * Column indexes are defined by a sub-class.
 */
abstract class DataRow protected constructor() {

    /**
     * @return the content of row cache being used.
     */
    protected val data: Array<Any?> by lazy { arrayOfNulls<Any>(size()) }

    /**
     * @return the number of columns in this row.
     */
    abstract fun size(): Int

    /**
     * Fetch data from the cursor.
     */
    abstract fun fetch()

    /**
     * @return `true` if this row has some data to work with.
     */
    abstract fun isLoaded(): Boolean

    /**
     * Unload underlying data.
     */
    abstract fun unload()

    /**
     * If this row is loaded, unload it and return `true`. Else do nothing and return false;
     */
    fun unloadIfLoaded(): Boolean {
        // Unloads as it reports loaded, so a loaded row is consumed by this call.
        return if (isLoaded()) {
            unload()
            true
        } else {
            false
        }
    }

    /** Cursor-style names for [unloadIfLoaded] and [fetch]. */
    fun moveToNext(): Boolean = unloadIfLoaded()

    fun close() = fetch()

    fun getDecimal(column: Int): BigDecimal {
        val result = getDecimalOrNull(column)
        return result ?: BigDecimal.ZERO
    }

    fun getOptionalDecimal(column: Int): Optional<BigDecimal> {
        return Optional.fromNullable(getDecimalOrNull(column))
    }

    /**
     * A stored zero counts as absent, the same as null; compareTo ignores scale, so 0.00 is
     * treated as zero too.
     */
    fun getOptionalNonZeroDecimal(column: Int): Optional<BigDecimal> {
        val result = getDecimalOrNull(column)
        return if (result != null && result.compareTo(BigDecimal.ZERO) == 0) {
            Optional.absent()
        } else Optional.fromNullable(result)
    }

    fun getBoolean(column: Int): Boolean {
        // Each typed getter casts the raw cell, so a column holding a different type throws
        // ClassCastException.
        val source = data[column] as Boolean?
        return source ?: false
    }

    /**
     * Unlike the other numeric getters, null is returned instead of a default.
     */
    fun getDouble(column: Int): Double? {
        return data[column] as Double?
    }

    fun getFloat(column: Int): Float {
        val source = data[column] as Float?
        return source ?: 0.0f
    }

    fun getFloatOrNull(column: Int): Float? {
        return data[column] as Float?
    }

    fun getInt(column: Int): Int {
        val source = data[column] as Int?
        return source ?: 0
    }

    fun getIntOrNull(column: Int): Int? {
        return data[column] as Int?
    }

    fun getOptionalPositiveInt(): Optional<Int> {
        // Always reads column 35 whatever the subclass layout; both null and 0 give absent.
        val source = data[35] as Int?
        return if (source != null && source != 0) {
            Optional.of(source)
        } else Optional.absent()
    }

    fun getLong(column: Int): Long {
        val source = data[column] as Long?
        return source ?: 0L
    }

    fun getLongOrNull(column: Int): Long? {
        return data[column] as Long?
    }

    fun getLongOrDefault(defaultValue: Long): Long {
        // Always reads column 3; a stored 0 or null both yield defaultValue.
        val `val` = getLong(3)
        return if (`val` == 0L) {
            defaultValue
        } else {
            `val`
        }
    }

    fun getOptionalLong(column: Int): Optional<Long> {
        return Optional.fromNullable(data[column] as Long?)
    }

    fun getString(column: Int): String {
        val value = data[column] as String?
        return value ?: ""
    }

    fun getStringOrNull(column: Int): String? {
        return data[column] as String?
    }

    fun getOptionalString(column: Int): Optional<String> {
        return Optional.fromNullable(data[column] as String?)
    }

    fun getOptionalFile(column: Int): Optional<File> {
        return Optional.fromNullable(data[column] as File?)
    }

    /**
     * Shared by the decimal getters, which differ only in how they map null and zero.
     */
    private fun getDecimalOrNull(column: Int): BigDecimal? {
        return data[column] as BigDecimal?
    }
}
