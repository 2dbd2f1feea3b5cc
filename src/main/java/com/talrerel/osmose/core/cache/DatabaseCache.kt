/*
 * Keeps a local database cache of server data split into one table object per CacheType, creates
 * and empties those tables, and decides whether the cache must be downloaded again. Every table
 * object comes from fetch, which builds it on first use and keeps it in the caches map; the typed
 * accessors, emptyCaches and createTables all go through it. getState reads the single cache_state
 * row, then checks the user, the language, pending files and the refresh age, in that order, and
 * returns the first state that applies. emptyCaches and createTables are two halves of a rebuild:
 * the first drops or refreshes tables inside one transaction, and the second creates them again
 * along with refresh_dates, cache_state and TempRawData.
 */
package com.talrerel.osmose.core.cache

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database2.AbstractDatabaseAccess
import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.database.cache.AccessoryCache
import com.talrerel.osmose.core.cache.tables.AssemblyConfigurationTable as AssemblyConfigurationCache
import com.talrerel.osmose.core.cache.tables.AssemblyLinkTable as AssemblyLinkCache
import com.talrerel.osmose.core.cache.tables.AssemblyLocationsTable as AssemblyLocationCache
import com.talrerel.osmose.core.cache.tables.AssemblyLocationLinkTable as AssemblyLocationLinkCache
import com.talrerel.osmose.core.cache.tables.AssemblyThemeTable as AssemblyThemeCache
import com.talrerel.osmose.core.cache.tables.AssemblyThemeLinkTable as AssemblyThemeLinkCache
import com.talrerel.osmose.core.cache.tables.AbstractTable as BaseTable
import com.talrerel.osmose.core.cache.tables.CatalogTable as CatalogCache
import com.talrerel.osmose.core.cache.tables.CatalogLangLinksTable as CatalogLangLinkCache
import com.talrerel.osmose.core.cache.tables.CategoriesTable as CategoryCache
import com.talrerel.osmose.core.cache.tables.CategoryCaptureLinksTable as CategoryCaptureLinkCache
import com.talrerel.osmose.core.cache.tables.CategoryPredefinedProjectLinksTable as CategoryPredefinedProjectLinkCache
import com.talrerel.osmose.core.cache.tables.CollectionsTable as CollectionCache
import com.talrerel.osmose.core.cache.tables.CommentsTable as CommentCache
import com.talrerel.osmose.core.cache.tables.CompaniesTable as CompanyCache
import com.talrerel.osmose.core.cache.tables.DocumentTable as DocumentCache
import com.talrerel.osmose.core.cache.tables.DressingConfigurationTable as DressingConfigurationCache
import com.talrerel.osmose.core.cache.tables.DressingShadeLinkTable as DressingShadeLinkCache
import com.talrerel.osmose.core.cache.tables.DynamicFieldLinkTable as DynamicFieldLinkCache
import com.talrerel.osmose.core.cache.tables.EcolixConfigurationMatchingTable as EcolixConfigurationMatchingCache
import com.talrerel.osmose.core.cache.tables.EcolixOptionTable as EcolixOptionCache
import com.talrerel.osmose.core.cache.tables.FurnitureTable as FurnitureCache
import com.talrerel.osmose.core.database.cache.FurnitureVariantCache
import com.talrerel.osmose.core.cache.tables.FurnitureVariantsLinkTable as FurnitureVariantLinkCache
import com.talrerel.osmose.core.cache.tables.HomePageTable as HomepageCache
import com.talrerel.osmose.core.cache.tables.LangTable as LangCache
import com.talrerel.osmose.core.cache.tables.OptionsTable as OptionCache
import com.talrerel.osmose.core.cache.tables.OptionItemsTable as OptionItemCache
import com.talrerel.osmose.core.cache.tables.PointsOfInformationTable as PoiCache
import com.talrerel.osmose.core.cache.tables.PhotoPointsOfInformationTable as PpoiCache
import com.talrerel.osmose.core.cache.tables.PredefinedProjectTable as PredefinedProjectCache
import com.talrerel.osmose.core.cache.tables.PriceConfigurationTable as PriceConfigurationCache
import com.talrerel.osmose.core.cache.tables.PriceConfigurationLinkTable as PriceConfigurationLinkCache
import com.talrerel.osmose.core.cache.tables.ProductSheetFieldTable as ProductSheetFieldCache
import com.talrerel.osmose.core.cache.tables.ServerCaptureTable as ServerCaptureCache
import com.talrerel.osmose.core.cache.tables.ShadeTable as ShadeCache
import com.talrerel.osmose.core.cache.tables.ShadeCategoryTable as ShadeCategoryCache
import com.talrerel.osmose.core.cache.tables.ShadeCategoryLinkTable as ShadeCategoryLinkCache
import com.talrerel.osmose.core.cache.tables.StructureTable as StructureCache
import com.talrerel.osmose.core.cache.tables.TagTable as TagCache
import com.talrerel.osmose.core.cache.tables.TagLinksTable as TagLinkCache
import com.talrerel.osmose.core.cache.tables.ThemesTable as ThemeCache
import com.talrerel.osmose.core.cache.tables.ThemeLinksTable as ThemeLinkCache
import com.talrerel.osmose.core.cache.tables.TrendsTable as TrendCache
import com.talrerel.osmose.core.cache.tables.UserInfosTable as UserInfosCache
import com.talrerel.osmose.core.cache.tables.VersionCache
import com.talrerel.osmose.core.cache.tables.ZonesTable as ZoneCache
import com.talrerel.osmose.core.cache.tables.ZoneLinkTable as ZoneLinkCache
import com.talrerel.osmose.core.database.index.RawDataIndexes.TempRawDataIndexes as TempRawDataTable
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TypedCursor as TableCursor
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.loaders.UserInfoCache as UserInfoManager
import com.talrerel.osmose.core.configuration.DataRequirement
import com.talrerel.osmose.core.datalayer.QueryProvider
import com.talrerel.osmose.core.datalayer.cached.PartQueries as AccessoryProvider
import com.talrerel.osmose.core.datalayer.cached.TextQueries as AssemblyLocationProvider
import com.talrerel.osmose.core.datalayer.cached.IdQueries as AssemblyThemeLinkProvider
import com.talrerel.osmose.core.datalayer.cached.FilteredIdQueries as AssemblyThemeProvider
import com.talrerel.osmose.core.datalayer.cached.CategoryQueries as CatalogProvider
import com.talrerel.osmose.core.datalayer.cached.CatalogQueries as CategoryProvider
import com.talrerel.osmose.core.datalayer.cached.CollectionQueries as CollectionProvider
import com.talrerel.osmose.core.datalayer.cached.FacetQueries as DocumentProvider
import com.talrerel.osmose.core.datalayer.cached.FieldableQueries as DynamicFieldLinkProvider
import com.talrerel.osmose.core.datalayer.cached.IdListQueries as EcolixOptionProvider
import com.talrerel.osmose.core.datalayer.cached.FurnitureQueries as FurnitureProvider
import com.talrerel.osmose.core.datalayer.cached.ParametricQueries as FurnitureVariantLinkProvider
import com.talrerel.osmose.core.datalayer.cached.SetQueries as LangProvider
import com.talrerel.osmose.core.datalayer.cached.TypedQueries as OptionItemProvider
import com.talrerel.osmose.core.datalayer.cached.IdCollectionQueries as OptionProvider
import com.talrerel.osmose.core.datalayer.cached.SortedIdQueries as PredefinedProjectProvider
import com.talrerel.osmose.core.datalayer.cached.PriceQueries as PriceConfigurationLinkProvider
import com.talrerel.osmose.core.datalayer.cached.SingleIdQueries as PriceConfigurationProvider
import com.talrerel.osmose.core.datalayer.cached.OptionalIdQueries as ProductSheetFieldProvider
import com.talrerel.osmose.core.datalayer.cached.OptionalSetQueries as ServerCaptureProvider
import com.talrerel.osmose.core.datalayer.cached.CategoryDataQueries as ShadeCategoryProvider
import com.talrerel.osmose.core.datalayer.cached.ConfigurationShadeQueries as ShadeProvider
import com.talrerel.osmose.core.datalayer.cached.ItemQueries as StructureProvider
import com.talrerel.osmose.core.datalayer.cached.ShadeQueries as ThemeLinkProvider
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries as ThemeProvider
import com.talrerel.osmose.core.datalayer.cached.DefaultQueries as UserInfosProvider
import com.talrerel.osmose.core.datalayer.cached.VisibilityQueries as VersionProvider
import com.talrerel.osmose.core.datalayer.cached.RefreshQueries as ZoneLinkProvider
import com.talrerel.osmose.core.datalayer.cached.NamedQueries as ZoneProvider
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.documents.InternalType
import com.talrerel.osmose.core.model.objects.server.Removable
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.function.Consumer
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.io.File

