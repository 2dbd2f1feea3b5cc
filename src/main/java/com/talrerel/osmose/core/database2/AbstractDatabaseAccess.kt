/*
 * Holds the database implementation handed in through the callback; reading database before that
 * call throws a NullPointerException.
 */
package com.talrerel.osmose.core.database2

abstract class AbstractDatabaseAccess : DatabaseCallback {

    protected var currentDatabase: DatabaseImplementation? = null

    val database: DatabaseImplementation
        get() = currentDatabase!!

    final override fun setDatabaseImplementation(databaseImplementation: DatabaseImplementation) {
        this.currentDatabase = databaseImplementation
    }
}
