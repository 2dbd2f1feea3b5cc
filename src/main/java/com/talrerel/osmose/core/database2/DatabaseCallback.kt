/*
 * Receives the database implementation and answers version checks and reset requests.
 */
package com.talrerel.osmose.core.database2

interface DatabaseCallback {
    fun setDatabaseImplementation(databaseImplementation: DatabaseImplementation)

    fun isValid(oldVersion: Int, version: Int): Boolean

    fun reset()
}
