/*
 * Maps one structure record from the server into a single-row insert for the structures table, for
 * StructureTable.executeCall. The name and price come from the translated view of the record. The
 * opacity and rotation settings are normalised through their enums, with DEACTIVATED as the
 * fallback. Six booleans are packed into two integer flag columns by Structure helpers.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.objects.server.Structure
import io.reactivex.functions.Function

internal class StructureRowMapper private constructor() : Function<ValueMap, TableInsert> {

    override fun apply(structure: ValueMap): TableInsert {
        val newData = TypedContentValues()
        val many = ArrayList<TypedContentValues>()
        val translatedItem =
            AbstractTable.forItem(structure)
        newData.putLong(
            "_id",
            structure.getLong("id")
        )
        newData.putString("name", translatedItem.findTranslation("name"))
        // price is read through the translated wrapper, while surface is read from the raw record.
        newData.putDouble("price", translatedItem.getDouble("price"))
        newData.putLong(
            "catalog_id",
            structure.getLong("catalog_id")
        )
        newData.putString("reference", structure.getString("reference"))
        newData.putDouble("surface", structure.getDouble("surface"))
        // A missing blackout_support key falls back to DEACTIVATED. The column then gets the
        // server value of whatever safeFromValue returns, so it always holds a string that
        // ShadeOpacityStyle produced.
        val opacityStyle = ShadeOpacityStyle.safeFromValue(
            structure.getStringOrDefault(
                "blackout_support",
                ShadeOpacityStyle.DEACTIVATED.serverValue()
            )
        )
        // Rotation follows the same pattern: a missing shade_rotation key means DEACTIVATED, and
        // the stored string comes from ShadeRotationStyle.serverValue.
        val rotationStyle = ShadeRotationStyle.safeFromValue(
            structure.getStringOrDefault(
                "shade_rotation",
                ShadeRotationStyle.DEACTIVATED.serverValue()
            )
        )
        newData.putString("opacity_style", opacityStyle.serverValue())
        newData.putString("rotation_style", rotationStyle.serverValue())
        newData.putBoolean("is_room", structure.getBoolean("is_room", false))
        // Defaults apply when a key is absent: floor is true, and wall and ceiling are false. A
        // record with none of these keys is therefore packed as floor-only support.
        newData.putInteger(
            "support",
            Structure.dbSupportFlagFromBooleans(
                structure.getBoolean("wall", false),
                structure.getBoolean("floor", true),
                structure.getBoolean("ceiling", false)
            )
        )
        // Likewise move defaults to true, and up and rotate default to false. A bare record is
        // packed as movable only.
        newData.putInteger(
            "transformation",
            Structure.dbTransformationFlagFromBooleans(
                structure.getBoolean("move", true),
                structure.getBoolean("up", false),
                structure.getBoolean("rotate", false)
            )
        )
        newData.putBoolean("is_shelf", structure.getBoolean("is_shelf", false))
        // The server key need_shelf is stored in the column needs_shelf.
        newData.putBoolean(
            "needs_shelf",
            structure.getBoolean("need_shelf", false)
        )
        many.add(newData)
        return TableInsert("structures", many)
    }

    companion object {
        val instance: StructureRowMapper by lazy { StructureRowMapper() }
    }
}
