/*
 * Reads furniture configurations out of exported JSON projects and presents them as row cursors
 * with fixed integer column positions. find, findDetails and findSummary all start from
 * findConfiguration, which scans every project's configurations array for a matching id. Each then
 * flattens one part of the match: the configuration itself as one 19-column row, its accessories
 * as 14-column rows, or its shades as 7-column rows. Each anonymous MapRowCursor pairs a readRows
 * that fills column maps with a writeRow that copies them into the cursor through typed setters,
 * so the two must agree on every column's index and type.
 */
package com.talrerel.osmose.core.json.storage

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.io.json.storage.project.export.ExportProviderBase
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.exception2.CoreException
import com.talrerel.osmose.core.json.JsonNode

class JsonConfigurationStorage(provider: ProjectExportProvider) : ExportProviderBase(provider), ConfigurationDao {
    /**
     * Column layout: 0 id, 1 furniture_id, 2 date, 3 to 5 position, 6 to 9 rotation, 10 dressing
     * theme, 11 assembly theme, 12 always null, 13 to 18 the param_ fields in the order read
     * below.
     */
    override fun find(id: Long): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val configuration: JsonNode? =
                    findConfiguration(id)
                // An unknown id gives a cursor with no rows, not an exception.
                if (configuration == null) {
                    return
                }
                val map: MutableMap<Int, Any?> = LinkedHashMap()
                map[0] = configuration.getLong("id")
                map[1] = configuration.getLong("furniture_id")
                map[2] = configuration.getString("date")
                val transformations: JsonNode = configuration.getFirstChild("furniture_transformations")
                val positions: List<JsonNode> = transformations.getFirstChild("position").asArray()
                // The transformation arrays must hold exactly three position and four rotation
                // entries; any other length aborts the read with IllegalArgumentException instead
                // of shifting later columns. For example, position [1.5, 0, 2] fills columns 3, 4
                // and 5 with 1.5, 0.0 and 2.0.
                if (positions.size != 3) {
                    throw IllegalArgumentException("Trying to read " + positions.size + " positions, expected 3")
                }
                map[3] = positions[0].asFloat()
                map[4] = positions[1].asFloat()
                map[5] = positions[2].asFloat()
                val rotations: List<JsonNode> = transformations.getFirstChild("rotation").asArray()
                if (rotations.size != 4) {
                    throw IllegalArgumentException("Trying to read " + rotations.size + " rotations, expected 4")
                }
                map[6] = rotations[0].asFloat()
                map[7] = rotations[1].asFloat()
                map[8] = rotations[2].asFloat()
                map[9] = rotations[3].asFloat()
                map[10] = configuration.getLong("dressing_theme_id")
                map[11] = configuration.getLong("assembly_theme_id")
                // Column 12 has no JSON source and is always null; writeRow still passes it
                // through setLong, where casting null to Long? succeeds.
                map[12] = null
                map[13] = configuration.getString("param_type")
                map[14] = configuration.getInteger("param_count")
                map[15] = configuration.getInteger("param_door_width")
                map[16] = configuration.getFloat("param_depth")
                map[17] = configuration.getFloat("param_height")
                map[18] = configuration.getFloat("param_width")
                output.add(map)
            }

            /**
             * Each setter casts its value, so a column read with getInteger must be written with
             * setInteger, and likewise for the other types; a mismatch surfaces as
             * ClassCastException when the row is unloaded.
             */
            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
                output.setLong(1, input[1])
                output.setString(2, input[2])
                output.setFloat(3, input[3])
                output.setFloat(4, input[4])
                output.setFloat(5, input[5])
                output.setFloat(6, input[6])
                output.setFloat(7, input[7])
                output.setFloat(8, input[8])
                output.setFloat(9, input[9])
                output.setLong(10, input[10])
                output.setLong(11, input[11])
                output.setLong(12, input[12])
                output.setString(13, input[13])
                output.setInteger(14, input[14])
                output.setInteger(15, input[15])
                output.setFloat(16, input[16])
                output.setFloat(17, input[17])
                output.setFloat(18, input[18])
            }
        }
    }

    /**
     * Produces one row per entry of the configuration's accessories array: 0 to 3 relationship,
     * accessory, parent and location ids, 4 and 5 the location internal id and its suffix, 6
     * level, 7 to 9 position, 10 to 13 rotation.
     */
    override fun findDetails(id: Long): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val configuration: JsonNode? =
                    findConfiguration(id)
                if (configuration == null) {
                    return
                }
                val accessories: Optional<JsonNode> = configuration.findChild("accessories")
                // A missing accessories key counts as no accessories and yields an empty cursor;
                // findChild is the Optional-returning lookup, unlike getFirstChild used elsewhere.
                if (!accessories.isPresent) {
                    return
                }
                for (accessory in accessories.get().asArray()) {
                    val map: MutableMap<Int, Any?> = LinkedHashMap()
                    map[0] = accessory.getLong("relationship_id")
                    map[1] = accessory.getLong("accessory_id")
                    map[2] = accessory.getLong("parent_id")
                    map[3] = accessory.getLong("location_id")
                    map[4] = accessory.getString("location_internal_id")
                    map[5] = accessory.getString("location_internal_id_suffix")
                    map[6] = accessory.getLong("level")
                    val transformation: JsonNode = accessory.getFirstChild("accessory_transformation")
                    val position: List<JsonNode> = transformation.getFirstChild("position").asArray()
                    // The check runs per accessory, so one malformed accessory makes the whole
                    // cursor construction fail and discards the accessories already collected.
                    if (position.size != 3) {
                        throw IllegalArgumentException("Trying to read " + position.size + " positions, expected 3")
                    }
                    map[7] = position[0].asFloat()
                    map[8] = position[1].asFloat()
                    map[9] = position[2].asFloat()
                    val rotation: List<JsonNode> = transformation.getFirstChild("rotation").asArray()
                    if (rotation.size != 4) {
                        throw IllegalArgumentException("Trying to read " + rotation.size + " rotations, expected 4")
                    }
                    map[10] = rotation[0].asFloat()
                    map[11] = rotation[1].asFloat()
                    map[12] = rotation[2].asFloat()
                    map[13] = rotation[3].asFloat()
                    output.add(map)
                }
            }

            /**
             * Mirrors the readRows column order; level in column 6 is read with getLong, so it is
             * written with setLong.
             */
            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
                output.setLong(1, input[1])
                output.setLong(2, input[2])
                output.setLong(3, input[3])
                output.setString(4, input[4])
                output.setString(5, input[5])
                output.setLong(6, input[6])
                output.setFloat(7, input[7])
                output.setFloat(8, input[8])
                output.setFloat(9, input[9])
                output.setFloat(10, input[10])
                output.setFloat(11, input[11])
                output.setFloat(12, input[12])
                output.setFloat(13, input[13])
            }
        }
    }

    /**
     * One row per shade: 0 relationship id, 1 shade id, 2 zone id, 3 material_ids kept as a single
     * string, 4 parent id, 5 opaque, 6 rotated.
     */
    override fun findSummary(id: Long): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val configuration: JsonNode? =
                    findConfiguration(id)
                if (configuration == null) {
                    return
                }
                val shades: Optional<JsonNode> = configuration.findChild("shades")
                // As with accessories, a configuration with no shades key gives zero rows.
                if (!shades.isPresent) {
                    return
                }
                for (shade in shades.get().asArray()) {
                    val map: MutableMap<Int, Any?> = LinkedHashMap()
                    map[0] = shade.getLong("relationship_id")
                    map[1] = shade.getLong("shade_id")
                    map[2] = shade.getLong("zone_id")
                    map[3] = shade.getString("material_ids")
                    map[4] = shade.getLong("parent_id")
                    map[5] = shade.getBoolean("opaque")
                    map[6] = shade.getBoolean("rotated")
                    output.add(map)
                }
            }

            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
                output.setLong(1, input[1])
                output.setLong(2, input[2])
                output.setString(3, input[3])
                output.setLong(4, input[4])
                output.setBoolean(5, input[5])
                output.setBoolean(6, input[6])
            }
        }
    }

    override fun insert(config: Configuration): Long {
        throw CoreException("Not implemented in json provider !")
    }

    override fun update(config: Configuration) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun exists(id: Long): Boolean {
        throw CoreException("Not implemented in json provider !")
    }

    // Every project's configurations are searched; null when no configuration id matches
    private fun findConfiguration(id: Long): JsonNode? {
        // Projects are read afresh on every call, and the first match in project order and then
        // array order wins, so a configuration id repeated across projects resolves to the
        // earliest project.
        for (project in JsonProjectDataProvider.ProjectListReader.readProjects(provider)) {
            for (configuration in project
                .getFirstChild("configurations").asArray()) {
                if (configuration.getLong("id") == id) {
                    return configuration
                }
            }
        }
        return null
    }
}
