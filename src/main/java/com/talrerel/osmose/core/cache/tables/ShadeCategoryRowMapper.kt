/*
 * Converts one shade-category record from the server into a single-row insert for
 * shade_categories. ShadeCategoryTable.executeCall applies the shared instance to every incoming
 * record.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.util.PhotoStyle
import io.reactivex.functions.Function

internal class ShadeCategoryRowMapper private constructor() : Function<ValueMap, TableInsert> {

    override fun apply(shadeCategory: ValueMap): TableInsert {
        // forItem wraps the record so that the stored name comes from findTranslation instead of
        // the raw name key.
        val translatedItem = AbstractTable.forItem(shadeCategory)
        val newData = TypedContentValues()
        val many = ArrayList<TypedContentValues>()
        newData.putLong("_id", shadeCategory.getLongOrDefault("id"))
        newData.putLong("catalog_id", shadeCategory.getLongOrDefault("catalog_id"))
        // parent_id and position use getLong instead of the OrDefault readers used for id,
        // catalog_id and reference.
        newData.putLong("parent_id", shadeCategory.getLong("parent_id"))
        newData.putString("name", translatedItem.findTranslation("name"))
        newData.putString("reference", shadeCategory.getStringOrDefault("reference"))
        // When photo_scale_policy is absent, PhotoStyle.PARENT_POLICY's server value is used. The
        // string stored is always one produced by serverValue on the PhotoStyle that safeFromValue
        // returns.
        newData.putString(
            "photo_style",
            PhotoStyle.safeFromValue(
                shadeCategory.getStringOrDefault(
                    "photo_scale_policy",
                    PhotoStyle.PARENT_POLICY.serverValue()
                )
            ).serverValue()
        )
        newData.putLong("position", shadeCategory.getLong("position"))
        many.add(newData)
        return TableInsert("shade_categories", many)
    }

    companion object {
        val instance: ShadeCategoryRowMapper by lazy { ShadeCategoryRowMapper() }
    }
}
