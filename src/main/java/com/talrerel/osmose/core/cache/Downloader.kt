package com.talrerel.osmose.core.cache

import com.google.common.base.Optional
import com.talrerel.osmose.core.configuration.DataRequirement
import com.talrerel.osmose.core.cache.tables.AbstractTable
import com.talrerel.osmose.core.function.Consumer

/**
 * Handles a download process from API data to Db insert.
 */
interface Downloader {
    /**
     * Check data requirement state.
     *
     * @param requirement Data requirement.
     * @param force       Force state in order to simulate the data cache state.
     * @return Download state associated to the data requirement.
     */
    fun getState(requirement: DataRequirement, force: Boolean): DownloadState

    /**
     * Read data for the associated cache type.
     *
     * @param cacheType Cache type.
     * @return AbstractTable assocated to data.
     */
    fun fetch(cacheType: DatabaseCache.CacheType): AbstractTable

    /**
     * Download data from API into the database.
     *
     * @param cacheType Optional flag to download only one model.
     * @param onError   On error consumer.
     */
    fun download(cacheType: Optional<DatabaseCache.CacheType>, onError: Consumer<Throwable>)

    /** Marks the post processing of the downloaded data as finished.  */
    fun markPostProcessFinished()
}
