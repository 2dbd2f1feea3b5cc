/*
 * Owns one DatabaseCache and one StorageDatabase and serves them as the QueryContainer queries and
 * root. initialize creates the holder, then DataCaches, then a DataLayer built over this holder.
 * The order matters because the DataCaches constructor reads ProviderAccess. Later initialize
 * calls return at once, keeping the first infoProvider and ignoring the new api.
 */
package com.talrerel.osmose.core.database2

import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cart.StorageDatabase
import com.talrerel.osmose.core.db.ApiCallListener
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.datalayer.QueryContainer

class DataProviderHolder private constructor(
    private val infoProvider: DatabaseStatus
) : QueryContainer {
    override val root
        get() = storage

    override val queries
        get() = caches

    /**
     * Created with the holder, so root and queries return the same objects for its whole life.
     */
    private val caches = DatabaseCache()
    private val storage = StorageDatabase()

    object ProviderAccess {
        val storage get() = instance!!.storage

        val caches get() = instance!!.caches

        val infoProvider get() = instance!!.infoProvider
    }

    companion object {
        @JvmStatic
        var instance: DataProviderHolder? = null
            private set

        @JvmStatic
        val storageAccess get() = ProviderAccess.storage

        @JvmStatic
        val cachesAccess get() = ProviderAccess.caches

        @JvmStatic
        val infoProviderAccess get() = ProviderAccess.infoProvider

        @JvmStatic
        fun initialize(
            infoProvider: DatabaseStatus,
            api: ApiCallListener
        ) {
            if (instance != null) return
            instance = DataProviderHolder(infoProvider)
            if (DataCaches.instance == null) DataCaches.init()
            // A DataLayer that is already set is kept, together with the container it was built
            // over.
            if (DataLayer.getInstance() == null) DataLayer.setInstance(DataLayer.create(instance!!, api))
        }
    }
}