/**
 * Works on database and currentDatabase inherited from AbstractDatabaseAccess, and serves both the
 * Downloader calls (getState, download, reset, isValid) and the QueryProvider accessors from the
 * same lazily built table objects.
 */
class DatabaseCache : AbstractDatabaseAccess(), Downloader, QueryProvider {
    /**
     * Holds one table object per CacheType and is filled only by fetch; the shown code never
     * removes entries, so each object lives as long as this DatabaseCache and is reused across
     * empty and create cycles.
     */
    private val caches: MutableMap<CacheType, BaseTable> = HashMap()

    /**
     * Each constant holds a factory that receives the owning DatabaseCache, so a table can reach
     * back to its database. Declaration order is the order in which emptyCaches and createTables
     * walk values(), so reordering constants changes the order in which tables are refreshed and
     * created.
     */
    enum class CacheType constructor(val creator: (DatabaseCache) -> BaseTable) {
        ACCESSORIES({ cache -> AccessoryCache(cache, DataLayerType.ACCESSORIES) }),
        ASSEMBLY_CONFIGURATIONS({ cache -> AssemblyConfigurationCache(cache) }),
        ASSEMBLY_LINKS({ cache -> AssemblyLinkCache(cache) }),
        ASSEMBLY_LOCATIONS({ cache -> AssemblyLocationCache(cache, DataLayerType.ASSEMBLY_LOCATIONS) }),
        ASSEMBLY_LOCATION_LINKS({ cache -> AssemblyLocationLinkCache(cache) }),
        ASSEMBLY_THEMES({ cache -> AssemblyThemeCache(cache, DataLayerType.ASSEMBLY_THEMES) }),
        ASSEMBLY_THEME_LINKS({ cache -> AssemblyThemeLinkCache(cache, DataLayerType.ASSEMBLY_THEME_LINKS) }),
        CATALOGS({ cache -> CatalogCache(cache, DataLayerType.CATALOGS) }),
        CATALOG_LANG_LINKS({ cache -> CatalogLangLinkCache(cache) }),
        CATEGORIES({ cache -> CategoryCache(cache, DataLayerType.CATEGORIES) }),
        CATEGORY_CAPTURE_LINK({ cache -> CategoryCaptureLinkCache(cache) }),
        CATEGORY_PREDEFINED_PROJECT_LINK({ cache -> CategoryPredefinedProjectLinkCache(cache) }),
        COLLECTIONS({ cache -> CollectionCache(cache, DataLayerType.COLLECTIONS) }),
        COMMENTS({ cache -> CommentCache(cache) }),
        COMPANIES({ cache -> CompanyCache(cache) }),
        DOCUMENTS({ cache -> DocumentCache(cache, DataLayerType.DOCUMENTS) }),
        DRESSING_CONFIGURATION({ cache -> DressingConfigurationCache(cache) }),
        DRESSING_SHADE_LINKS({ cache -> DressingShadeLinkCache(cache) }),
        DYNAMIC_FIELD_LINK({ cache -> DynamicFieldLinkCache(cache, DataLayerType.DYNAMIC_FIELD_LINKS) }),
        ECOLIX_CONFIGURATION_MATCHING({ cache -> EcolixConfigurationMatchingCache(cache) }),
        ECOLIX_OPTIONS({ cache -> EcolixOptionCache(cache, DataLayerType.ECOLIX_OPTIONS) }),
        FURNITURES({ cache -> FurnitureCache(cache, DataLayerType.FURNITURES) }),
        FURNITURE_VARIANTS({ cache -> FurnitureVariantCache(cache) }),
        FURNITURE_VARIANT_LINKS({ cache -> FurnitureVariantLinkCache(cache, DataLayerType.FURNITURE_VARIANT_LINKS) }),
        HOMEPAGES({ cache -> HomepageCache(cache) }),
        LANGS({ cache -> LangCache(cache, DataLayerType.LANGS) }),
        OPTION({ cache -> OptionCache(cache, DataLayerType.OPTIONS) }),
        OPTION_ITEM({ cache -> OptionItemCache(cache, DataLayerType.OPTION_ITEMS) }),
        POIS({ cache -> PoiCache(cache) }),
        PPOIS({ cache -> PpoiCache(cache) }),
        PREDEFINED_PROJECT({ cache -> PredefinedProjectCache(cache, DataLayerType.PREDEFINED_PROJECT) }),
        PRICE_CONFIGURATION({ cache -> PriceConfigurationCache(cache, DataLayerType.PRICE_CONFIGURATIONS) }),
        PRICE_CONFIGURATION_LINK({ cache -> PriceConfigurationLinkCache(cache, DataLayerType.PRICE_CONFIGURATION_LINKS) }),
        PRODUCT_SHEET_FIELD({ cache -> ProductSheetFieldCache(cache, DataLayerType.PRODUCT_SHEET_FIELDS) }),
        SERVER_CAPTURES({ cache -> ServerCaptureCache(cache, DataLayerType.SERVER_CAPTURES) }),
        SHADES({ cache -> ShadeCache(cache, DataLayerType.SHADES) }),
        SHADE_CATEGORIES({ cache -> ShadeCategoryCache(cache, DataLayerType.SHADE_CATEGORIES) }),
        SHADE_CATEGORY_LINKS({ cache -> ShadeCategoryLinkCache(cache) }),
        STRUCTURES({ cache -> StructureCache(cache, DataLayerType.STRUCTURES) }),
        TAGS({ cache -> TagCache(cache) }),
        TAG_LINKS({ cache -> TagLinkCache(cache) }),
        THEMES({ cache -> ThemeCache(cache, DataLayerType.DRESSING_THEMES) }),
        THEME_LINKS({ cache -> ThemeLinkCache(cache, DataLayerType.DRESSING_THEME_LINKS) }),
        TRENDS({ cache -> TrendCache(cache) }),
        USER_INFOS({ cache -> UserInfosCache(cache, DataLayerType.USER_INFOS) }),
        VERSION({ cache -> VersionCache(cache, DataLayerType.VERSION) }),
        ZONES({ cache -> ZoneCache(cache, DataLayerType.ZONES) }),
        ZONE_LINKS({ cache -> ZoneLinkCache(cache, DataLayerType.ZONE_LINKS) })
    }

