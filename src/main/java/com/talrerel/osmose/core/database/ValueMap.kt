/*
 * Wraps a map of loosely typed values and reads them back as booleans, numbers, strings, lists or
 * maps, giving null, an empty collection or a default when a key is missing. Every numeric getter
 * and getBoolean go through getDecimal, which accepts a BigDecimal or numeric text, so the
 * constructor's conversion is what makes stored booleans readable.
 */
package com.talrerel.osmose.core.database

import com.google.common.base.Optional
import java.io.Serializable
import java.math.BigDecimal

/** Key/value data whose numbers and booleans can be converted to [BigDecimal]s. */
class ValueMap(@JvmField val values: Map<String, Any?>, convertValues: Boolean) : Serializable {

    init {
        // The converted result is discarded, so only changes made in place to the entries of
        // values take effect, and values must then be mutable.
        if (convertValues) convertValue(values)
    }

    fun hasKey(key: String) = values.containsKey(key)

    @JvmOverloads
    fun getBoolean(id: String, defaultValue: Boolean = false): Boolean {
        val value = getDecimal(id)
        // Any non-zero integer part counts as true; toInt drops the fraction, so 0.5 reads as
        // false, while 1 or 2 read as true.
        return if (value.isPresent) value.get().toInt() != 0
        else defaultValue
    }

    fun getDouble(id: String): Double? {
        val value = getDecimal(id)
        return if (value.isPresent) value.get().toDouble()
        else null
    }

    @JvmOverloads
    fun getDoubleOrDefault(id: String, defaultValue: BigDecimal = BigDecimal.ZERO): Double {
        return getDecimal(id).or(defaultValue).toDouble()
    }

    fun getLong(id: String): Long? {
        val value = getDecimal(id)
        return if (value.isPresent) value.get().toLong()
        else null
    }

    @JvmOverloads
    fun getLongOrDefault(id: String, defaultValue: Long = 0L): Long {
        return getDecimal(id).or(BigDecimal(defaultValue)).toLong()
    }

    fun getString(id: String): String? {
        // An empty string reads as null, whereas getStringOrDefault also treats blank text such as
        // "  " as missing.
        val value = values[id] as String?
        return if (value.isNullOrEmpty()) null
        else value
    }

    @JvmOverloads
    fun getStringOrDefault(id: String, defaultValue: String = ""): String {
        val value = values[id] as String?
        return if (value.isNullOrBlank()) defaultValue
        else value!!
    }

    fun getStringList(id: String): List<String> {
        return values[id] as List<String>? ?: ArrayList()
    }

    fun getDecimalList(id: String): List<BigDecimal> {
        return values[id] as List<BigDecimal>? ?: ArrayList()
    }

    fun <T> getMapList(id: String): List<Map<String, T>> {
        val value = values[id]
        value as List<Map<String, T>>?
        return value ?: ArrayList()
    }

    fun <T> getMap(id: String): Map<String, T> = values[id] as Map<String, T>? ?: HashMap()

    private fun getDecimal(key: String): Optional<BigDecimal> {
        val result = values[key]
        return if (result != null) {
            if (result is CharSequence) Optional.of(BigDecimal(result.toString().toDouble()))
            else Optional.of(result as BigDecimal)
        } else Optional.absent()
    }

    private fun convertValue(toConvert: Any?): Any? {
        if (toConvert == null || toConvert is CharSequence) return toConvert
        if (toConvert is Number) return BigDecimal(toConvert as Double)
        // Booleans become 1 or 0, which getBoolean reads back as true or false.
        if (toConvert is Boolean) return BigDecimal(if (toConvert) 1 else 0)
        // Lists are copied item by item, maps are converted in place, and any other type throws.
        if (toConvert is List<*>) {
            val converted = ArrayList<Any?>()
            for (item in toConvert) converted.add(convertValue(item))
            return converted
        }
        if (toConvert is Map<*, *>) {
            val map = toConvert as MutableMap<String, Any?>
            for (entry in map.entries) entry.setValue(convertValue(entry.value))
            return map
        }
        throw IllegalArgumentException("Unknown toConvert type : " + toConvert.javaClass.simpleName)
    }
}
