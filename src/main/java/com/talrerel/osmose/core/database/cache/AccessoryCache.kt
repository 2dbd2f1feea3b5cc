/*
 * Defines the accessories cache table and fills it from API content. executeCall turns each
 * downloaded value map into a one-row insert whose columns follow the CREATE TABLE order. search
 * chooses between two SQL shapes: it joins assembly_link and assembly_locations when enabledOnly
 * is true, and accessory_relationships otherwise. Either way it reads every accessories column
 * plus three trailing ones with a fixed list of column types. findById and findInstance answer
 * existence checks, and release deletes accessory rows that neither link table references.
 */
package com.talrerel.osmose.core.database.cache

import com.google.common.base.Optional
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.tables.AbstractTable
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.datalayer.cached.PartQueries
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Cache table of accessories. Its rows are placed on a furniture either through the furniture's
 * accessory_relationships (old system) or through the assembly links of the furniture's assembly
 * (new system).
 */
class AccessoryCache(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
    AbstractTable(cacheManager, dataLayerType), PartQueries {

    override val directory: String get() = "accessories"

    override val headers: List<Pair<String, String>> get() = emptyList()

    override fun createTable() {
        // Column order is the one AccessoryCache.fillAccessory reads, columns 0 to 23.
        cacheManager.database.execute("CREATE TABLE accessories (_id INTEGER PRIMARY KEY,name TEXT,description TEXT,categories TEXT,price REAL,ecotax REAL,catalog_id INTEGER,reference TEXT,surface REAL,opacity_style TEXT,rotation_style TEXT,incremental_anchor_id BOOLEAN,x REAL,y REAL,z REAL,size_x REAL,size_y REAL,size_z REAL,offset_x REAL,offset_y REAL,offset_z REAL,position INTEGER,is_ecolix_furniture BOOLEAN,family TEXT )")
        // Indexes catalog_id so queries filtering or joining on it avoid a full table scan.
        cacheManager.database.execute("CREATE INDEX accessories_catalog_id_idx ON accessories(catalog_id ASC)")
    }

    override fun recreateTable(addAlias: Boolean) {
        TableUtils.dropTable(cacheManager.database, "accessories", addAlias)
    }

    /**
     * Each emitted value map becomes exactly one TableInsert holding one row, with the map's id
     * stored as _id.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> =
        content.map { accessory ->
            val translations = forItem(accessory)
            val row = TypedContentValues()
            row.putLong("_id", accessory.getLong("id"))
            // Name, description, categories, family and the two prices come through the
            // translations helper; every other column is read from the raw accessory map.
            row.putString("name", translations.findTranslation("name"))
            row.putString("description", translations.findTranslation("description"))
            row.putString("categories", translations.findTranslation("categories"))
            row.putDouble("price", translations.getNullableDouble("price"))
            row.putDouble("ecotax", translations.getNullableDouble("ecotax"))
            row.putLong("catalog_id", accessory.getLong("catalog_id"))
            row.putString("reference", accessory.getString("reference"))
            row.putDouble("surface", accessory.getDouble("surface"))
            // A missing blackout_support falls back to the DEACTIVATED server value. The string
            // then passes through safeFromValue and back through serverValue(), so the stored text
            // is always an enum server value. shade_rotation on the next line works the same way.
            row.putString("opacity_style", ShadeOpacityStyle.safeFromValue(accessory.getStringOrDefault("blackout_support", ShadeOpacityStyle.DEACTIVATED.serverValue())).serverValue())
            row.putString("rotation_style", ShadeRotationStyle.safeFromValue(accessory.getStringOrDefault("shade_rotation", ShadeRotationStyle.DEACTIVATED.serverValue())).serverValue())
            row.putBoolean("incremental_anchor_id", accessory.getBoolean("incremental_anchor_id"))
            // The nine position, size and offset columns use the same key in the source map as in
            // the table.
            for (column in arrayOf("x", "y", "z", "size_x", "size_y", "size_z", "offset_x", "offset_y", "offset_z")) {
                row.putDouble(column, accessory.getDouble(column))
            }
            // position uses getLongOrDefault, so a missing key falls back to that method's default
            // instead of leaving the column unset.
            row.putLong("position", accessory.getLongOrDefault("position"))
            row.putBoolean("is_ecolix_furniture", accessory.getBoolean("is_ecolix_furniture"))
            row.putString("family", translations.findTranslation("family"))
            TableInsert("accessories", listOf(row))
        }

    /**
     * Accessories of the configuration's furniture: every accessories column, then the parent id,
     * the relationship (old system) or location (new system) id and the target anchor.
     */
    override fun search(
        category: Optional<Long>,
        configuration: Configuration,
        location: Optional<PartInstance.PartLocation>,
        compatibility: Optional<PartInstance.PartCompatibility>,
        catalogId: Optional<Long>,
        visibleOnly: Boolean,
        enabledOnly: Boolean,
        ordering: SortingOrder
    ): DataRow {
        val sql = StringBuilder(400)
        val args = ArrayList<String>()
        // This branch calls location.get() and compatibility.get(), so both must be present;
        // Guava's Optional.get throws on an absent value.
        if (enabledOnly) {
            // New system: the links of the furniture's assembly on the given location.
            sql.append("SELECT accessories.*,?,assembly_link.location_id,assembly_locations.internal_id FROM accessories")
                .append(" INNER JOIN assembly_link ON assembly_link.accessory_id = accessories._id")
                .append(" INNER JOIN assembly_locations ON assembly_locations._id = assembly_link.location_id")
                .append(" WHERE assembly_link.assembly_id = ? AND assembly_link.location_id = ?")
                .append(" AND assembly_link.accessoryFrom <= ? AND assembly_link.accessoryTo >= ?")
            // Arguments follow placeholder order: the select-list ? gets the parent id, then
            // containerId as assembly id, targetId as location id, and the level twice for the
            // range; level 2 matches a link with accessoryFrom 1 and accessoryTo 3 but not one
            // with accessoryFrom 3.
            args.add(location.get().parentId.toString())
            args.add(compatibility.get().containerId.toString())
            args.add(compatibility.get().targetId.toString())
            args.add(location.get().level.toString())
            args.add(location.get().level.toString())
        } else {
            // Old system: the furniture's own accessory relationships.
            sql.append("SELECT accessories.*,accessory_relationships.parent_id,accessory_relationships._id,accessory_relationships.location_id FROM accessories")
                .append(" INNER JOIN accessory_relationships ON accessory_relationships.accessory_id = accessories._id")
                .append(" WHERE accessory_relationships.furniture_id = ?")
            // Each optional filter below appends its clause and its argument together, which keeps
            // placeholders and args aligned.
            args.add(configuration.furniture().id().toString())
            if (location.isPresent) {
                sql.append(" AND accessory_relationships.parent_id = ? AND accessory_relationships.location_id = ?")
                args.add(location.get().parentId.toString())
                args.add(location.get().firstTargetAsAnchor().targetForCompatibility())
            }
            if (catalogId.isPresent) {
                // catalogId is matched against accessory_relationships._id, not
                // accessories.catalog_id.
                sql.append(" AND accessory_relationships._id = ?")
                args.add(catalogId.get().toString())
            }
            if (visibleOnly) {
                sql.append(" AND accessory_relationships.is_default = 1")
            }
        }
        // Both branches already end in a WHERE clause, so this filter can start with AND; it
        // compares the category value against accessories._id.
        if (category.isPresent) {
            sql.append(" AND accessories._id = ?")
            args.add(category.get().toString())
        }
        sql.append(
            when (ordering) {
                SortingOrder.NAME_DSC -> " ORDER BY accessories.name DESC"
                SortingOrder.PRICE_ASC -> " ORDER BY accessories.price ASC"
                SortingOrder.PRICE_DSC -> " ORDER BY accessories.price DESC"
                SortingOrder.FAMILY_ASC -> " ORDER BY accessories.family ASC"
                SortingOrder.FAMILY_DSC -> " ORDER BY accessories.family DESC"
                SortingOrder.POSITION -> " ORDER BY accessories.position ASC"
                else -> " ORDER BY accessories.name ASC"
            }
        )
        // The type list must stay aligned with the select list: 24 types for the accessories
        // columns in CREATE TABLE order, then LONG, LONG, STRING for the three trailing columns,
        // so adding a table column means adding its type here too.
        return cacheManager.database.query(
            sql.toString(), args.toTypedArray(),
            ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.LONG, ColumnType.STRING,
            ColumnType.BIG_DECIMAL, ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL,
            ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL, ColumnType.BIG_DECIMAL,
            ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.STRING,
            ColumnType.LONG, ColumnType.LONG, ColumnType.STRING
        )
    }

    /**
     * Its one caller, AccessoryCache.exists, is asked with a furniture id
     * (ConfiguratorController.accessoryConfigFor): a row when the furniture has accessories.
     */
    override fun findById(id: Long): DataRow =
        cacheManager.database.query(
            "SELECT accessory_id FROM accessory_relationships WHERE furniture_id = ? LIMIT 1",
            arrayOf(id.toString()), ColumnType.LONG
        )

    /** One row whose column 0 tells whether the accessory is linked on the instance's target. */
    override fun findInstance(partId: Long, `in`: PartInstance): DataRow =
        cacheManager.database.query(
            "SELECT COUNT(*) > 0 FROM assembly_link WHERE accessory_id = ? AND assembly_id = ? AND location_id = ?",
            arrayOf(partId.toString(), `in`.compatibility().containerId.toString(), `in`.compatibility().targetId.toString()),
            ColumnType.BOOLEAN
        )

    /** Removes the accessories that neither a relationship nor an assembly link uses. */
    override fun release() {
        // An accessory row is deleted only when both left joins find nothing, so an accessory
        // still used by either the old or the new system is kept.
        TableUtils.deleteOrphanRows(
            cacheManager.database, "accessories",
            QueryBuilder.create(300).selectColumns("accessories", true, "_id").from("accessories")
                .leftJoin(Join("accessory_relationships", "accessory_id", "accessories", "_id"))
                .leftJoin(Join("assembly_link", "accessory_id", "accessories", "_id"))
                .whereLong("accessory_relationships", "_id", null)
                .whereLong("assembly_link", "_id", null)
        )
    }
}
