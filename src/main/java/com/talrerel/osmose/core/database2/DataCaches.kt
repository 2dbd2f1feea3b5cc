/*
 * Keeps one DataCaches singleton that captures the cache and storage objects from
 * DataProviderHolder. It exposes typed tables by fetching each one by type and casting it. init
 * must run after DataProviderHolder is initialized, because the constructor reads ProviderAccess,
 * which dereferences its instance with !!. Both CacheAccess and the companion's static accessors
 * read through instance!!, so any accessor used before init throws.
 */
package com.talrerel.osmose.core.database2

import com.talrerel.osmose.core.database2.DataProviderHolder.ProviderAccess
import com.talrerel.osmose.core.cache.tables.CommentsTable as CommentCache
import com.talrerel.osmose.core.cache.tables.CompaniesTable as CompanyCache
import com.talrerel.osmose.core.cache.tables.TagTable as TagCache
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.Downloader
import com.talrerel.osmose.core.cart.BookmarkMigration as BookmarkStorage
import com.talrerel.osmose.core.cart.CartTable as CartStorage
import com.talrerel.osmose.core.cart.StorageDatabase

class DataCaches private constructor() {
    // Database singleton instances
    private val cache: DatabaseCache = ProviderAccess.caches
    private val storage = ProviderAccess.storage

    object CacheAccess {
        val databaseCaches: Downloader get() = instance!!.cache

        /**
         * Each getter fetches by type and casts with as, so a cache that returns another table
         * type for that key throws ClassCastException.
         */
        val companyCache: CompanyCache
            get() = instance!!.cache.fetch(DatabaseCache.CacheType.COMPANIES) as CompanyCache

        val tagCache: TagCache
            get() = instance!!.cache.fetch(DatabaseCache.CacheType.TAGS) as TagCache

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
        @JvmStatic
        val databaseCaches: Downloader
            get() = CacheAccess.databaseCaches

        /**
         * Reads the comment table straight from the cache, since CacheAccess has no comment
         * getter.
         */
        @JvmStatic
        val commentCache: CommentCache
            get() = instance!!.cache.fetch(DatabaseCache.CacheType.COMMENTS) as CommentCache

        @JvmStatic
        val companyCache: CompanyCache
            get() = CacheAccess.companyCache

        @JvmStatic
        val bookmarkStorage: BookmarkStorage
            get() = CacheAccess.bookmarkStorage

        @JvmStatic
        val cartStorage: CartStorage
            get() = CacheAccess.cartStorage
    }
}
