/*
 * Converts catalog furniture search results into local database rows in two passes through a
 * staging table. tempRawDataFromFurnitures flattens each page of results into TempRawData rows,
 * one per furniture and category, tagged with the category taken from the API call. After those
 * inserts are written, rawDataFromDatabase reads the table back, merges repeated furniture ids,
 * and emits inserts for furnitures, category_links, documents and structures, in that order. The
 * staging columns raw_long_1 to raw_string_4 are the only link between the two passes, so
 * addRawDataRow and the cursor indices in rawDataFromDatabase must change together.
 */
package com.talrerel.osmose.core.catalog.sync

import com.google.common.collect.Sets
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.database2.DatabaseImplementation
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.documents.InternalType
import com.talrerel.osmose.core.model.enums.furniture.CollisionStatus
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Structure
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

object RawDataBuilder {

    /**
     * Turns each page of furniture results into TempRawData rows for the category in the call's payload.
     */
    @JvmStatic
    fun tempRawDataFromFurnitures(
        call: ApiCall,
        furnitures: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        // Each emitted page becomes one TableInsert; a page whose results list is empty yields an
        // insert with no rows.
        return furnitures.map { furniture ->
            val result = ArrayList<TypedContentValues>()
            // The payload value must be a Long; a missing or differently typed value makes the
            // cast throw inside map, which fails the whole Flowable.
            val categoryId = call.payload["CATEGORY_KEY"] as Long
            for (furnitureMap in furniture.getMapList<Any?>("results"))
                addRawDataRow(result, ValueMap(furnitureMap, false), categoryId)
            return@map TableInsert("TempRawData", result)
        }
    }

