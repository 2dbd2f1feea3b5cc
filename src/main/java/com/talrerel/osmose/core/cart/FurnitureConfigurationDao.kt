/*
 * Persists a furniture configuration in three tables: one main row holding the furniture
 * placement, themes, variant and parametric sizes, plus accessory and shade child rows keyed by
 * configuration_id. Both insert and update build the main row through toValues and the child rows
 * through addChildRows. insert must write the main row first, because its generated id becomes
 * every child's configuration_id. update replaces the children as a whole by deleting and then
 * reinserting them. The find methods read rows back as typed DataRows whose column types must stay
 * in step with the schema in createTables, and exists removes a main row inside a transaction.
 */
package com.talrerel.osmose.core.cart

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationAccessoryIndexes
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationIndexes
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationShadeIndexes

/**
 * The storageManager that every method below uses for database access is the one passed up to
 * SchemaMigration through this constructor.
 */
class FurnitureConfigurationDao(
    storageManager: StorageDatabase,
    dataLayerType: DataLayerType
) :
    SchemaMigration(storageManager, dataLayerType), ConfigurationDao {
    /**
     * Creates the main table before the two child tables, since both child tables declare a
     * foreign key to furniture_configuration._id with ON DELETE CASCADE; each CREATE TABLE is
     * followed by its index statement from ConfigurationTables.
     */
    public override fun createTables() {
        storageManager.database.execute(
            "CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,assembly_theme_id INTEGER,variant_id INTEGER,param_type TEXT,param_count INTEGER,param_door_width INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )"
        )
        storageManager.database.execute(FurnitureConfigurationIndexes.furnitureIdOrder1)
        storageManager.database.execute(
            "CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )"
        )
        storageManager.database.execute(
            FurnitureConfigurationAccessoryIndexes.accessoryConfigIdOrder1
        )
        storageManager.database.execute(
            "CREATE TABLE furniture_configuration_shade (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,shade_id INTEGER,zone_id INTEGER,material_ids TEXT,parent_id INTEGER,opaque INTEGER,rotated INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )"
        )
        storageManager.database.execute(
            FurnitureConfigurationShadeIndexes.shadeConfigIdOrder1
        )
    }

    public override fun dropTables() {
        TableUtils.dropTable(storageManager.database, "furniture_configuration", true)
        TableUtils.dropTable(storageManager.database, "furniture_configuration_accessory", true)
        TableUtils.dropTable(storageManager.database, "furniture_configuration_shade", true)
    }

    /**
     * Writes in two steps: the main row first, then the child rows. The generated id of the main
     * row is read from the first element of the insert result, stored back on the configuration
     * through setId, and used as configuration_id for every accessory and shade row in the second
     * insert call.
     */
    override fun insert(config: Configuration): Long {
        val mainTableData: MutableList<TypedContentValues> = ArrayList(1)
        val baseTransaction: MutableList<TableInsert> = ArrayList<TableInsert>(1)
        // Passing true adds created_at, which the schema declares NOT NULL, so a new main row
        // needs it.
        mainTableData.add(toValues(config, true))
        baseTransaction.add((TableInsert("furniture_configuration", mainTableData)))
        val configurationId: Long = (storageManager.database.insert(baseTransaction)
            .get(0) as Number).toLong()
        config.setId(configurationId)
        val childTransaction: MutableList<TableInsert> = ArrayList(2)
        addChildRows(childTransaction, config, configurationId)
        // childTransaction always holds two TableInserts, one per child table, even when the
        // configuration has no accessories or shades.
        storageManager.database.insert(childTransaction)
        return configurationId
    }

    /**
     * Requires an id already assigned, as insert does through setId; a negative id such as -1
     * throws, while 0 and above are accepted.
     */
    override fun update(config: Configuration) {
        if (config.id < 0L) {
            throw IllegalArgumentException("Cannot update a configuration without knowing its id")
        }
        val id = config.id
        // Child rows are removed here and written again from the current configuration below
        storageManager.database.delete(
            "furniture_configuration_accessory",
            QueryBuilder.equalsLong(
                "furniture_configuration_accessory",
                "configuration_id",
                id
            )
        )
        storageManager.database.delete(
            "furniture_configuration_shade",
            QueryBuilder.equalsLong(
                "furniture_configuration_shade",
                "configuration_id",
                id
            )
        )
        val mainTableData: MutableList<TypedContentValues> = ArrayList(1)
        val baseTransaction: MutableList<TableInsert> = ArrayList<TableInsert>(1)
        // Passing false leaves created_at out of the values, so this update carries no new
        // creation time.
        mainTableData.add(toValues(config, false))
        baseTransaction.add((TableInsert("furniture_configuration", mainTableData)))
        // Only the main row whose _id equals config.id is updated; its child rows were removed
        // above and are written again through addChildRows below.
        storageManager.database.update(
            baseTransaction,
            QueryBuilder.equalsLong(
                "furniture_configuration",
                "_id",
                config.id
            )
        )
        val childTransaction: MutableList<TableInsert> = ArrayList(2)
        addChildRows(childTransaction, config, config.id)
        storageManager.database.insert(childTransaction)
    }

    /**
     * Builds one main-table row from the configuration. Each optional part (theme, assembly theme,
     * variant, parametric data) is written as null when absent, which the schema allows because
     * none of those columns is NOT NULL.
     */
    private fun toValues(
        configuration: Configuration,
        withCreatedAt: Boolean
    ): TypedContentValues {
        val values = TypedContentValues()
        values.putLong(
            "furniture_id",
            configuration.furniture().id()
        )
        if (withCreatedAt) {
            values.putString(
                "created_at",
                DateFormats.currentDbDate()
            )
        }
        val placement = configuration.transformations()
        values.putFloat("position_x", placement.position.x)
        values.putFloat("position_y", placement.position.y)
        values.putFloat("position_z", placement.position.z)
        // rotation_x through rotation_w take the rotation's red, green, blue and alpha components
        // in that order; addChildRows uses the same mapping for accessory rows.
        values.putFloat("rotation_x", placement.rotation.red)
        values.putFloat("rotation_y", placement.rotation.green)
        values.putFloat("rotation_z", placement.rotation.blue)
        values.putFloat("rotation_w", placement.rotation.alpha)
        val theme = configuration.themeInstance().lastLoadedTheme()
        values.putLong(
            "theme_id",
            if (theme.isPresent) theme.get().id()
                .toLong() else null
        )
        val assemblyTheme = configuration.assemblyThemeInstance().lastLoadedTheme()
        values.putLong(
            "assembly_theme_id",
            if (assemblyTheme.isPresent) assemblyTheme.get()
                .id().toLong() else null
        )
        val variant = configuration.furniture().currentVariant()
        values.putLong(
            "variant_id",
            if (variant.isPresent) configuration.furniture()
                .currentVariant().get().id().toLong() else null
        )
        val parametric: Optional<ParametricInformation>
        // Wrapping the parametric data in an Optional lets the six param_* columns below share one
        // presence check; with no parametric information, all six are stored as null.
        parametric = if (configuration.hasParametricInformation()) {
            Optional.of(
                configuration.parametricInformation()
            )
        } else {
            Optional.absent()
        }
        values.putString(
            "param_type",
            if (parametric.isPresent) parametric.get().type.serverValue() else null
        )
        values.putInteger(
            "param_count",
            if (parametric.isPresent) parametric.get().doorPanelCount else null
        )
        values.putInteger(
            "param_door_width",
            if (parametric.isPresent) parametric.get().fixedIndividualDoorWidth else null
        )
        values.putFloat(
            "param_depth",
            if (parametric.isPresent) parametric.get().depth else null
        )
        values.putFloat(
            "param_height",
            if (parametric.isPresent) parametric.get().height else null
        )
        values.putFloat(
            "param_width",
            if (parametric.isPresent) parametric.get().width else null
        )
        return values
    }

    /**
     * Appends exactly two TableInserts to baseTransaction, accessories first and shades second,
     * each with one row per map entry. An empty map still yields an insert with an empty row list.
     */
    private fun addChildRows(
        baseTransaction: MutableCollection<TableInsert>,
        configuration: Configuration,
        configId: Long
    ) {
        val accessoryRows: MutableList<TypedContentValues> = ArrayList(2)
        val accessories = configuration.accessories()
        // The map keys are ignored for accessories; all row data comes from the accessory value,
        // its relationship and its transformations.
        for ((_, accessory) in accessories.entries) {
            val values = TypedContentValues()
            values.putLong(
                "relationship_id",
                accessory.relationship().id()
            )
            values.putLong(
                "configuration_id",
                configId
            )
            values.putLong(
                "parent_id",
                accessory.relationship().location().parentId
            )
            values.putLong(
                "accessory_id",
                accessory.id()
            )
            values.putLong(
                "location_id",
                accessory.relationship().compatibility().targetId
            )
            // The first anchor target supplies both location_internal_id and its optional suffix,
            // which orNull turns into null when the suffix is absent.
            val target: PartInstance.PartTarget = accessory.relationship().location().firstTargetAsAnchor()
            values.putString(
                "location_internal_id",
                target.targetForCompatibility()
            )
            values.putString(
                "location_internal_id_suffix",
                target.suffix().orNull()
            )
            // The location level is widened to a long so it can go through putLong into the
            // INTEGER level column.
            values.putLong(
                "level",
                accessory.relationship().location().level.toLong()
            )
            val placement = accessory.transformations()
            values.putFloat(
                "position_x",
                placement.position.x
            )
            values.putFloat(
                "position_y",
                placement.position.y
            )
            values.putFloat(
                "position_z",
                placement.position.z
            )
            values.putFloat(
                "rotation_x",
                placement.rotation.red
            )
            values.putFloat(
                "rotation_y",
                placement.rotation.green
            )
            values.putFloat(
                "rotation_z",
                placement.rotation.blue
            )
            values.putFloat(
                "rotation_w",
                placement.rotation.alpha
            )
            accessoryRows.add(values)
        }
        baseTransaction.add(
            (TableInsert(
                "furniture_configuration_accessory",
                accessoryRows
            ))
        )
        val shadeRows: MutableList<TypedContentValues> = ArrayList(2)
        val shades = configuration.shades()
        // For shades the map key matters: its location's parentId selects the instance state that
        // supplies the opaque and rotated flags, while the stored parent_id comes from the shade's
        // relationship instead.
        for ((key, shade) in shades.entries) {
            val slot = key
            val values = TypedContentValues()
            val state = configuration.instanceState(slot.location().parentId)
            values.putLong("relationship_id", shade.relationship()
                .id())
            values.putLong("configuration_id", configId)
            values.putLong("shade_id", shade.id())
            values.putLong(
                "zone_id",
                shade.relationship().compatibility().targetId
            )
            // material_ids holds the shade's 3D target list as text, in the form
            // Zone.materialIdsToString produces.
            values.putString(
                "material_ids",
                Zone.materialIdsToString(shade.relationship().location().targetsFor3D)
            )
            values.putLong(
                "parent_id",
                shade.relationship().location().parentId
            )
            values.putBoolean("opaque", state.isOpaque)
            values.putBoolean("rotated", state.isRotated)
            shadeRows.add(values)
        }
        baseTransaction.add(
            (TableInsert(
                "furniture_configuration_shade",
                shadeRows
            ))
        )
    }

    /**
     * Reads the main row with the given _id. The 19 column types follow the column order of the
     * furniture_configuration CREATE TABLE statement, so a column added there needs a matching
     * type here in the same position.
     */
    override fun find(id: Long): DataRow {
        val builder = QueryBuilder.create(100)
            .selectColumns(
                "furniture_configuration", true
            )
            .from(
                "furniture_configuration"
            )
            .whereLong(
                "furniture_configuration",
                "_id",
                id
            )
        return storageManager.database.query(
            builder.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.FLOAT,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING, ColumnType.INT, ColumnType.INT, ColumnType.FLOAT, ColumnType.FLOAT,
            ColumnType.FLOAT
        )
    }

    /**
     * Returns the accessory rows for a configuration id. The 14 column types line up one for one
     * with the 14 named columns; for example, the two STRING entries match location_internal_id
     * and its suffix, and the trailing seven FLOATs match the position and rotation columns.
     */
    override fun findDetails(id: Long): DataRow {
        val builder = QueryBuilder.create(150)
            .selectColumns(
                "furniture_configuration_accessory", true,
                "relationship_id",
                "accessory_id",
                "parent_id",
                "location_id",
                "location_internal_id",
                "location_internal_id_suffix",
                "level",
                "position_x",
                "position_y",
                "position_z",
                "rotation_x",
                "rotation_y",
                "rotation_z",
                "rotation_w"
            )
            .from(
                "furniture_configuration_accessory"
            )
            .whereLong(
                "furniture_configuration_accessory",
                "configuration_id", id
            )
        return storageManager.database.query(
            builder.toString(),
            ColumnType.LONG,
            ColumnType.LONG, ColumnType.LONG, ColumnType.LONG,
            ColumnType.STRING, ColumnType.STRING, ColumnType.LONG,
            ColumnType.FLOAT,
            ColumnType.FLOAT, ColumnType.FLOAT,
            ColumnType.FLOAT, ColumnType.FLOAT, ColumnType.FLOAT, ColumnType.FLOAT
        )
    }

    /**
     * Returns the shade rows for a configuration id. The seven types match the seven named
     * columns, with opaque and rotated, written through putBoolean, read back as BOOLEAN, and
     * material_ids read as a STRING.
     */
    override fun findSummary(id: Long): DataRow {
        val builder = QueryBuilder.create(250)
            .selectColumns(
                "furniture_configuration_shade", true,
                "relationship_id",
                "shade_id",
                "zone_id",
                "material_ids",
                "parent_id",
                "opaque",
                "rotated"
            )
            .from(
                "furniture_configuration_shade"
            )
            .whereLong(
                "furniture_configuration_shade",
                "configuration_id", id
            )
        return storageManager.database.query(
            builder.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING, ColumnType.LONG,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN
        )
    }

    // Deletes the configuration row; returns whether a row was removed
    override fun exists(id: Long): Boolean {
        var result: Boolean
        // setTransactionSuccessful is only reached if the delete does not throw; endTransaction
        // runs in finally either way, so a failure ends the transaction without it being marked
        // successful.
        try {
            storageManager.database.beginTransaction()
            // The accessory and shade tables declare ON DELETE CASCADE against this table, so this
            // is the only delete issued here; a count of 0, as for an unknown id, gives false.
            result = storageManager.database.delete(
                "furniture_configuration",
                QueryBuilder.equalsLong(
                    "furniture_configuration",
                    "_id",
                    id
                )
            ) > 0
            storageManager.database.setTransactionSuccessful()
        } finally {
            storageManager.database.endTransaction()
        }
        return result
    }
}