    /**
     * Single source that, on subscription, emits the list of ids held in tableName, as read by
     * getIds. It does not emit timestamps.
     */
    class LastUpdateSource(private val cache: DatabaseCache, private val tableName: String) :
        SingleOnSubscribe<List<Long>> {
        override fun subscribe(subscriber: SingleEmitter<List<Long>>) {
            try {
                // The disposed check comes before the query, so a subscriber disposed before this
                // point causes no database read at all.
                if (!subscriber.isDisposed) {
                    subscriber.onSuccess(cache.getIds(tableName))
                }
            } catch (e: Exception) {
                // Any failure from getIds, such as a bad table name, is passed to the emitter
                // rather than thrown out of subscribe.
                subscriber.onError(e)
            }
        }
    }

    /**
     * Turns a batch of TableInsert values into a Completable that writes them; nothing is written
     * until that Completable is subscribed.
     */
    class TableWriteMapper constructor(
        private val cache: DatabaseCache,
        private val table: BaseTable
    ) : Function<List<TableInsert>, Completable> {

        override fun apply(holders: List<TableInsert>): Completable {
            // Completable.fromRunnable runs the Writer once per subscription, so subscribing twice
            // to the same result inserts the same rows twice.
            return Completable.fromRunnable(Writer(holders))
        }

        /**
         * Writes every row of every TableInsert in one transaction, so a batch is stored either
         * completely or not at all.
         */
        inner class Writer(
            private val inserts: List<TableInsert>
        ) : Runnable {
            override fun run() {
                cache.database.beginTransaction()
                try {
                    for (insert in inserts) {
                        for (values in insert.contentValuesList) {
                            // A result of zero or below counts as a failed insert. Throwing here
                            // skips setTransactionSuccessful, so endTransaction rolls back every
                            // row already inserted in this batch. The message names the mapper's
                            // table directory, not the insert's own tableName.
                            if (cache.database.insert(insert.tableName, values) <= 0L) {
                                throw IllegalStateException("No rows inserted ! " + table.directory)
                            }
                        }
                    }
                    cache.database.setTransactionSuccessful()
                } finally {
                    // Runs on both success and failure, so the transaction opened above is always
                    // closed.
                    cache.database.endTransaction()
                }
            }
        }
    }

