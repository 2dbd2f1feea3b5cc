/*
 * Turns one theme link record from the server into a single-row insert for the theme_links table,
 * copying the record's id into _id and its theme, zone and shade ids unchanged.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import io.reactivex.functions.Function

internal object ThemeLinkMapper : Function<ValueMap, TableInsert> {


    override fun apply(valueMap: ValueMap): TableInsert {
        val linkValues = TypedContentValues()
        val linkContentValues = ArrayList<TypedContentValues>()
        // The server record key is id, but the table's primary key column is _id.
        linkValues.putLong("_id", valueMap.getLong("id"))
        linkValues.putLong("theme_id", valueMap.getLong("theme_id"))
        linkValues.putLong("zone_id", valueMap.getLong("zone_id"))
        linkValues.putLong("shade_id", valueMap.getLong("shade_id"))
        linkContentValues.add(linkValues)
        return TableInsert("theme_links", linkContentValues)
    }
}
