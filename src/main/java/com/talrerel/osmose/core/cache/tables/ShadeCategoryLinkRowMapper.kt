package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import io.b.d.g

/**
 * Maps one link map into one row; every missing id is stored as zero.
 */
internal class ShadeCategoryLinkRowMapper private constructor() : g<ValueMap, TableInsert> {

    override fun apply(shadeCategoryLink: ValueMap): TableInsert {
        val newData = TypedContentValues()
        val many = ArrayList<TypedContentValues>()
        newData.putLong("_id", shadeCategoryLink.getLongOrZero("id"))
        newData.putLong("shade_id", shadeCategoryLink.getLongOrZero("shade_id"))
        newData.putLong("shade_category_id", shadeCategoryLink.getLongOrZero("shade_category_id"))
        many.add(newData)
        return TableInsert("shade_category_links", many)
    }

    companion object {
        val instance: ShadeCategoryLinkRowMapper by lazy { ShadeCategoryLinkRowMapper() }
    }
}