    /**
     * Maps a file to 1 when it was deleted and to 0 when it was missing or could not be deleted,
     * so that LongSum can add the results into a count of removed files.
     */
    class FileDeleter internal constructor() : Function<File, Long> {

        override fun apply(file: File): Long {
            // A missing file short-circuits to 0 without calling delete.
            return if (file.exists() && file.delete()) 1L else 0L
        }

        companion object {

            /**
             * Shared instance; the class holds no state, so one object can serve any number of
             * streams.
             */
            val FILE_DELETER: FileDeleter = FileDeleter()
        }
    }

    /**
     * Adds two counts. Reducing the counts from FileDeleter, deleteRowsByIds or LinkedRowDeleter
     * with it gives a total; for example, emissions 3, 0 and 2 reduce to 5.
     */
    class LongSum internal constructor() : BiFunction<Long, Long, Long> {
        override fun apply(first: Long, second: Long): Long {
            return first + second
        }

        companion object {

            /**
             * Shared, stateless instance for use as a reduce function.
             */
            val SUM: LongSum = LongSum()
        }
    }

    /**
     * Emits one count of deleted rows for each id of the removable and each linked (table, column)
     * pair in table.headers; for example, 2 ids and 3 headers give 6 emissions.
     */
    class LinkedRowDeleter constructor(
        private val cache: DatabaseCache,
        private val removable: Removable,
        private val table: BaseTable
    ) : FlowableOnSubscribe<Long> {
        override fun subscribe(subscriber: FlowableEmitter<Long>) {
            // Cancellation is checked before each id and each linked table, so a cancelled
            // subscriber stops further deletes; rows deleted before cancellation stay deleted.
            for (id in removable.ids) {
                if (subscriber.isCancelled) {
                    break
                }
                for (linkedTable in table.headers) {
                    if (subscriber.isCancelled) {
                        break
                    }
                    // Each pair holds a table name first and a column second, and deleteLinkedRow
                    // removes the rows of that table whose column equals the id. A null id throws
                    // at the non-null assertion.
                    subscriber.onNext(
                        cache.deleteLinkedRow(
                            linkedTable.first,
                            linkedTable.second,
                            id!!
                        )
                    )
                }
            }
            // Completion is signalled only to a subscriber that is still active.
            if (!subscriber.isCancelled) {
                subscriber.onComplete()
            }
        }
    }

    /**
     * Builds the table for cacheType on the first call and returns the same object on every later
     * call.
     */
    override fun fetch(cacheType: CacheType): BaseTable {
        var table = caches[cacheType]
        if (table == null) {
            // The factory gets this DatabaseCache so the new table can use its database.
            table = cacheType.creator.invoke(this)
            caches[cacheType] = table
        }
        return table
    }

