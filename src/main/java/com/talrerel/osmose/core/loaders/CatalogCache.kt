/*
 * Turns rows of the fetchCategories query into Catalog objects and keeps them in a size-bounded
 * Guava cache keyed by catalog id. Every read path (findCatalog, getCatalogById, getCatalogs,
 * getCatalogByCategory) passes its rows through readCatalog. readCatalog returns the cached
 * catalog when the row's id is already known, and otherwise builds a new one with its generic
 * search items, documents and font URL. loadCatalog stores what readCatalog returns, while
 * getCatalogById stores it through the cache loader. The cache and the two remembered ids are
 * shared state that reset clears together. The two private FlowableOnSubscribe sources hand
 * getCatalogs and getCatalogById results to Rx subscribers.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.base.Splitter
import com.google.common.cache.CacheBuilder
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.CategoryQueries
import com.talrerel.osmose.core.exceptions.CauseException
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs
import com.talrerel.osmose.core.model.objects.runtime.TranslationChoice
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.ProductSheetField
import com.talrerel.osmose.core.util.PhotoStyle
import com.talrerel.osmose.core.util.Pair
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Keeps loaded catalogs by id and remembers the ids behind findCatalog(true) and
 * findCatalog(false), so repeat lookups skip the category query.
 */
class CatalogCache(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Bounded at 50 entries. An evicted catalog is read again from the database on its next
     * lookup.
     */
    private val cachedCatalogs = CacheBuilder.newBuilder()
        .maximumSize(50)
        .build<Long, Catalog?>()
    /**
     * Absent until findCatalog(true) finds exactly one catalog. With zero or several catalogs it
     * stays absent, and every call runs the query again.
     */
    private var uniqueCatalogId = Optional.absent<Long>()
    /**
     * Set by findCatalog(false) to the id of the first row's catalog. It stays absent while the
     * query returns no rows, so each such call queries again.
     */
    private var firstCatalogId = Optional.absent<Long>()

    /**
     * Calls CacheComponent's reset first and then this class's own override. The override does not
     * call super itself, so calling reset alone clears only the catalogs and the remembered ids.
     */
    fun resetAll() {
        super.reset()
        // The remembered ids are cleared along with the cache so they are never used after the
        // data behind them has been dropped.
        reset()
    }

    /**
     * After this, findCatalog queries again on its next call in both modes, and every catalog is
     * rebuilt from its row on its next lookup.
     */
    override fun reset() {
        cachedCatalogs.invalidateAll()
        firstCatalogId = Optional.absent()
        uniqueCatalogId = Optional.absent()
    }

    /**
     * Looked up through dataLayer.queries on every access rather than kept in a field of this
     * cache.
     */
    private val database: CategoryQueries
        get() = dataLayer.queries.catalogs()

    /**
     * With no catalog given, search counts as enabled when any stored catalog has search enabled.
     */
    fun isSearchEnabled(catalog: Optional<Catalog>): Boolean {
        // With a catalog, only that catalog's own search configuration is read and no query runs.
        // Without one, getCatalogs(true) reads and caches every catalog row, so the answer costs a
        // full catalog query on each call.
        return if (catalog.isPresent) {
            val configuration = catalog.get().searchConfiguration()
            configuration.isSearchEnabled
        } else
            getCatalogs(true).isNotEmpty()
    }

    /**
     * With unique set, this returns a catalog only when the query yields exactly one row.
     * Otherwise it returns the first row's catalog, or null when there are no rows.
     */
    fun findCatalog(unique: Boolean): Catalog? {
        // Known ids go through getCatalogById, so a cache eviction only costs one lookup by id.
        if (unique && uniqueCatalogId.isPresent) return getCatalogById(uniqueCatalogId.get())
        if (!unique && firstCatalogId.isPresent) return getCatalogById(firstCatalogId.get())
        // Both filters are absent, so the query covers every catalog.
        val row =
            database.fetchCategories(Optional.absent(), Optional.absent())
        // The first row is loaded and cached even when a second row later makes the unique result
        // null.
        val result = try {
            // Example: with rows for catalogs 7 and 9, findCatalog(false) returns catalog 7 and
            // remembers 7. findCatalog(true) also builds and caches 7, then sees the second row,
            // returns null and leaves uniqueCatalogId absent.
            if (row.unloadIfLoaded()) {
                val catalog = loadCatalog(row, Catalog.CatalogTempData())
                // A unique catalog only exists when the query returns a single row
                if (unique && row.unloadIfLoaded()) null else catalog
            } else null
        } finally {
            // Runs on every path, including when reading the row throws.
            row.fetch()
        }
        // A null result leaves the remembered id absent, so the next call queries again.
        result?.also {
            // The two modes remember separate ids. A unique hit does not fill firstCatalogId, so
            // findCatalog(false) still runs its own query once.
            if (unique) {
                uniqueCatalogId = Optional.of(it.id)
            } else {
                firstCatalogId = Optional.of(it.id)
            }
        }
        return result
    }

    /**
     * A cached id is answered from the cache without a query. Otherwise the loader queries that
     * single id, and the cache stores whatever the loader returns.
     */
    fun getCatalogById(id: Long): Catalog? {
        return try {
            // Guava's Cache.get throws when the loader returns null. An unknown id therefore ends
            // in CauseException rather than a null return, and a null is never stored.
            cachedCatalogs.get(
                id,
            ) {
                // Filters by id only. unloadIfLoaded is called once, so only the first matching
                // row is read.
                val row = database.fetchCategories(Optional.of(id), Optional.absent())
                try {
                    // Uses readCatalog rather than loadCatalog because the cache stores the
                    // loader's result itself. readCatalog finds no cached entry for this id, so it
                    // builds a fresh catalog.
                    if (row.unloadIfLoaded()) readCatalog(row, Catalog.CatalogTempData()) else null
                } finally {
                    row.fetch()
                }
            }
        } catch (e: Exception) {
            // Loader failures and the null-result case both surface here with the id in the
            // message.
            throw CauseException("Cannot find catalog for id " + id, e)
        }
    }

    /**
     * Reads every catalog row on each call. Every catalog read is also put into the cache,
     * including ones filtered out below.
     */
    fun getCatalogs(onlyWithSearchEnabled: Boolean): List<Catalog> {
        val catalogs: MutableList<Catalog> = Lists.newArrayList()
        val row =
            database.fetchCategories(Optional.absent(), Optional.absent())
        try {
            // One temp object is shared by all rows, and readCatalog overwrites its id and fields
            // for each row.
            val tempData = Catalog.CatalogTempData()
            // Example: rows for catalog 1 (search enabled) and catalog 2 (search disabled) give
            // [1] with onlyWithSearchEnabled set, yet both end up cached. Without the flag the
            // list is [1, 2], in row order.
            while (row.unloadIfLoaded()) {
                val catalog = loadCatalog(row, tempData)
                // Catalogs with search disabled are skipped but stay cached.
                if (onlyWithSearchEnabled) {
                    val configuration = catalog.searchConfiguration()
                    if (!configuration.isSearchEnabled) {
                        continue
                    }
                }
                catalogs.add(catalog)
            }
        } finally {
            row.fetch()
        }
        // An empty query yields an empty list, never null.
        return catalogs
    }

    fun getCatalogByCategory(categoryId: Long): Catalog? {
        // Restricts the query to the CATEGORIES scope, with the category id as the key. The result
        // is null when no catalog row matches.
        return findCatalogByKey(categoryId, CategoryQueries.CategoryScope.CATEGORIES)
    }

    /**
     * Only the first matching row is used; further matches are ignored.
     */
    private fun findCatalogByKey(key: Long, scope: CategoryQueries.CategoryScope): Catalog? {
        // The catalog found is cached through loadCatalog, but the link from key to catalog is not
        // remembered, so every call runs this query again.
        val row = database
            .fetchCategories(Optional.absent(), Optional.of(Pair(scope, key)))
        return try {
            if (row.unloadIfLoaded()) loadCatalog(row, Catalog.CatalogTempData()) else null
        } finally {
            row.fetch()
        }
    }

    /**
     * Column positions 0 to 71 must match the column order of the fetchCategories query. Adding or
     * reordering a column shifts every index after it.
     */
    private fun readCatalog(row: DataRow, tempData: Catalog.CatalogTempData): Catalog {
        tempData.id = row.getLong(0)
        // An already cached catalog is returned as is, and the rest of the row is not read. Only
        // tempData.id is updated in that case.
        var catalog = cachedCatalogs.getIfPresent(tempData.id)
        if (catalog == null) {
            tempData.name = (row.getString(1))
            tempData.shortName = (row.getString(2))
            tempData.description = (row.getString(3))
            tempData.furnitureDescriptionTabs =
                (Lists.newArrayList())
            // Column 4 is a comma-separated list. Empty pieces are dropped, so "a,,b" gives two
            // tabs and an empty column gives an empty list. Each remaining piece goes through
            // fromValue in order.
            for (tab in Splitter
                .on(",")
                .omitEmptyStrings()
                .splitToList(row.getString(4))
            ) {
                tempData.furnitureDescriptionTabs
                    .add(FurnitureDescTabs.ServerTabs.fromValue(tab))
            }
            // An empty value means the company's 3D mode applies. Any other value must be accepted
            // by Mode3d.fromValue.
            val mode3DString = row.getString(5)
            if (mode3DString.isEmpty()) {
                tempData.visualizationMode = (Mode3d.USE_COMPANY_VALUE)
            } else {
                tempData.visualizationMode = (Mode3d.fromValue(mode3DString))
            }
            tempData.companyId = (row.getInt(6))
            // Columns 7 to 11 are passed directly to PhotoStyle.fromValue, one style per kind of
            // picture.
            tempData.catalogThumbnailPhotoStyle = (
                PhotoStyle.fromValue(
                    row.getString(7),
                )
                )
            tempData.categoryPhotoStyle = (
                PhotoStyle.fromValue(
                    row.getString(8),
                )
                )
            tempData.accessoriesPhotoStyle = (
                PhotoStyle.fromValue(
                    row.getString(9),
                )
                )
            tempData.shadesPhotoStyle = (
                PhotoStyle.fromValue(
                    row.getString(10),
                )
                )
            tempData.shadeCategoriesPhotoStyle = (
                PhotoStyle.fromValue(
                    row.getString(11),
                )
                )
            tempData.xDimensionName = (row.getString(12))
            tempData.yDimensionName = (row.getString(13))
            tempData.zDimensionName = (row.getString(14))
            tempData.currency = (row.getString(15))
            tempData.primaryCategoryId =
                (row.getLong(16))
            tempData.secondaryCategoryId =
                (row.getLong(17))
            tempData.displayDatasheet =
                (row.getBoolean(18))
            tempData.displayExtendedCells =
                (row.getBoolean(19))
            tempData.defaultPriceCoefficient =
                (row.getDecimal(20))
            // Columns 21 to 30 use getStringOrNull, so these option fields can hold null, unlike
            // the getString columns above. The number options are read as strings as well.
            tempData.optionString1 =
                (row.getStringOrNull(21))
            tempData.optionString2 =
                (row.getStringOrNull(22))
            tempData.optionString3 =
                (row.getStringOrNull(23))
            tempData.optionString4 =
                (row.getStringOrNull(24))
            tempData.optionString5 =
                (row.getStringOrNull(25))
            tempData.optionNumber1 =
                (row.getStringOrNull(26))
            tempData.optionNumber2 =
                (row.getStringOrNull(27))
            tempData.optionNumber3 =
                (row.getStringOrNull(28))
            tempData.optionNumber4 =
                (row.getStringOrNull(29))
            tempData.optionNumber5 =
                (row.getStringOrNull(30))
            // Columns 31 to 41 fill the parametric defaults and bounds through getOptionalDecimal,
            // in the order depth, height, width, then the two door sizes.
            tempData.parametricTempData.depthDefault =
                (row.getOptionalDecimal(31))
            tempData.parametricTempData.depthMax =
                (row.getOptionalDecimal(32))
            tempData.parametricTempData.depthMin =
                (row.getOptionalDecimal(33))
            tempData.parametricTempData.heightDefault =
                (row.getOptionalDecimal(34))
            tempData.parametricTempData.heightMax =
                (row.getOptionalDecimal(35))
            tempData.parametricTempData.heightMin =
                (row.getOptionalDecimal(36))
            tempData.parametricTempData.widthDefault =
                (row.getOptionalDecimal(37))
            tempData.parametricTempData.widthMax =
                (row.getOptionalDecimal(38))
            tempData.parametricTempData.widthMin =
                (row.getOptionalDecimal(39))
            tempData.parametricTempData.doorMaximumSize =
                (row.getOptionalDecimal(40))
            tempData.parametricTempData.doorMinimumSize =
                (row.getOptionalDecimal(41))
            // Columns 42 to 54 each give the SortingOrder for one kind of child list. Adding a
            // sorting column here shifts the search columns that follow.
            tempData.sortingTempData.accessories = (
                SortingOrder.fromValue(
                    row.getString(42),
                )
                )
            tempData.sortingTempData.assemblyLocations = (
                SortingOrder.fromValue(
                    row.getString(43),
                )
                )
            tempData.sortingTempData.assemblyThemes = (
                SortingOrder.fromValue(
                    row.getString(44),
                )
                )
            tempData.sortingTempData.serverCaptures = (
                SortingOrder.fromValue(
                    row.getString(45),
                )
                )
            tempData.sortingTempData.categories = (
                SortingOrder.fromValue(
                    row.getString(46),
                )
                )
            tempData.sortingTempData.dressingThemes = (
                SortingOrder.fromValue(
                    row.getString(47),
                )
                )
            tempData.sortingTempData.furnitures = (
                SortingOrder.fromValue(
                    row.getString(48),
                )
                )
            tempData.sortingTempData.furnitureVariants = (
                SortingOrder.fromValue(
                    row.getString(49),
                )
                )
            tempData.sortingTempData.predefinedProjects = (
                SortingOrder.fromValue(
                    row.getString(50),
                )
                )
            tempData.sortingTempData.shades = (
                SortingOrder.fromValue(
                    row.getString(51),
                )
                )
            tempData.sortingTempData.shadeCategories = (
                SortingOrder.fromValue(
                    row.getString(52),
                )
                )
            tempData.sortingTempData.tags = (
                SortingOrder.fromValue(
                    row.getString(53),
                )
                )
            tempData.sortingTempData.zones = (
                SortingOrder.fromValue(
                    row.getString(54),
                )
                )
            // Columns 55 to 68 come in pairs, an enabled flag followed by its optional name, for
            // x, y, z, name, reference, collection and provider.
            tempData.searchTempData.xSearchEnabled =
                (row.getBoolean(55))
            tempData.searchTempData.xSearchName =
                (row.getOptionalString(56))
            tempData.searchTempData.ySearchEnabled =
                (row.getBoolean(57))
            tempData.searchTempData.ySearchName =
                (row.getOptionalString(58))
            tempData.searchTempData.zSearchEnabled =
                (row.getBoolean(59))
            tempData.searchTempData.zSearchName =
                (row.getOptionalString(60))
            tempData.searchTempData.nameSearchEnabled =
                (row.getBoolean(61))
            tempData.searchTempData.nameSearchName =
                (row.getOptionalString(62))
            tempData.searchTempData.referenceSearchEnabled =
                (row.getBoolean(63))
            tempData.searchTempData.referenceSearchName =
                (row.getOptionalString(64))
            tempData.searchTempData.collectionSearchEnabled =
                (row.getBoolean(65))
            tempData.searchTempData.collectionSearchName =
                (row.getOptionalString(66))
            tempData.searchTempData.providerSearchEnabled =
                (row.getBoolean(67))
            tempData.searchTempData.providerSearchName =
                (row.getOptionalString(68))
            tempData.measurementSystem =
                (
                    MeasurementSystem.fromValue(
                        row.getString(69),
                    )
                    )
            // Columns 70 and 71 are read with getStringOrNull, so TranslationChoice can receive
            // null for either of them.
            tempData.translationChoice = (
                TranslationChoice(
                    row.getStringOrNull(70),
                    row.getStringOrNull(71),
                )
                )
            // Generic search items are loaded for this catalog id only, keyed by a Long. Only the
            // values are kept, in the map's iteration order.
            val result = Maps.newHashMap<Long, ProductSheetField>()
            instance.productSheetFields
                .loadFields(
                    result,
                    Optional.of(tempData.id),
                    emptyList(),
                )
            tempData.searchTempData.genericItems =
                (
                    Lists.newArrayList(
                        result.values,
                    )
                    )

            // Documents are attached before the font lookup below and before the catalog is
            // returned or cached.
            catalog = Catalog(tempData)
            DataLayer.documents().attachDocument(catalog as Catalog)
            // Looks for "ttf" documents attached to this catalog.
            val documents = instance.documents
                .findDocuments(
                    Sets.newHashSet("ttf"),
                    Sets.newHashSet((catalog as Catalog).id), "catalog",
                )
            // When several fonts match, the first one returned is used. With no match the URL is
            // absent.
            catalog.setSymbolsFontUrl(if (documents.isEmpty()) Optional.absent() else documents[0].url())
        }
        // For a cached id this is the existing instance. A newly built catalog is not put into the
        // cache here, which is left to loadCatalog or to the getCatalogById loader.
        return catalog
    }

    /**
     * The only path that puts catalogs into the cache directly. getCatalogById caches through the
     * loader instead.
     */
    private fun loadCatalog(row: DataRow, tempData: Catalog.CatalogTempData): Catalog {
        // The put also runs for a catalog that readCatalog took from the cache, storing the same
        // object again under its id.
        return readCatalog(row, tempData).also { catalog ->
            cachedCatalogs.put(catalog.id, catalog)
        }
    }

    /**
     * Each subscription calls getCatalogs again, so every subscriber triggers a full catalog
     * query.
     */
    private class CatalogListSource<T>(
        private val catalogCache: CatalogCache,
        private val onlyWithSearchEnabled: Boolean,
    ) : FlowableOnSubscribe<Catalog> {
        override fun subscribe(subscriber: FlowableEmitter<Catalog>) {
            try {
                // Catalogs are loaded in full before the first is emitted. The loop is checked
                // before each emission so it can stop early.
                for (c in catalogCache.getCatalogs(onlyWithSearchEnabled)) {
                    if (subscriber.isCancelled) {
                        break
                    }
                    subscriber.onNext(c)
                }
                if (!subscriber.isCancelled) {
                    // After cancellation, the emitter receives neither more items nor onComplete.
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                // A load failure is passed to the subscriber instead of being thrown to the
                // caller.
                subscriber.onError(e)
            }
        }
    }

    /**
     * Emits the catalog for one id. A cached catalog is emitted without any query.
     */
    private class CatalogByIdSource<T>(
        private val catalogCache: CatalogCache,
        private val catalogId: Long,
    ) : FlowableOnSubscribe<Catalog> {
        override fun subscribe(subscriber: FlowableEmitter<Catalog>) {
            try {
                // An unknown or unreadable id is treated as no catalog, so the source completes
                // without emitting anything.
                val c = try {
                    catalogCache.getCatalogById(catalogId)
                } catch (ignored: CauseException) {
                    null
                }
                // Emits at most one catalog. The completion call below is also skipped under the
                // same check.
                if (c != null && !subscriber.isCancelled) {
                    subscriber.onNext(c)
                }
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
    }
}
