/*
 * Maps each trend record to a single-row insert into trends, storing its id as _id along with its
 * position.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import io.reactivex.functions.Function

internal object TrendMapper : Function<ValueMap, TableInsert> {


    override fun apply(valueMap: ValueMap): TableInsert {
        val trendValues = TypedContentValues()
        val trendContentValues = ArrayList<TypedContentValues>()
        trendValues.putLong("_id", valueMap.getLong("id"))
        // position goes through getLongOrDefault while id uses getLong, so only position has a
        // fallback value.
        trendValues.putLong("position", valueMap.getLongOrDefault("position"))
        trendContentValues.add(trendValues)
        return TableInsert("trends", trendContentValues)
    }
}