    /**
     * Returns the first state that applies, in this order: EMPTY, a user change (which empties
     * everything and returns EMPTY), a language change (OUTDATED), NEEDS_POST_PROCESS,
     * FILES_TO_DOWNLOAD, and then OK, REFRESH_RECOMMANDED or OUTDATED based on the age of the
     * newest refresh date. Some branches change the database as a side effect, so calling it is
     * not read-only.
     */
    override fun getState(downloadMode: DataRequirement, isUpdate: Boolean): DownloadState {
        val states = readCacheState()
        val isEmpty = states[0]
        val needsPostProcess = states[1]
        // An empty cache returns before the user and language checks, so those checks only run
        // once an API download has finished.
        if (isEmpty) {
            return DownloadState.EMPTY
        }
        val userInfoManager = DataLayer.userInfos()
        userInfoManager.ensureLoaded()
        // When no user info is cached, autolog is null, and the check below passes only if
        // autologText is null as well.
        val autolog = if (userInfoManager.cachedUserInfo.isPresent) userInfoManager.cachedUserInfo.get().autolog else null
        if (autolog != UserInfoManager.autologText) {
            // Any mismatch empties every cache without keeping tables and clears the session, so
            // the next download starts from nothing.
            emptyCaches(Optional.absent<CacheType>(), false, 0)
            DataProviderHolder.infoProviderAccess.clearSession()
            return DownloadState.EMPTY
        }
        val languageCode = DataLayer.userInfos().languageCode
        if (languageCode.isPresent) {
            val code = languageCode.get()
            val current = Model.instance().text(Strings.LANGUAGE_CODE)
            // The comparison ignores case, so "FR" and "fr" match. On a mismatch only user_infos,
            // cache_state and refresh_dates are dropped, and the content tables stay in place.
            if (!code.equals(current, ignoreCase = true)) {
                TableUtils.dropTable(database, "user_infos", false)
                TableUtils.dropTable(database, "cache_state", false)
                TableUtils.dropTable(database, "refresh_dates", false)
                return DownloadState.OUTDATED
            }
        }
        if (needsPostProcess) {
            return DownloadState.NEEDS_POST_PROCESS
        }
        if (DataLayer.documents().hasDownloads(downloadMode, isUpdate)) {
            return DownloadState.FILES_TO_DOWNLOAD
        }
        val currentTimeMillis = System.currentTimeMillis()
        // Despite its name, lastUpdate holds the age in milliseconds. Stored timestamps are in
        // seconds, hence the factor 1000. With no refresh_dates row, lastUpdateDate gives 0, so
        // the age equals the current epoch time and exceeds any limit.
        val lastUpdate = currentTimeMillis - lastUpdateDate(Optional.absent<String>()) * 1000L
        var maxCacheAgeDays = DataProviderHolder.infoProviderAccess.daysBeforeOutdatedCache()
        if (downloadMode != DataRequirement.ALL) {
            // Pending full downloads shorten the allowed cache age to a week
            if (DataLayer.documents().hasDownloads(DataRequirement.ALL, isUpdate)) {
                maxCacheAgeDays = Math.min(maxCacheAgeDays, 7L)
            }
        }
        // Converts days to milliseconds, with 86400000 ms in a day; for example, 7 days gives
        // 604800000.
        val maxCacheAge = maxCacheAgeDays * 86400000L
        // A limit below 1 ms, meaning zero or negative days, turns expiry off. Otherwise the cache
        // is fresh while age minus 1 is below the limit, so with a 7-day limit an age of exactly 7
        // days is still fresh and one millisecond more is OUTDATED.
        if (1L > maxCacheAge || lastUpdate - 1L < maxCacheAge) {
            // A fresh cache older than the suggestion threshold only recommends a refresh; for
            // example, with a 2-day suggestion, an age of 3 days and a 7-day limit, the result is
            // REFRESH_RECOMMANDED.
            if (lastUpdate > DataProviderHolder.infoProviderAccess.daysBeforeCacheRefreshSuggestion() * 86400000L) {
                return DownloadState.REFRESH_RECOMMANDED
            }
            return DownloadState.OK
        }
        return DownloadState.OUTDATED
    }

    /**
     * Creates every table without keeping any. The CREATE statements in createTables have no IF
     * NOT EXISTS clause, so this expects the tables to be absent.
     */
    override fun reset() {
        createTables(false, 0)
    }

    /**
     * Empties the caches and recreates them for an upgrade from oldVersion, with keepOnUpgrade
     * set. The result is false on every call.
     */
    override fun isValid(oldVersion: Int, newVersion: Int): Boolean {
        emptyCaches(Optional.absent<CacheType>(), true, oldVersion)
        createTables(true, oldVersion)
        return false
    }

    /**
     * Returns whether the cache is empty and whether it still needs post processing.
     */
    private fun readCacheState(): BooleanArray {
        // Only the row with _id 1 is read; any other cache_state rows are ignored.
        val query = QueryBuilder
            .create(30)
            .selectColumns(
                "cache_state",
                false,
                "is_api_download_finished",
                "is_post_process_finished"
            )
            .from("cache_state")
            .whereLong("cache_state", "_id", 1L)
        val cursor =
            database.query(query.toString(), TableCursor.ColumnType.BOOLEAN, TableCursor.ColumnType.BOOLEAN)
        return try {
            // The stored flags mean "finished", so both are negated. A missing row gives (true,
            // true), which means empty and still needing post processing.
            if (cursor.moveToNext()) booleanArrayOf(
                !cursor.getBoolean(0),
                !cursor.getBoolean(1)
            ) else booleanArrayOf(true, true)
        } finally {
            cursor.close()
        }
    }

