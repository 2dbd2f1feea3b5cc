package com.talrerel.osmose.core.database2

/**
 * Status of the local database as reported by the platform layer.
 */
interface DatabaseStatus {
    val isInitialized: Boolean

    val isCreated: Boolean

    val isUpgradeNeeded: Boolean

    val dataSize: Long

    val lastUpdate: Long

    val isCaching: Boolean

    fun refresh()
}
