package com.talrerel.osmose.core.cache

import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Completable
import io.reactivex.Flowable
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
    fun prepareDownload(apiMod: ApiMode, autoUpdate: Map<DatabaseCache.CacheType, Boolean>): Completable

    /**
     * Refresh counterpart of prepareDownload. Unlike prepareDownload, it also takes a purge flag.
     * autoUpdate is keyed by cache type, the same way as in prepareDownload.
     */
    fun prepareRefresh(
        apiMod: ApiMode,
        purge: Boolean,
        autoUpdate: Map<DatabaseCache.CacheType, Boolean>
    ): Completable

    /**
     * Fetch data, insert it into the database
     * and update the associated cache type state.
     *
     * @param apiCall Api call associated to returned list of objects.
     * @param table   Values to insert.
     */
    fun executeCall(apiCall: ApiCall, table: Flowable<ValueMap>): Flowable<TableInsert>

    /**
     * Fetch downloaded files
     *
     * @param ids Ids of the downloaded models.
     * @return All downloaded directory files.
     */
    fun getFiles(ids: List<Long>): List<File>

    /** Creates the table and its indexes.  */
    fun createTable()

    /**
     * Get the api current download directory, which is also the table name.
     *
     * @return Files directories for the current download.
     */
    val directory: String

    /**
     * Get the associated headers: the linked tables, as pairs of a table and its column holding
     * this table's ids.
     *
     * @return List of table, column Pair headers.
     */
    val headers: List<Pair<String, String>>

    /** Flush caches.  */
    fun flush()
}