    /**
     * Returns the newest stored timestamp, in seconds, either for one table or across all tables,
     * and 0 when there is no matching row.
     */
    private fun lastUpdateDate(tableName: Optional<String>): Long {
        val query = QueryBuilder
            .create(30)
            .selectColumns("refresh_dates", false, "timestamp")
            .from("refresh_dates")
        if (tableName.isPresent) {
            query.whereString("refresh_dates", "table_name", tableName.get())
        }
        // Descending order puts the newest timestamp first, so only the first row is read.
        query.orderBy("refresh_dates", "timestamp", QueryBuilder.SortOrder.DESC)
        val cursor = database.query(query.toString(), TableCursor.ColumnType.LONG)
        return try {
            if (cursor.moveToNext()) cursor.getLong(0) else 0L
        } finally {
            cursor.close()
        }
    }

    fun observeLastUpdateDate(tableName: Optional<String>): Single<Long> {
        // The query runs as soon as this method is called, not on subscription, because
        // Single.just receives a value that has already been computed.
        return Single.just(lastUpdateDate(tableName))
    }

    /**
     * Only empties caches, either one type or all of them; it fetches nothing. Failures go to
     * errorHandler instead of being thrown to the caller.
     */
    override fun download(
        specificCacheToEmpty: Optional<CacheType>,
        errorHandler: Consumer<Throwable>
    ) {
        try {
            emptyCaches(specificCacheToEmpty, false, 0)
        } catch (e: Exception) {
            errorHandler.accept(e)
        }
    }

    /**
     * Runs in one transaction. With a type given, it resets that table and forgets its refresh
     * dates. Without one, it keeps or refreshes each table, cleans up refresh_dates to match, and
     * always drops cache_state and TempRawData.
     */
    private fun emptyCaches(
        specificCacheToEmpty: Optional<CacheType>,
        keepOnUpgrade: Boolean,
        version: Int
    ) {
        database.beginTransaction()
        try {
            if (specificCacheToEmpty.isPresent) {
                val table = fetch(specificCacheToEmpty.get())
                table.reset()
                // Besides the table itself, the refresh dates of every linked header table are
                // deleted, so all of them read as never refreshed.
                val associatedTables = Lists.newArrayList(table.directory)
                for (linkedTable in table.headers) {
                    associatedTables.add(linkedTable.first)
                }
                database
                    .delete(
                        "refresh_dates",
                        QueryBuilder.inClause(
                            "refresh_dates",
                            "table_name",
                            associatedTables
                        )
                    )
            } else {
                val keptTables = ArrayList<String>()
                for (cacheType in CacheType.values()) {
                    val table = fetch(cacheType)
                    // A table is kept only in store mode during an upgrade, and only when
                    // fitsLimit(version) is false. Its alias names the refresh_dates entry that
                    // must survive. A null alias throws, which skips setTransactionSuccessful and
                    // rolls back the whole emptying.
                    if (shouldKeepOnUpgrade(keepOnUpgrade) && !table.fitsLimit(
                            version
                        )
                    ) {
                        keptTables.add(
                            table.alias ?: throw IllegalStateException(
                                cacheType.toString() + " specifies that it must be kept on upgrade, but did not give a table to keep"
                            )
                        )
                    } else {
                        // Every table that is not kept is refreshed, with keepOnUpgrade passed
                        // through.
                        table.refresh(keepOnUpgrade)
                    }
                }
                if (!keptTables.isEmpty()) {
                    // Only the refresh dates of the kept tables survive
                    database.delete(
                        "refresh_dates",
                        "NOT " + QueryBuilder.inClause("refresh_dates", "table_name", keptTables)
                    )
                } else {
                    // When upgrading from a version below 96, keepRefreshDates is true: for
                    // example, version 95 with keepOnUpgrade gives true, and version 96 gives
                    // false. createTables uses the same version test to decide whether
                    // refresh_dates is created again, so the two must change together.
                    val keepRefreshDates = keepOnUpgrade && 96 > version
                    TableUtils
                        .dropTable(
                            database,
                            "refresh_dates",
                            keepRefreshDates
                        )
                }
            }
            // Dropped in every branch. createTables recreates cache_state empty, so readCacheState
            // reports an empty cache until setCacheStateFlag writes a row.
            TableUtils.dropTable(database, "cache_state", keepOnUpgrade)
            TableUtils.dropTable(database, "TempRawData", keepOnUpgrade)
            database.setTransactionSuccessful()
        } finally {
            // currentDatabase is used so that, if database threw before the transaction
            // began, the finally block does not throw again and hide the first error.
            currentDatabase?.endTransaction()
        }
    }

