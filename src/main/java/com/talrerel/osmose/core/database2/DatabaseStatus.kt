package com.talrerel.osmose.core.database2

/**
 * Settings of the local database as reported by the platform layer.
 */
interface DatabaseStatus {
    fun isStoreMode(): Boolean

    fun hideEmptyCategories(): Boolean

    fun hideProjects(): Boolean

    fun daysBeforeOutdatedCache(): Long

    fun daysBeforeCacheRefreshSuggestion(): Long

    fun useCachedJson(): Boolean

    /** True while the catalogue must be downloaded whole (no refresh ever completed). */
    fun requiresFullDownload(): Boolean

    fun clearSession()
}
