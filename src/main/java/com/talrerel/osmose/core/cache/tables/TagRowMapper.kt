/*
 * Maps one tag record from the server into a single-row insert for the tags table, for
 * TagTable.executeCall. The name is taken from the record's translation through
 * AbstractTable.forItem.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import io.reactivex.functions.Function

internal class TagRowMapper private constructor() : Function<ValueMap, TableInsert> {

    override fun apply(tag: ValueMap): TableInsert {
        val newData = TypedContentValues()
        val many = ArrayList<TypedContentValues>()
        val translatedItem =
            AbstractTable.forItem(tag)
        // id, catalog_id and position are read with getLong, without the OrDefault fallbacks used
        // by some other mappers.
        newData.putLong(
            "_id",
            tag.getLong("id")
        )
        newData.putString("name", translatedItem.findTranslation("name"))
        newData.putLong(
            "catalog_id",
            tag.getLong("catalog_id")
        )
        newData.putLong("position", tag.getLong("position"))
        many.add(newData)
        return TableInsert("tags", many)
    }

    companion object {
        val instance: TagRowMapper by lazy { TagRowMapper() }
    }
}