    /**
     * Creates every table that emptyCaches did not keep, then refresh_dates (unless refresh dates
     * are kept on upgrade from version 96 or later), cache_state and the TempRawData table with
     * its indexes.
     */
    private fun createTables(keepOnUpgrade: Boolean, version: Int) {
        for (cacheType in CacheType.values()) {
            val table = fetch(cacheType)
            // This is the negation of the keep test in emptyCaches, so a table kept there is not
            // created a second time here.
            if (!shouldKeepOnUpgrade(keepOnUpgrade) || table.fitsLimit(
                    version
                )
            ) {
                table.createTable()
            }
        }
        // The negation of the keepRefreshDates test in emptyCaches: refresh_dates is created
        // unless the caller is upgrading from version 96 or later.
        if (!keepOnUpgrade || 96 > version) {
            database
                .execute(
                    "CREATE TABLE refresh_dates (_id INTEGER PRIMARY KEY,table_name VARCHAR,timestamp INTEGER )"
                )
            database
                .execute(
                    "CREATE INDEX refresh_dates_timestamp_idx ON refresh_dates(timestamp)"
                )
        }
        database
            .execute(
                "CREATE TABLE cache_state (_id INTEGER PRIMARY KEY,is_api_download_finished BOOLEAN,is_post_process_finished BOOLEAN )"
            )
        // TempRawData has five generic columns of each kind (integer, text, real and boolean). The
        // two indexes come from TempRawDataTable, so their SQL has to name these columns.
        database
            .execute("CREATE TABLE TempRawData (_id INTEGER PRIMARY KEY,raw_long_1 INTEGER,raw_long_2 INTEGER,raw_long_3 INTEGER,raw_long_4 INTEGER,raw_long_5 INTEGER,raw_string_1 TEXT,raw_string_2 TEXT,raw_string_3 TEXT,raw_string_4 TEXT,raw_string_5 TEXT,raw_decimal_1 REAL,raw_decimal_2 REAL,raw_decimal_3 REAL,raw_decimal_4 REAL,raw_decimal_5 REAL,raw_boolean_1 BOOLEAN,raw_boolean_2 BOOLEAN,raw_boolean_3 BOOLEAN,raw_boolean_4 BOOLEAN,raw_boolean_5 BOOLEAN )")
        database
            .execute(TempRawDataTable.longIndex)
        database
            .execute(TempRawDataTable.stringIndex)
    }

    /**
     * Deletes rows in chunks that CommonUtils.partition produces with size 700, which bounds the
     * number of ids in each IN clause. One deleted-row count is emitted per chunk. No transaction
     * is opened here, so a failure partway leaves earlier chunks deleted.
     */
    fun deleteRowsByIds(table: String, ids: List<Long>): Flowable<Long> {
        return Flowable
            .create(
                FlowableOnSubscribe<Long> { subscriber ->
                    try {
                        CommonUtils.partition(ids, 700, object : Consumer<List<Long>> {
                            override fun accept(longs: List<Long>) {
                                val condition: String
                                // Document rows are matched on internal_id and only those of the
                                // TALREREL internal type. Other tables are matched on _id.
                                // getIds applies the same split, so ids read there can be passed
                                // here.
                                condition = if (table == "documents") {
                                    QueryBuilder.and(
                                        QueryBuilder.inClause(
                                            table,
                                            "internal_id",
                                            longs
                                        ),
                                        QueryBuilder.equalsString(
                                            table,
                                            "internal_type",
                                            InternalType.TALREREL.value()
                                        )
                                    )
                                } else {
                                    QueryBuilder.inClause(table, "_id", longs)
                                }
                                subscriber.onNext(
                                    database.delete(
                                        table,
                                        condition
                                    ).toLong()
                                )
                            }
                        })
                        // Completion is sent only to a subscriber that is still active.
                        if (!subscriber.isCancelled) {
                            subscriber.onComplete()
                        }
                    } catch (e: Exception) {
                        // Errors from partition or from a delete end the stream through onError.
                        subscriber.onError(e)
                    }
                }, BackpressureStrategy.BUFFER
            )
    }

    /**
     * Reads every matching id into memory in one list; an empty table gives an empty list.
     */
    fun getIds(tableName: String): List<Long> {
        val cursor: TableCursor
        val results = Lists.newArrayList<Long>()
        // For documents, this returns internal ids of TALREREL rows only, to match
        // deleteRowsByIds.
        cursor = if (tableName == "documents") database
            .query(
                QueryBuilder.create(20).selectColumns(
                    tableName,
                    false,
                    "internal_id"
                ).from(tableName)
                    .whereString("documents", "internal_type", InternalType.TALREREL.value())
                    .toString(), TableCursor.ColumnType.LONG
            ) else database
            .query(
                QueryBuilder.create(20).selectColumns(
                    tableName,
                    false,
                    "_id"
                ).from(tableName)
                    .toString(), TableCursor.ColumnType.LONG
            )
        try {
            while (cursor.moveToNext()) {
                results.add(cursor.getLong(0))
            }
        } finally {
            cursor.close()
        }
        return results
    }