    /**
     * Rebuilds furniture, category link, document and structure rows from the TempRawData table.
     */
    @JvmStatic
    fun rawDataFromDatabase(database: DatabaseImplementation): Flowable<TableInsert> {
        // The body runs on the subscribing thread when subscribed; at most four items are emitted,
        // and BUFFER holds them until requested.
        return Flowable.create(FlowableOnSubscribe<TableInsert> { emitter ->
            try {
                // Every structure row is assigned to this catalog; if findCatalog returns null the
                // !! throws before any query runs, and the outer catch turns that into onError.
                val defaultCatalogId = DataLayer.catalogs().findCatalog(false)!!.id
                // The column order here fixes the cursor indices used below: 0 is the furniture
                // id, 1 the category id, and 2 to 5 the four strings in the order addRawDataRow
                // wrote them.
                val rawDataCursor = database.query(
                    QueryBuilder.SqlUtils.create(200)
                        .selectColumns(
                            "TempRawData", false,
                            *arrayOf("raw_long_1", "raw_long_2", "raw_string_1", "raw_string_2", "raw_string_3", "raw_string_4")
                        )
                        .from("TempRawData").toString(),
                    TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING
                )
                val furnitureIds = LinkedHashMap<Long, HashSet<Long>>() // Furniture id to its category ids.
                val furnitures: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val categoryLinks: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val documents: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val structures: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                try {
                    // Checking isCancelled per row lets a disposed subscriber stop a long scan
                    // early; rows read so far are then dropped, because every onNext below is also
                    // guarded.
                    while (rawDataCursor.moveToNext() && !emitter.isCancelled) {
                        val furnitureId = rawDataCursor.getLong(0)
                        val categoryId = rawDataCursor.getLong(1)
                        // A furniture seen again only contributes its category; its string columns
                        // are ignored, so the first row read for an id decides name, reference,
                        // description and document URLs.
                        if (furnitureIds.containsKey(furnitureId)) {
                            furnitureIds[furnitureId]!!.add(categoryId)
                            continue
                        }
                        // Example: rows with ids (5,10), (5,11), (7,10) give {5=[10,11], 7=[10]},
                        // which yields two furniture rows, two structure rows, four document rows
                        // and later three category links.
                        furnitureIds[furnitureId] = Sets.newHashSet(categoryId)
                        val exists = rawDataCursor.getString(2)
                        val uuid = rawDataCursor.getString(3)
                        val reference = rawDataCursor.getString(4)
                        val address = rawDataCursor.getString(5)
                        // Positional mapping into furnitureRow: raw_string_1 lands in the
                        // reference column, raw_string_2 in name and raw_string_3 in description.
                        // The furniture id also serves as structure_id, matching the structure row
                        // built below.
                        furnitures.add(furnitureRow(furnitureId, furnitureId, uuid, exists, reference))
                        // Photo and model documents share raw_string_4 as their URL path segment;
                        // documents gets two rows per furniture, photo first.
                        documents.add(photoDocumentRow(furnitureId, address))
                        structures.add(structureRow(furnitureId, defaultCatalogId))
                        documents.add(modelDocumentRow(furnitureId, address))
                    }
                    // Links are built after the scan because the categories of one furniture may
                    // arrive across several rows, and the set drops duplicate pairs. Furniture
                    // order follows first appearance; category order within one furniture is not
                    // fixed.
                    for ((furnitureId, categoryIds) in furnitureIds) {
                        for (categoryId in categoryIds)
                            categoryLinks.add(categoryLinkRow(furnitureId, categoryId))
                    }
                    // Each table is emitted as one batch holding all its rows; a cancellation
                    // between emits suppresses the remaining tables.
                    if (!emitter.isCancelled)
                        emitter.onNext(TableInsert("furnitures", furnitures))
                    if (!emitter.isCancelled)
                        emitter.onNext(TableInsert("category_links", categoryLinks))
                    if (!emitter.isCancelled)
                        emitter.onNext(TableInsert("documents", documents))
                    if (!emitter.isCancelled)
                        emitter.onNext(TableInsert("structures", structures))
                } finally {
                    // The cursor is closed even if row building throws, before the outer catch
                    // reports the error.
                    rawDataCursor.close()
                }
                // Skipped after cancellation, matching the guards above.
                if (!emitter.isCancelled)
                    emitter.onComplete()
            } catch (e: Exception) {
                // Any failure, from the catalog lookup, the query or row building, ends the stream
                // through onError instead of propagating out of the subscribe call.
                emitter.onError(e)
            }
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Writes one staging row: the server id and the call's category go into the two long columns,
     * then reference, name_object, commercialDescription and bm3UUID go into raw_string_1 to
     * raw_string_4, the order rawDataFromDatabase reads back.
     */
    private fun addRawDataRow(tempRawDataRows: MutableList<TypedContentValues>, furnitureRaw: ValueMap, categoryId: Long) {
        val tempRawData = TypedContentValues()
        tempRawData.putLong("raw_long_1", furnitureRaw.getLong("id"))
        tempRawData.putLong("raw_long_2", categoryId)
        tempRawData.putString("raw_string_1", furnitureRaw.getString("reference"))
        tempRawData.putString("raw_string_2", furnitureRaw.getString("name_object"))
        tempRawData.putString("raw_string_3", furnitureRaw.getString("commercialDescription"))
        tempRawData.putString("raw_string_4", furnitureRaw.getString("bm3UUID"))
        tempRawDataRows.add(tempRawData)
    }

    /**
     * Builds a furniture row in which only id, reference, name, description, structure_id, price
     * 0.0 and a BOX collision status carry values; every other column is put as an explicit null.
     */
    private fun furnitureRow(id: Long, structureId: Long, exists: String, uuid: String, reference: String): TypedContentValues {
        val furniture = TypedContentValues()
        furniture.putLong("_id", id)
        furniture.putString("reference", uuid)
        furniture.putString("name", exists)
        furniture.putString("short_description", null)
        furniture.putString("description", reference)
        furniture.putString("url", null)
        furniture.putLong("comment_number", null)
        furniture.putDouble("popularity", null)
        furniture.putLong("structure_id", structureId)
        furniture.putLong("dressing_id", null)
        furniture.putLong("theme_id", null)
        furniture.putLong("assembly_id", null)
        furniture.putLong("collection_id", null)
        furniture.putDouble("price", 0.0)
        furniture.putDouble("eco_tax", null)
        furniture.putString("symbols", null)
        furniture.putDouble("x", null)
        furniture.putDouble("y", null)
        furniture.putDouble("z", null)
        furniture.putDouble("x_overall", null)
        furniture.putDouble("y_overall", null)
        furniture.putDouble("z_overall", null)
        furniture.putDouble("left_excess", null)
        furniture.putDouble("front_excess", null)
        furniture.putDouble("up_excess", null)
        furniture.putDouble("diameter", null)
        furniture.putDouble("volume", null)
        furniture.putDouble("weight", null)
        furniture.putDouble("max_load", null)
        furniture.putString("size", null)
        furniture.putString("materials", null)
        furniture.putString("colors", null)
        furniture.putString("provider_name", null)
        furniture.putString("family", null)
        furniture.putString("subfamily", null)
        furniture.putLong("parcel_count", null)
        furniture.putDouble("parametric_depth_default", null)
        furniture.putDouble("parametric_depth_max", null)
        furniture.putDouble("parametric_depth_min", null)
        furniture.putDouble("parametric_height_default", null)
        furniture.putDouble("parametric_height_max", null)
        furniture.putDouble("parametric_height_min", null)
        furniture.putDouble("parametric_width_default", null)
        furniture.putDouble("parametric_width_max", null)
        furniture.putDouble("parametric_width_min", null)
        furniture.putDouble("parametric_door_max_width", null)
        furniture.putDouble("parametric_door_min_width", null)
        furniture.putDouble("workspace_x", null)
        furniture.putDouble("workspace_y", null)
        furniture.putDouble("workspace_z", null)
        furniture.putDouble("workspace_offset_x", null)
        furniture.putDouble("workspace_offset_y", null)
        furniture.putDouble("workspace_offset_z", null)
        furniture.putLong("position", null)
        furniture.putString("collision_status", CollisionStatus.BOX.serverValue())
        return furniture
    }

    /**
     * Photo document attached to the furniture itself through fileable_type furniture. The URL
     * embeds the address under a thumbnails path, and size is a fixed figure, not a measured one.
     * directory holds the cache digest, or null when CacheFiles returns an absent value. The row
     * starts as not downloaded, with last_modification set at build time.
     */
    private fun photoDocumentRow(internalId: Long, address: String): TypedContentValues {
        val document = TypedContentValues()
        document.putLong("internal_id", internalId)
        document.putString("internal_type", InternalType.HOME_BY_ME.value())
        document.putString("url", "https://cdn.example/data/geometries/$address/Thumbnails/512.jpg")
        document.putLong("size", 25000L)
        document.putLong("position", null)
        document.putString("file_type", "photo")
        document.putLong("fileable_id", internalId)
        document.putString("fileable_type", "furniture")
        document.putString("directory", CacheFiles.digestIfDownloadable("photo", "furniture", internalId).orNull())
        document.putBoolean("downloaded", false)
        document.putBoolean("ignored", false)
        document.putLong("last_modification", System.currentTimeMillis())
        return document
    }

    /**
     * Structure row that shares the furniture's id, so furniture.structure_id and the model
     * document's fileable_id both resolve to it. Shade styles are deactivated, and the support and
     * transformation flags come from Structure helpers given fixed booleans.
     */
    private fun structureRow(id: Long, catalogId: Long): TypedContentValues {
        val structure = TypedContentValues()
        structure.putLong("_id", id)
        structure.putString("name", null)
        structure.putDouble("price", 0.0)
        structure.putLong("catalog_id", catalogId)
        structure.putString("reference", null)
        structure.putDouble("surface", null)
        structure.putString("opacity_style", ShadeOpacityStyle.DEACTIVATED.serverValue())
        structure.putString("rotation_style", ShadeRotationStyle.DEACTIVATED.serverValue())
        structure.putBoolean("is_room", false)
        structure.putInteger("support", Structure.dbSupportFlagFromBooleans(false, true, false))
        structure.putInteger("transformation", Structure.dbTransformationFlagFromBooleans(true, false, true))
        structure.putBoolean("is_shelf", false)
        structure.putBoolean("needs_shelf", false)
        return structure
    }

    /**
     * Model document attached to the structure rather than the furniture; this resolves because
     * structureRow reuses the furniture id. The other fields follow photoDocumentRow, with a
     * different path and a different fixed size.
     */
    private fun modelDocumentRow(internalId: Long, address: String): TypedContentValues {
        val document = TypedContentValues()
        document.putLong("internal_id", internalId)
        document.putString("internal_type", InternalType.HOME_BY_ME.value())
        document.putString("url", "https://cdn.example/data/geometries/$address/BM3/Lod_1_std.BM3")
        document.putLong("size", 500000L)
        document.putLong("position", null)
        document.putString("file_type", "model")
        document.putLong("fileable_id", internalId)
        document.putString("fileable_type", "structure")
        document.putString("directory", CacheFiles.digestIfDownloadable("model", "structure", internalId).orNull())
        document.putBoolean("downloaded", false)
        document.putBoolean("ignored", false)
        document.putLong("last_modification", System.currentTimeMillis())
        return document
    }

    /**
     * One link row for each distinct furniture and category pair collected in rawDataFromDatabase.
     */
    private fun categoryLinkRow(furnitureId: Long, categoryId: Long): TypedContentValues {
        val categoryLink = TypedContentValues()
        categoryLink.putLong("furniture_id", furnitureId)
        categoryLink.putLong("category_id", categoryId)
        return categoryLink
    }

}
