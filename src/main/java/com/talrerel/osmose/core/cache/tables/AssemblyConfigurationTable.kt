/*
 * Caches assembly configuration records in a local database table. createTable builds the
 * assembly_configuration table and indexes it by assembly and by location, and recreateTable drops
 * it through TableUtils. executeCall maps each ValueMap on the incoming stream to a TableInsert
 * through the stateless ConfigurationRowMapper. The mapper writes a primary key, two reference ids
 * and eight boolean flags, so its column names must stay in step with the CREATE TABLE statement.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class AssemblyConfigurationTable(cacheManager: DatabaseCache) :
  AbstractTable(cacheManager, null) {
    override val directory = "assembly_configuration"

    /**
     * Both lookup indexes matter: AssemblyLocationsTable.searchTextSorted joins this table on
     * assembly_id and location_id together, so each assembly and location pair is matched to its
     * own flags.
     */
    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_configuration"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "assembly_id INTEGER,"
                    + "location_id INTEGER,"
                    + "override BOOLEAN,"
                    + "filterable BOOLEAN,"
                    + "auto_apply_everywhere BOOLEAN,"
                    + "auto_add BOOLEAN,"
                    + "removable BOOLEAN,"
                    + "rotatable BOOLEAN,"
                    + "allow_parent_rotation BOOLEAN,"
                    + "allow_shade_panel BOOLEAN"
                    + " )"
        )
        cacheManager.database.execute("CREATE INDEX assembly_configuration_assembly_id_idx ON assembly_configuration(assembly_id ASC)")
        cacheManager.database.execute("CREATE INDEX assembly_configuration_location_id_idx ON assembly_configuration(location_id ASC)")
    }

    /**
     * The recreate flag is passed through unchanged; TableUtils.dropTable decides what it means.
     */
    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * The call argument is not used. Each record on the stream produces exactly one TableInsert,
     * so an empty stream produces no inserts.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(ConfigurationRowMapper)
    }

    /**
     * A new empty list is returned on every read, so this table adds no headers.
     */
    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    /**
     * Declared as an object because it holds no state; one instance serves every table instance
     * and every record.
     */
    private object ConfigurationRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(configuration: ValueMap): TableInsert {
            val rows = ArrayList<TypedContentValues>()

            val row =
                TypedContentValues().apply {
                    // The server id becomes the primary key, so two records with the same id
                    // target the same row.
                    putLong("_id", configuration.getLong("id"))
                    putLong(
                        "assembly_id",
                        configuration.getLong("accessorization_assembly_id")
                    )
                    putLong(
                        "location_id",
                        configuration.getLong("accessorization_location_id")
                    )
                    putBoolean(
                        "override",
                        configuration.getBoolean("override")
                    )
                    putBoolean(
                        "filterable",
                        configuration.getBoolean("filterable")
                    )
                    putBoolean(
                        "auto_apply_everywhere",
                        configuration.getBoolean("auto_apply_everywhere")
                    )
                    putBoolean(
                        "auto_add",
                        configuration.getBoolean("auto_add")
                    )
                    // The server field deletable is stored under the column name removable.
                    putBoolean(
                        "removable",
                        configuration.getBoolean("deletable")
                    )
                    putBoolean(
                        "rotatable",
                        configuration.getBoolean("rotatable")
                    )
                    // The server field follow_rotation is stored under the column name
                    // allow_parent_rotation.
                    putBoolean(
                        "allow_parent_rotation",
                        configuration.getBoolean("follow_rotation")
                    )
                    putBoolean(
                        "allow_shade_panel",
                        configuration.getBoolean("allow_shade_panel")
                    )
                }
            // The list always holds this single row. TableInsert takes a list, which leaves room
            // for several rows per record.
            rows.add(row)

            return TableInsert("assembly_configuration", rows)
        }
    }
}