    /**
     * Sets one boolean column of the cache_state row with _id 1 to true. It updates that row when
     * it exists and inserts a new row otherwise, leaving any other flag column untouched.
     */
    fun setCacheStateFlag(column: String) {
        val cursor = database.query(
            QueryBuilder.create(50).selectColumns("cache_state", true, "_id").from("cache_state")
                .whereLong("cache_state", "_id", 1L).toString(), TableCursor.ColumnType.LONG
        )
        try {
            val values = TypedContentValues()
            // Only the named column is written, so calling this with one flag never clears the
            // other.
            values.putBoolean(column, true)
            if (cursor.moveToNext()) {
                val inserts = Lists.newArrayList(
                    TableInsert(
                        "cache_state",
                        Lists.newArrayList(values)
                    )
                )
                database.update(inserts, QueryBuilder.equalsLong("cache_state", "_id", 1L))
            } else {
                database.insert("cache_state", values)
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Makes the second flag read by readCacheState false, so getState stops returning
     * NEEDS_POST_PROCESS. The API download flag is set only by calling setCacheStateFlag with its
     * column name.
     */
    override fun markPostProcessFinished() {
        setCacheStateFlag("is_post_process_finished")
    }

    /**
     * Each accessor casts the result of fetch to the class that the matching CacheType factory
     * builds. If a factory and its cast disagree, a ClassCastException is thrown on the first call
     * to that accessor.
     */
    override fun accessories(): AccessoryProvider {
        return fetch(CacheType.ACCESSORIES) as AccessoryCache
    }

    override fun assemblyThemes(): AssemblyThemeProvider {
        return fetch(CacheType.ASSEMBLY_THEMES) as AssemblyThemeCache
    }

    override fun assemblyThemeLinks(): AssemblyThemeLinkProvider {
        return fetch(CacheType.ASSEMBLY_THEME_LINKS) as AssemblyThemeLinkCache
    }

    override fun assemblyLocations(): AssemblyLocationProvider {
        return fetch(CacheType.ASSEMBLY_LOCATIONS) as AssemblyLocationCache
    }

    override fun catalogs(): CatalogProvider {
        return fetch(CacheType.CATALOGS) as CatalogCache
    }

    override fun categories(): CategoryProvider {
        return fetch(CacheType.CATEGORIES) as CategoryCache
    }

    override fun collections(): CollectionProvider {
        return fetch(CacheType.COLLECTIONS) as CollectionCache
    }

    override fun productSheetFields(): ProductSheetFieldProvider {
        return fetch(CacheType.PRODUCT_SHEET_FIELD) as ProductSheetFieldCache
    }

    override fun dynamicFieldLinks(): DynamicFieldLinkProvider {
        return fetch(CacheType.DYNAMIC_FIELD_LINK) as DynamicFieldLinkCache
    }

    override fun documents(): DocumentProvider {
        return fetch(CacheType.DOCUMENTS) as DocumentCache
    }

    override fun themes(): ThemeProvider {
        return fetch(CacheType.THEMES) as ThemeCache
    }

    override fun themeLinks(): ThemeLinkProvider {
        return fetch(CacheType.THEME_LINKS) as ThemeLinkCache
    }

    override fun ecolixOptions(): EcolixOptionProvider {
        return fetch(CacheType.ECOLIX_OPTIONS) as EcolixOptionCache
    }

    override fun furnitures(): FurnitureProvider {
        return fetch(CacheType.FURNITURES) as FurnitureCache
    }

    override fun furnitureVariantLinks(): FurnitureVariantLinkProvider {
        return fetch(CacheType.FURNITURE_VARIANT_LINKS) as FurnitureVariantLinkCache
    }

    override fun langs(): LangProvider {
        return fetch(CacheType.LANGS) as LangProvider
    }

    override fun optionItems(): OptionItemProvider {
        return fetch(CacheType.OPTION_ITEM) as OptionItemCache
    }

    override fun options(): OptionProvider {
        return fetch(CacheType.OPTION) as OptionCache
    }

    override fun predefinedProjects(): PredefinedProjectProvider {
        return fetch(CacheType.PREDEFINED_PROJECT) as PredefinedProjectProvider
    }

    override fun priceConfigurations(): PriceConfigurationProvider {
        return fetch(CacheType.PRICE_CONFIGURATION) as PriceConfigurationCache
    }

    override fun priceConfigurationLinks(): PriceConfigurationLinkProvider {
        return fetch(CacheType.PRICE_CONFIGURATION_LINK) as PriceConfigurationLinkCache
    }

    override fun serverCaptures(): ServerCaptureProvider {
        return fetch(CacheType.SERVER_CAPTURES) as ServerCaptureCache
    }

    override fun shades(): ShadeProvider {
        return fetch(CacheType.SHADES) as ShadeCache
    }

    override fun shadeCategories(): ShadeCategoryProvider {
        return fetch(CacheType.SHADE_CATEGORIES) as ShadeCategoryCache
    }

    override fun structures(): StructureProvider {
        return fetch(CacheType.STRUCTURES) as StructureCache
    }

    override fun userInfos(): UserInfosProvider {
        return fetch(CacheType.USER_INFOS) as UserInfosCache
    }

    override fun version(): VersionProvider {
        return fetch(CacheType.VERSION) as VersionCache
    }

    override fun zoneLinks(): ZoneLinkProvider {
        return fetch(CacheType.ZONE_LINKS) as ZoneLinkCache
    }

    override fun zones(): ZoneProvider {
        return fetch(CacheType.ZONES) as ZoneCache
    }

    /**
     * Returns the number of rows in table whose column equals id. LinkedRowDeleter calls it once
     * for each id and linked table pair.
     */
    private fun deleteLinkedRow(table: String, column: String, id: Long): Long {
        return database
            .delete(table, QueryBuilder.equalsLong(table, column, id)).toLong()
    }

    companion object {

        /**
         * Keeping tables on upgrade applies only in store mode. Outside it, emptyCaches refreshes
         * every table and createTables recreates every table, even during an upgrade.
         */
        private fun shouldKeepOnUpgrade(keepOnUpgrade: Boolean): Boolean {
            return keepOnUpgrade && DataProviderHolder.infoProviderAccess.isStoreMode()
        }
    }
}
