package com.talrerel.osmose.core.cart

import com.talrerel.osmose.core.db.DataLayer

/**
 * Base for a migration that owns a set of tables; subclasses create and drop them through
 * storageManager.
 */
abstract class SchemaMigration(
    protected val storageManager: StorageDatabase,
    private val listener: DataLayer.DataLayerType?
) {

    /**
     * Create all the tables associated to this migration
     */
    abstract fun createTables()

    /**
     * Drops all the tables associated to this migration
     */
    abstract fun dropTables()

}
