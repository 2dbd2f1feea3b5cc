/*
 * Turns one raw furniture record into the rows for three cache tables. FurnitureTable.executeCall
 * passes each ValueMap for the TALREREL API type through flatMap, and apply hands it to
 * buildFurnitureInsert. That method fills one furnitures row, one category_links row per category
 * id and one accessory_relationships row per accessory link, then emits them as three TableInsert
 * values. The object keeps no state between calls, and every list is built fresh for each record.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.enums.furniture.CollisionStatus
import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.math.BigDecimal

/**
 * Implementing the RxJava Function interface lets the object be passed straight to
 * Flowable.flatMap, and each input item yields a Flowable of exactly three TableInsert values.
 */
internal object FurnitureDataMapper : Function<Any, Flowable<TableInsert>> {

    /**
     * The input is typed Any but is cast to ValueMap, so any other type fails here with
     * ClassCastException, which surfaces as an error in the flatMap stream.
     */
    public override fun apply(furnitureRaw: Any): Flowable<TableInsert> {
        return FurnitureDataMapper.buildFurnitureInsert(furnitureRaw as ValueMap)
    }

    /**
     * Builds the three row lists from one record. Columns read through translations come from the
     * TranslatedItem made by AbstractTable.forItem, and the others come straight from the record.
     * Several source keys differ from the column names: comments_number goes to comment_number,
     * accessorization_assembly_id to assembly_id, color to colors and shade_category_id to
     * default_product_range.
     */
    private fun buildFurnitureInsert(furniture: ValueMap): Flowable<TableInsert> {
        var collisionStatus: CollisionStatus
        try {
            collisionStatus = CollisionStatus.safeFromValue(furniture.getStringOrDefault("collision_status"))
        }
        catch (illegal: IllegalArgumentException) {
            // A status string that safeFromValue rejects with IllegalArgumentException falls back
            // to BOX, so a bad status does not abort the whole record.
            collisionStatus = CollisionStatus.BOX
        }
        val translations: AbstractTable.TranslatedItem = AbstractTable.forItem(furniture)
        val furnitures: MutableList<TypedContentValues> = ArrayList()
        val links: MutableList<TypedContentValues> = ArrayList()
        val relationships: MutableList<TypedContentValues> = ArrayList()
        val furnitureValues: TypedContentValues = TypedContentValues()
        // The id is required, because a missing id makes !! throw NullPointerException and the
        // record is not mapped. The same id keys every category link row built below.
        val furnitureId: Long = furniture.getLong("id")!!
        furnitureValues.putLong("_id", furnitureId)
        furnitureValues.putString("reference", furniture.getStringOrDefault("reference"))
        furnitureValues.putString("name", translations.findTranslation("name"))
        furnitureValues.putString("short_description", translations.findTranslation("short_description"))
        furnitureValues.putString("description", translations.findTranslation("description"))
        furnitureValues.putString("url", translations.findTranslation("url"))
        furnitureValues.putLong("comment_number", furniture.getLong("comments_number"))
        furnitureValues.putDouble("popularity", furniture.getDouble("popularity"))
        furnitureValues.putLong("structure_id", furniture.getLong("structure_id"))
        furnitureValues.putLong("dressing_id", furniture.getLong("dressing_id"))
        furnitureValues.putLong("theme_id", furniture.getLong("theme_id"))
        furnitureValues.putLong("assembly_id", furniture.getLong("accessorization_assembly_id"))
        furnitureValues.putLong("collection_id", furniture.getLong("collection_id"))
        // Price and eco tax come from the translated view rather than the raw record, unlike
        // popularity and the parametric and workspace values.
        furnitureValues.putDouble("price", translations.getDouble("price"))
        furnitureValues.putDouble("eco_tax", translations.getDouble("ecotax"))
        furnitureValues.putString("symbols", translations.findTranslation("symbols"))
        furnitureValues.putDouble("x", translations.getNullableDouble("x"))
        furnitureValues.putDouble("y", translations.getNullableDouble("y"))
        furnitureValues.putDouble("z", translations.getNullableDouble("z"))
        furnitureValues.putDouble("x_overall", translations.getNullableDouble("x_overall"))
        furnitureValues.putDouble("y_overall", translations.getNullableDouble("y_overall"))
        furnitureValues.putDouble("z_overall", translations.getNullableDouble("z_overall"))
        furnitureValues.putDouble("left_excess", translations.getNullableDouble("left_excess"))
        furnitureValues.putDouble("front_excess", translations.getNullableDouble("front_excess"))
        furnitureValues.putDouble("up_excess", translations.getNullableDouble("up_excess"))
        furnitureValues.putDouble("diameter", translations.getNullableDouble("diameter"))
        furnitureValues.putDouble("volume", translations.getNullableDouble("volume"))
        furnitureValues.putDouble("weight", translations.getNullableDouble("weight"))
        furnitureValues.putDouble("max_load", translations.getNullableDouble("max_load"))
        furnitureValues.putString("size", translations.findTranslation("size"))
        furnitureValues.putString("materials", translations.findTranslation("materials"))
        furnitureValues.putString("colors", translations.findTranslation("color"))
        furnitureValues.putString("provider_name", translations.findTranslation("provider_name"))
        furnitureValues.putString("family", translations.findTranslation("family"))
        furnitureValues.putString("subfamily", translations.findTranslation("subfamily"))
        furnitureValues.putLong("parcel_count", furniture.getLong("parcel_count"))
        furnitureValues.putDouble("parametric_depth_default", furniture.getDouble("parametric_depth_default"))
        furnitureValues.putDouble("parametric_depth_max", furniture.getDouble("parametric_depth_max"))
        furnitureValues.putDouble("parametric_depth_min", furniture.getDouble("parametric_depth_min"))
        furnitureValues.putDouble("parametric_height_default", furniture.getDouble("parametric_height_default"))
        furnitureValues.putDouble("parametric_height_max", furniture.getDouble("parametric_height_max"))
        furnitureValues.putDouble("parametric_height_min", furniture.getDouble("parametric_height_min"))
        furnitureValues.putDouble("parametric_width_default", furniture.getDouble("parametric_width_default"))
        furnitureValues.putDouble("parametric_width_max", furniture.getDouble("parametric_width_max"))
        furnitureValues.putDouble("parametric_width_min", furniture.getDouble("parametric_width_min"))
        furnitureValues.putDouble("parametric_door_max_width", furniture.getDouble("parametric_door_max_width"))
        furnitureValues.putDouble("parametric_door_min_width", furniture.getDouble("parametric_door_min_width"))
        furnitureValues.putDouble("workspace_x", furniture.getDouble("workspace_x"))
        furnitureValues.putDouble("workspace_y", furniture.getDouble("workspace_y"))
        furnitureValues.putDouble("workspace_z", furniture.getDouble("workspace_z"))
        furnitureValues.putDouble("workspace_offset_x", furniture.getDouble("workspace_offset_x"))
        furnitureValues.putDouble("workspace_offset_y", furniture.getDouble("workspace_offset_y"))
        furnitureValues.putDouble("workspace_offset_z", furniture.getDouble("workspace_offset_z"))
        furnitureValues.putLong("position", furniture.getLongOrDefault("position"))
        // The column stores the status's serverValue, so a fallback to BOX is written as BOX's
        // server string, which fills the NOT NULL collision_status column.
        furnitureValues.putString("collision_status", collisionStatus.serverValue())
        furnitureValues.putLong("default_product_range", furniture.getLong("shade_category_id"))
        furnitureValues.putLong("catalog_id", furniture.getLongOrDefault("catalog_id"))
        furnitures.add(furnitureValues)

        // Each category id arrives as a BigDecimal, and toLong drops any fraction, so 12 and 12.0
        // both link to category 12. An empty list adds no link rows, but the category_links insert
        // is still emitted.
        val categories: List<BigDecimal> = furniture.getDecimalList("categories")
        for (categoryId in categories) {
            val categoryValues: TypedContentValues = TypedContentValues()
            categoryValues.putLong("furniture_id", furnitureId)
            categoryValues.putLong("category_id", categoryId.toLong())
            links.add(categoryValues)
        }

        // Each accessory link is its own map and is wrapped into a ValueMap so the same typed
        // getters can be used on it.
        for (accessoryLink in furniture.getMapList<Any?>("accessory_links")) {
            val relationship: ValueMap = ValueMap(accessoryLink, false)
            val relationshipValues: TypedContentValues = TypedContentValues()
            relationshipValues.putLong("_id", relationship.getLong("id"))
            // A link without parent_id is stored with -1 rather than left out, and a missing
            // is_default becomes false.
            relationshipValues.putLong("parent_id", relationship.getLongOrDefault("parent_id", -1))
            relationshipValues.putLong("furniture_id", relationship.getLong("furniture_id"))
            relationshipValues.putLong("accessory_id", relationship.getLong("accessory_id"))
            relationshipValues.putString("location_id", relationship.getString("location_id"))
            relationshipValues.putBoolean("is_default", relationship.getBoolean("is_default", false))
            relationships.add(relationshipValues)
        }

        // Emits the inserts in the fixed order furnitures, category_links,
        // accessory_relationships, and each TableInsert is emitted even when its list is empty.
        return Flowable.fromArray(*arrayOf(
            TableInsert("furnitures", furnitures), TableInsert("category_links", links),
            TableInsert("accessory_relationships", relationships)
        ))
    }
}
