/*
 * Turns one shade-category link record from the server into a single-row insert for the
 * shade_category_links table. ShadeCategoryLinkTable.executeCall maps each incoming record through
 * the shared instance.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import io.reactivex.functions.Function

internal class ShadeCategoryLinkRowMapper private constructor() : Function<ValueMap, TableInsert> {

    override fun apply(shadeCategoryLink: ValueMap): TableInsert {
        val newData = TypedContentValues()
        val many = ArrayList<TypedContentValues>()
        // Values are read with getLongOrDefault, so an absent key yields that method's default.
        // The server key id is stored as the primary key column _id.
        newData.putLong("_id", shadeCategoryLink.getLongOrDefault("id"))
        newData.putLong("shade_id", shadeCategoryLink.getLongOrDefault("shade_id"))
        newData.putLong("shade_category_id", shadeCategoryLink.getLongOrDefault("shade_category_id"))
        many.add(newData)
        return TableInsert("shade_category_links", many)
    }

    companion object {
        val instance: ShadeCategoryLinkRowMapper by lazy { ShadeCategoryLinkRowMapper() }
    }
}
