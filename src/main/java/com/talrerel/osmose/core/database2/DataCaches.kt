package com.talrerel.osmose.core.database2

import com.talrerel.osmose.core.database2.DataProviderHolder.ProviderAccess
import com.talrerel.osmose.core.database.cache.CommentCache
import com.talrerel.osmose.core.database.cache.CompanyCache
import com.talrerel.osmose.core.database.cache.TagCache
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.Downloader
import com.talrerel.osmose.core.database.storage.BookmarkStorage
import com.talrerel.osmose.core.database.storage.CartStorage
import com.talrerel.osmose.core.cart.StorageDatabase

/**
 * Process-wide holder of caches and storages, filled from DataProviderHolder when init runs.
 */
class DataCaches private constructor() {
    // Database singleton instances
    private val cache: DatabaseCache = ProviderAccess.caches
    private val storage = ProviderAccess.storage

    /**
     * Every getter throws if init has not run yet.
     */
    object CacheAccess {
        val databaseCaches: Downloader get() = instance!!.cache

        val companyCache: CompanyCache
            get() = instance!!.cache.get(DatabaseCache.CacheType.COMPANIES) as CompanyCache

        val tagCache: TagCache
            get() = instance!!.cache.get(DatabaseCache.CacheType.TAGS) as TagCache

        val bookmarkStorage: BookmarkStorage
            get() = instance!!.storage.getStorage(StorageDatabase.StorageType.BOOKMARKS) as BookmarkStorage

        val cartStorage: CartStorage
            get() = instance!!.storage.getStorage(StorageDatabase.StorageType.CART) as CartStorage
    }

    companion object {

        var instance: DataCaches? = null
            private set

        /**
         * Repeated calls keep the first instance.
         */
        fun init() {
            if (instance != null)
                return

            instance = DataCaches()
        }

        // Static accessors
        val databaseCaches: Downloader
            get() = CacheAccess.databaseCaches

        /**
         * Read directly from the cache rather than through CacheAccess, with the same
         * uninitialized failure.
         */
        val commentCache: CommentCache
            get() = instance!!.cache.get(DatabaseCache.CacheType.COMMENTS) as CommentCache

        val companyCache: CompanyCache
            get() = CacheAccess.companyCache

        val bookmarkStorage: BookmarkStorage
            get() = CacheAccess.bookmarkStorage

        val cartStorage: CartStorage
            get() = CacheAccess.cartStorage
    }
}
