package com.talrerel.osmose.core.database2

abstract class AbstractDatabaseAccess : DatabaseCallback {

    @JvmField
    protected var database: DatabaseImplementation? = null

    /**
     * Throws until setDatabaseImplementation has been called.
     */
    fun getDatabase(): DatabaseImplementation {
        return database!!
    }

    /**
     * Final so subclasses cannot bypass storing the implementation used by getDatabase.
     */
    final override fun setDatabaseImplementation(databaseImplementation: DatabaseImplementation) {
        this.database = databaseImplementation
    }
}
