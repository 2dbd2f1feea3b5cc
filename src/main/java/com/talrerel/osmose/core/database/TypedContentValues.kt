/*
 * Holds column values for an insert in one map per value type, keyed by column name. Each map
 * keeps insertion order, a repeated key in the same map replaces its earlier value, and nulls are
 * stored as entries.
 */
package com.talrerel.osmose.core.database

import java.util.LinkedHashMap

class TypedContentValues {

    @JvmField val booleans: MutableMap<String, Boolean?> = LinkedHashMap()
    @JvmField val doubles: MutableMap<String, Double?> = LinkedHashMap()
    @JvmField val integers: MutableMap<String, Int?> = LinkedHashMap()
    @JvmField val floats: MutableMap<String, Float?> = LinkedHashMap()
    @JvmField val longs: MutableMap<String, Long?> = LinkedHashMap()
    @JvmField val strings: MutableMap<String, String?> = LinkedHashMap()

    fun putBoolean(key: String, b: Boolean?) {
        booleans[key] = b
    }

    fun putDouble(key: String, d: Double?) {
        doubles[key] = d
    }

    fun putInteger(key: String, i: Int?) {
        integers[key] = i
    }

    fun putFloat(key: String, f: Float?) {
        floats[key] = f
    }

    fun putLong(key: String, l: Long?) {
        longs[key] = l
    }

    fun putString(key: String, s: String?) {
        strings[key] = s
    }
}
