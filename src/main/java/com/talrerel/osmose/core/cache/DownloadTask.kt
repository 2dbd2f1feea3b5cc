package com.talrerel.osmose.core.cache

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair2
import io.b.b_2
import io.b.f_2
import java.io.File

/**
 * DownloadTask handle the download process from API data to db insert.
 */
interface DownloadTask {
    /**
     * Download model data.
     * Real download, the database content will be replace with the provided data.
     *
     * @param apiMod     API mode.
     * @param autoUpdate Update purpose.
     */
    fun prepareDownload(apiMod: ApiMode, autoUpdate: Map<DatabaseCache.CacheType, Boolean>): b_2

    /**
     * Refresh counterpart of prepareDownload. Unlike prepareDownload, it also takes a purge flag.
     * autoUpdate is keyed by cache type, the same way as in prepareDownload.
     */
    fun prepareRefresh(
        apiMod: ApiMode,
        purge: Boolean,
        autoUpdate: Map<DatabaseCache.CacheType, Boolean>
    ): b_2

    /**
     * Fetch data, insert it into the database
     * and update the associated cache type state.
     *
     * @param apiCall Api call associated to returned list of objects.
     * @param table   Values to insert.
     */
    fun executeCall(apiCall: ApiCall, table: f_2<ValueMap>): f_2<TableInsert?>

    /**
     * Fetch downloaded files
     *
     * @param ids Ids of the downloaded models.
     * @return All downloaded directory files.
     */
    fun getFiles(ids: List<Long>): List<File>

    /** Cancel all current downloads and clear.  */
    fun cancel()

    /**
     * Get the api current download directory.
     *
     * @return Files directories for the current download.
     */
    fun getDirectory(): String?

    /**
     * Get the associated headers.
     *
     * @return List of key, value Pair2 headers.
     */
    val headers: List<Pair2<String?, String?>?>

    /** Flush caches.  */
    fun flush()
}
