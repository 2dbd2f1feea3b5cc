/*
 * Loads furniture rows through the data layer's furniture queries and turns them into Furniture
 * objects, either singly or as cold RxJava Flowables that run the query on the computation
 * scheduler again for each subscriber. Every read goes through searchFurnitures, which also
 * refreshes the multimeuble flag that mapFurniture reads afterwards, so a search must always come
 * before mapping its rows. Most streamed results pass through ResultReader, with mapFurniture as
 * extractor and fillFurnitureData as extra action that attaches variants, collections, documents,
 * option items, dynamic fields and options. Per-catalog search field lists are built from the
 * catalog's search configuration plus database statistics and cached by catalog id until reset.
 * Nested classes gather category, subcategory, filtered-category and field links into a LinkData
 * holder.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.configuration.ResultReader
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.furniture.CollisionStatus
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureFields
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

/**
 * The instance and dataLayer members used in the methods below are inherited from CacheComponent,
 * since the constructor parameter is not a property.
 */
class FurnitureDataSource(instance: DataLayer) :
    CacheComponent(instance) {
    /**
     * ALL keeps every mapped row, while ONLY_DISPLAYABLE keeps only furniture whose isDisplayable
     * is true; the rule is applied in the adding condition of streamFurnitures.
     */
    enum class DisplayableRule {
        ALL, ONLY_DISPLAYABLE
    }

    /**
     * Passed straight through to the furniture query; allFurnitures uses EXCLUDE_ROOMS and every
     * other lookup here uses INCLUDE_ROOMS unless the caller supplies its own rule.
     */
    enum class RoomRule {
        EXCLUDE_ROOMS, INCLUDE_ROOMS
    }

    /**
     * Keyed by catalog id and capped at 50 entries by Guava's size-based eviction, so a field list
     * can be rebuilt later if its catalog was evicted.
     */
    private val cachedSearchFields: Cache<Long, FurnitureFields> =
        CacheBuilder.newBuilder()
            .maximumSize(50)
            .build()
    /**
     * Written by every searchFurnitures call from the current version and read by mapFurniture for
     * isDisplayable, so mapped rows use the value from the most recent search on this source,
     * which is shared by all streams running at once.
     */
    private var multimeubleEnabled = false
    override fun reset() {
        super.reset()
        // Cached field lists depend on database statistics, so they are dropped together with the
        // base component's state to force a rebuild on the next lookup.
        cachedSearchFields.invalidateAll()
    }

    /**
     * Builds the list of search fields a catalog offers, returning an empty FurnitureFields for a
     * null catalog. The name, reference and generic fields depend only on the catalog
     * configuration, while collection, provider and x/y/z range fields also need matching data in
     * the furniture statistics row.
     */
    fun getSearchFields(catalog: Catalog?): FurnitureFields {
        if (catalog == null) {
            return FurnitureFields(emptyList())
        }
        try {
            // Cache.get runs the loader at most once per catalog id while the entry stays cached,
            // returning the same FurnitureFields to later callers; checked exceptions thrown
            // inside the loader come out wrapped in ExecutionException.
            return cachedSearchFields.get(catalog.id) {
                val fields = Lists.newArrayList<FurnitureField>()
                val searchConfiguration = catalog.searchConfiguration()
                if (searchConfiguration.nameItem.searchType().isEnabled) {
                    fields.add(FurnitureField.from(searchConfiguration.nameItem))
                }
                if (searchConfiguration.referenceItem.searchType().isEnabled) {
                    fields.add(FurnitureField.from(searchConfiguration.referenceItem))
                }
                // The statistics query is read as one row: columns 0 and 1 are compared against
                // zero for the collection and provider fields, and columns 2 to 7 are the min/max
                // pairs for x, y and z.
                val linkStats = dataLayer.queries.furnitures().fetchAll()
                try {
                    // With no statistics row, the collection, provider and dimension fields are
                    // all left out and only name, reference and generic fields can appear.
                    if (linkStats.moveToNext()) {
                        // The collection field is offered only when enabled and the count in
                        // column 0 is above zero, so a catalog with no collection links never
                        // shows an empty collection filter.
                        if (searchConfiguration.collectionItem.searchType().isEnabled
                            &&
                            linkStats.getLong(0) > 0
                        ) {
                            fields.add(FurnitureField.from(searchConfiguration.collectionItem))
                        }
                        if (searchConfiguration.providerItem.searchType().isEnabled
                            &&
                            linkStats.getLong(1) > 0
                        ) {
                            fields.add(FurnitureField.from(searchConfiguration.providerItem))
                        }
                        val xMin = linkStats.getOptionalDecimal(2)
                        val xMax = linkStats.getOptionalDecimal(3)
                        val yMin = linkStats.getOptionalDecimal(4)
                        val yMax = linkStats.getOptionalDecimal(5)
                        val zMin = linkStats.getOptionalDecimal(6)
                        val zMax = linkStats.getOptionalDecimal(7)
                        // A range field needs both bounds: with xMin present as 40 and xMax
                        // absent, no x field is added even when the x item is enabled.
                        if (searchConfiguration.xItem.searchType().isEnabled
                            &&
                            xMin.isPresent
                            &&
                            xMax.isPresent
                        ) {
                            fields.add(
                                FurnitureField.from(
                                    searchConfiguration.xItem,
                                    xMin.get(),
                                    xMax.get()
                                )
                            )
                        }
                        if (searchConfiguration.yItem.searchType().isEnabled
                            &&
                            yMin.isPresent
                            &&
                            yMax.isPresent
                        ) {
                            fields.add(
                                FurnitureField.from(
                                    searchConfiguration.yItem,
                                    yMin.get(),
                                    yMax.get()
                                )
                            )
                        }
                        if (searchConfiguration.zItem.searchType().isEnabled
                            &&
                            zMin.isPresent
                            &&
                            zMax.isPresent
                        ) {
                            fields.add(
                                FurnitureField.from(
                                    searchConfiguration.zItem,
                                    zMin.get(),
                                    zMax.get()
                                )
                            )
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when building a field
                    // throws.
                    linkStats.close()
                }
                // Generic items are added after the statistics block and need only their own
                // enabled flag.
                for (genericItem in searchConfiguration.genericItems) {
                    if (genericItem.searchType().isEnabled) {
                        fields.add(FurnitureField.from(genericItem))
                    }
                }
                // A single searchable field is replaced by the simple search alone
                if (!fields.isEmpty()) {
                    // Example: if only the name field is enabled, the list becomes just the simple
                    // search field; with name and reference enabled, the result holds three
                    // fields, name, reference and simple search.
                    if (fields.size == 1) {
                        fields.clear()
                    }
                    fields.add(FurnitureField.from(searchConfiguration.simpleSearch))
                }
                // Sorting uses FurnitureField's natural ordering, so the simple search field ends
                // up wherever that ordering places it rather than at the end.
                java.util.Collections.sort(fields)
                FurnitureFields(fields)
            }
        } catch (e: ExecutionException) {
            // A failed build is rethrown unchecked with the catalog id in the message, and nothing
            // is cached for that id.
            throw IllegalArgumentException(
                "Could not find search fields for catalog " + catalog.id,
                e
            )
        }
    }

    /**
     * Emits the furniture with the given ids through loadFurnitures, which also runs
     * fillFurnitureData on each batch; the returned list is discarded because items reach the
     * subscriber directly.
     */
    fun getFurnituresByIds(ids: List<Long>): Flowable<Furniture> {
        return Flowable.create(
            FlowableOnSubscribe<Furniture> { subscriber ->
                try {
                    loadFurnitures(ids, subscriber)
                    // After the subscriber cancels, no completion signal is sent; any exception
                    // during loading is routed to onError instead.
                    if (!subscriber.isCancelled) {
                        subscriber.onComplete()
                    }
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            }, BackpressureStrategy.BUFFER
        )
            .subscribeOn(Schedulers.computation())
    }

    /**
     * Searches by id only, including rooms and sorted by name, and reads every row through
     * ResultReader. When a subscriber is given, rows are also pushed to it; the cursor is closed
     * whatever happens.
     */
    private fun loadFurnitures(
        ids: List<Long>,
        subscriber: FlowableEmitter<Furniture>?
    ): List<Furniture> {
        // Only the id filter is present; all other filters are absent so the query is narrowed by
        // id alone.
        val optionalIds = Optional.of(ids)
        val refs = Optional.absent<List<String>>()
        val categoryIds = Optional.absent<Iterable<Long>>()
        val collectionId = Optional.absent<Long>()
        val userInput = Optional.absent<FurnitureSearch>()
        val parametric = Optional.absent<ParametricInformation>()
        val dataRow = searchFurnitures(
            optionalIds, refs, categoryIds, collectionId, userInput, parametric,
            RoomRule.INCLUDE_ROOMS, SortingOrder.NAME_ASC
        )
        try {
            val tempData = Furniture.FurnitureTempData()
            // Each furniture gets an empty category map, so its parent stays absent for this
            // lookup.
            val reader = ResultReader.create<Furniture>(100).withResult(dataRow)
                .withExtraAction { furnitures: List<Furniture> ->
                    fillFurnitureData(
                        furnitures,
                        FillMode.ALL
                    )
                }
                .withExtractor { input: DataRow ->
                    mapFurniture(
                        tempData,
                        input,
                        emptyMap()
                    )
                }
            if (subscriber != null) {
                reader.withSubscriber(subscriber)
            }
            return reader.readAll()
        } finally {
            dataRow.close()
        }
    }

    /**
     * Returns the first row of an id search, or null when no row matches. Unlike the streamed
     * lookups, fillFurnitureData is not called, so attached data such as options or documents is
     * not loaded.
     */
    fun getFurniture(furnitureId: Long): Furniture? {
        val listOfIds = Optional.of<List<Long>>(Lists.newArrayList(furnitureId))
        val refs = Optional.absent<List<String>>()
        val categoryIds = Optional.absent<Iterable<Long>>()
        val collectionId = Optional.absent<Long>()
        val userInput = Optional.absent<FurnitureSearch>()
        val parametric = Optional.absent<ParametricInformation>()
        val furnitures = searchFurnitures(
            listOfIds, refs, categoryIds, collectionId, userInput, parametric,
            RoomRule.INCLUDE_ROOMS, SortingOrder.NAME_ASC
        )
        try {
            // With SortingOrder.NAME_ASC and an id filter of one element, at most the first
            // matching row is mapped and any further rows are ignored.
            return if (furnitures.moveToNext()) {
                mapFurniture(
                    Furniture.FurnitureTempData(),
                    furnitures,
                    emptyMap()
                )
            } else {
                null
            }
        } finally {
            furnitures.close()
        }
    }

    fun getFurnituresByCategory(
        category: Category,
        parametricInformation: Optional<ParametricInformation>,
        displayableRule: DisplayableRule,
        roomRule: RoomRule
    ): Flowable<Furniture> {
        // Delegates with a one-element set and no search values, so only category, parametric,
        // displayable and room rules filter the result.
        return getFurnituresByCategories(
            Sets.newHashSet(category), Optional.absent(), parametricInformation,
            displayableRule, roomRule
        )
    }

    /**
     * Streams the furniture of one collection within a catalog; the catalog supplies only the sort
     * order, while collectionId becomes the collection filter of the query.
     */
    fun getFurnituresByCatalog(
        catalog: Catalog,
        collectionId: Long,
        parametricInformation: Optional<ParametricInformation>,
        searchValues: Optional<FurnitureSearch>,
        displayableRule: DisplayableRule,
        roomRule: RoomRule
    ): Flowable<Furniture> {
        val refs = Optional.absent<List<String>>()
        val listOfCategories = Optional.absent<Iterable<Category>>()
        val referenceId = Optional.of(collectionId)
        return streamFurnitures(
            Optional.absent(), refs, listOfCategories, referenceId, searchValues,
            parametricInformation, roomRule, displayableRule, catalog.sorting().furnitures
        )
    }

    fun getFurnituresByCategories(
        categories: Collection<Category>,
        searchValues: Optional<FurnitureSearch>,
        parametricInformation: Optional<ParametricInformation>,
        displayableRule: DisplayableRule,
        roomRule: RoomRule
    ): Flowable<Furniture> {
        // Returning early is needed because the next line reads the first category, which would
        // throw on an empty collection.
        if (categories.isEmpty()) {
            return Flowable.empty()
        }
        // The sort order comes from the first category's catalog, so categories from different
        // catalogs are all sorted by that single catalog's rule.
        val sorting = categories.iterator().next().catalog().sorting().furnitures
        val ids = Optional.absent<List<Long>>()
        val refs = Optional.absent<List<String>>()
        val categoryIds = Optional.of<Iterable<Category>>(categories)
        val referenceId = Optional.absent<Long>()
        return streamFurnitures(
            ids, refs, categoryIds, referenceId, searchValues, parametricInformation, roomRule,
            displayableRule, sorting
        )
    }

    /**
     * Central streaming path: builds an id-to-category map, runs the search, maps and fills rows
     * in ResultReader batches, and emits only unique furniture that passes the displayable rule.
     * Errors go to onError, and completion is signalled only if the subscriber has not cancelled.
     */
    private fun streamFurnitures(
        ids: Optional<List<Long>>,
        references: Optional<List<String>>,
        categories: Optional<Iterable<Category>>,
        collectionId: Optional<Long>,
        searchValues: Optional<FurnitureSearch>,
        parametricInformation: Optional<ParametricInformation>,
        roomRule: RoomRule,
        displayableRule: DisplayableRule,
        sorting: SortingOrder
    ): Flowable<Furniture> {
        return Flowable.create(FlowableOnSubscribe<Furniture> { subscriber ->
            try {
                // Categories sharing an id collapse into one entry; the map is later used by
                // mapFurniture to resolve each row's parent category.
                val categoriesById = Maps.newHashMap<Long, Category>()
                if (categories.isPresent) {
                    for (category in categories.get()) {
                        categoriesById[category.id()] = category
                    }
                }
                // The query receives the deduplicated ids, and an absent category filter stays
                // absent rather than becoming an empty list.
                val categoryIds: Optional<Iterable<Long>> =
                    if (categories.isPresent) Optional.of(
                        categoriesById.keys
                    ) else Optional.absent()
                val dataRow = searchFurnitures(
                    ids, references, categoryIds, collectionId, searchValues,
                    parametricInformation, roomRule, sorting
                )
                try {
                    // Holds the id of every furniture seen in this subscription, so repeated rows,
                    // for instance one furniture linked to two requested categories, are emitted
                    // once.
                    val stream = Sets.newHashSet<Long>()
                    val tempData = Furniture.FurnitureTempData()
                    ResultReader.create<Furniture>(100)
                        .withResult(dataRow)
                        .withExtraAction { listOfFurnitures: List<Furniture> ->
                            fillFurnitureData(
                                listOfFurnitures, FillMode.ALL
                            )
                        }
                        .withExtractor { input: DataRow ->
                            mapFurniture(
                                tempData,
                                input,
                                categoriesById
                            )
                        }
                        .withSubscriber(subscriber)
                        // Each furniture is emitted only once
                        .withAddingCondition { furniture: Furniture ->
                            if (!stream.contains(furniture.id())) {
                                // The id is recorded before the displayable check, so with
                                // ONLY_DISPLAYABLE a hidden first occurrence still causes later
                                // rows with that id to be skipped.
                                stream.add(furniture.id())
                                displayableRule == DisplayableRule.ALL || furniture
                                    .isDisplayable
                            } else {
                                false
                            }
                        }
                        .readAll()
                } finally {
                    // Closed before completion is signalled, and also when reading fails.
                    dataRow.close()
                }
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.computation())
    }

    /**
     * Fills the shared temp data from one query row by column position and builds a Furniture from
     * it. The same temp data object is reused across rows of a stream, so every field must be
     * assigned here on each call to avoid keeping values from the previous row.
     */
    private fun mapFurniture(
        data: Furniture.FurnitureTempData,
        row: DataRow,
        categoriesById: Map<Long, Category>
    ): Furniture {
        data.apply {

            id = row.getLong(0)
            // The controller can hide references, in which case the reference column is never read
            // into the result.
            if (Model.controller().shouldHideFurnitureReferences()) {
                reference = ""
            } else {
                reference = row.getString(1)
            }
            name = row.getString(2)
            shortDescription = row.getOptionalString(3)
            description = row.getOptionalString(4)
            url = row.getOptionalString(5)
            // Even when the row has a datasheet link, the controller setting can force it to
            // absent.
            if (Model.controller().forceHideDatasheetWebLink()) {
                url = Optional.absent<String>()
            }
            commentsNumber = row.getInt(6)
            popularity = row.getFloat(7)
            dressingId = row.getOptionalLong(9)
            defaultThemeId = row.getOptionalLong(10)
            assemblyId = row.getOptionalLong(11)
            collectionId = row.getOptionalLong(12)
            price = row.getOptionalNonZeroDecimal(13)
            ecotax = row.getOptionalNonZeroDecimal(14)
            symbols = row.getOptionalString(15)
            this.x = row.getOptionalNonZeroDecimal(16)
            this.y = row.getOptionalNonZeroDecimal(17)
            this.z = row.getOptionalNonZeroDecimal(18)
            xOverall = row.getOptionalNonZeroDecimal(19)
            yOverall = row.getOptionalNonZeroDecimal(20)
            zOverall = row.getOptionalNonZeroDecimal(21)
            leftExcess = row.getOptionalNonZeroDecimal(22)
            frontExcess = row.getOptionalNonZeroDecimal(23)
            upExcess = row.getOptionalNonZeroDecimal(24)
            diameter = row.getOptionalNonZeroDecimal(25)
            volume = row.getOptionalNonZeroDecimal(26)
            weight = row.getOptionalNonZeroDecimal(27)
            maxLoad = row.getOptionalNonZeroDecimal(28)
            size = row.getOptionalString(29)
            materials = row.getOptionalString(30)
            color = row.getOptionalString(31)
            providerName = row.getOptionalString(32)
            family = row.getOptionalString(33)
            subfamily = row.getOptionalString(34)
            parcelCount = row.getOptionalPositiveInt()
            parametricTempData.depthDefault = row.getOptionalDecimal(36)
            parametricTempData.depthMax = row.getOptionalDecimal(37)
            parametricTempData.depthMin = row.getOptionalDecimal(38)
            parametricTempData.heightDefault = row.getOptionalDecimal(39)
            parametricTempData.heightMax = row.getOptionalDecimal(40)
            parametricTempData.heightMin = row.getOptionalDecimal(41)
            parametricTempData.widthDefault = row.getOptionalDecimal(42)
            parametricTempData.widthMax = row.getOptionalDecimal(43)
            parametricTempData.widthMin = row.getOptionalDecimal(44)
            parametricTempData.doorMaximumSize = row.getOptionalDecimal(45)
            parametricTempData.doorMinimumSize = row.getOptionalDecimal(46)
            // Workspace size and offset columns are read with getDecimal, not the optional
            // variant, unlike the parametric columns above.
            volumeCheckerTempData.workspaceX = row.getDecimal(47)
            volumeCheckerTempData.workspaceY = row.getDecimal(48)
            volumeCheckerTempData.workspaceZ = row.getDecimal(49)
            volumeCheckerTempData.workspaceOffsetX = row.getDecimal(50)
            volumeCheckerTempData.workspaceOffsetY = row.getDecimal(51)
            volumeCheckerTempData.workspaceOffsetZ = row.getDecimal(52)
            position = row.getLong(53)
            collisionStatus =
                CollisionStatus.fromValue(row.getString(54))
            defaultProductRangeId = row.getOptionalLong(55)
            // The catalog is resolved by id through the catalogs component for each row.
            catalog = instance.catalogs.getCatalogById(row.getLong(56))
            structureId = row.getLong(57)
            this.isRoom = row.getBoolean(58)
            // Price is displayed only when the row allows it and prices are not hidden globally;
            // either one being false turns it off.
            displayPrice = (row.getBoolean(59)
                &&
                !ModelConfiguration.hidePrices)
            // Parent is present only when the row's category id is in the given map, so lookups
            // passing an empty map always leave it absent.
            parent = Optional.fromNullable(categoriesById[row.getLong(60)])
            // Rooms are only displayable when multimeuble is enabled
            isDisplayable = (structureId > 0
                &&
                (!this@apply.isRoom || multimeubleEnabled))
        }
        return Furniture(data)
    }

    /**
     * Attaches related data to already mapped furniture. The two FillMode flags are independent,
     * so a mode can load the other data without options, options alone, both or neither.
     */
    fun fillFurnitureData(furnitures: Collection<Furniture>, fillMode: FillMode) {
        // The loaders run in this order on the same collection; two are looked up by data layer
        // type and cast to their concrete loader classes.
        if (fillMode.fillOther) {
            (instance.getData(DataLayer.DataLayerType.FURNITURE_VARIANT_LINKS) as FurnitureVariantLoader).loadVariants(
                furnitures
            )
            instance.collections.fill(furnitures)
            instance.documents.attachDocuments(furnitures)
            instance.optionItems.loadOptionItemLinks(OptionItemLinkLoader.LinkType.FURNITURE, furnitures)
            (instance.getData(DataLayer.DataLayerType.DYNAMIC_FIELD_LINKS) as FurnitureDynamicFieldLoader).loadDynamicFields(
                furnitures
            )
            instance.ecolixOptions.loadEcolixOptions(furnitures)
        }
        if (fillMode.fillOptions) {
            instance.options.loadOptions(furnitures)
        }
    }

    /**
     * Runs the furniture search query with the given filters and returns an open DataRow that the
     * caller must close. It first refreshes multimeubleEnabled, which mapFurniture depends on for
     * the rows of this search.
     */
    private fun searchFurnitures(
        optionalIds: Optional<List<Long>>,
        refs: Optional<List<String>>,
        categoryIds: Optional<Iterable<Long>>,
        collectionId: Optional<Long>,
        userInput: Optional<FurnitureSearch>,
        parametric: Optional<ParametricInformation>,
        roomRule: RoomRule,
        sortingOrder: SortingOrder
    ): DataRow {
        multimeubleEnabled = instance.version.getVersion().enableMultimeuble
        return dataLayer.queries.furnitures()
            .search(
                optionalIds,
                refs,
                categoryIds,
                collectionId,
                userInput,
                parametric,
                roomRule,
                sortingOrder
            )
    }

    /**
     * Streams every furniture except rooms, sorted by name, without filling related data and
     * without parent categories. Rows are mapped one by one instead of through ResultReader, and
     * only displayable furniture is emitted.
     */
    val allFurnitures: Flowable<Furniture>
        get() = Flowable.create(FlowableOnSubscribe<Furniture> { subscriber ->
            val rows = searchFurnitures(
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                RoomRule.EXCLUDE_ROOMS,
                SortingOrder.NAME_ASC
            )
            try {
                val tempData = Furniture.FurnitureTempData()
                // Cancellation is checked before reading each row, so a cancelled subscriber stops
                // the loop without consuming the remaining rows.
                while (!subscriber.isCancelled
                    &&
                    rows.moveToNext()
                ) {
                    val furniture = mapFurniture(
                        tempData, rows, Maps.newHashMap()
                    )
                    // Because rooms are excluded in the query, displayability here depends on
                    // structureId being positive.
                    if (furniture.isDisplayable) {
                        subscriber.onNext(furniture)
                    }
                }
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                // The finally block closes the rows after success, error or cancellation.
                rows.close()
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.computation())

    fun resetFurnitureIndex() {
        // Delegates to the furniture query's refresh operation.
        dataLayer.queries.furnitures().refresh()
    }

    fun compactFurnitureIndex() {
        // Delegates to the furniture query's clearCache operation.
        dataLayer.queries.furnitures().clearCache()
    }

    /**
     * Subscription source that streams furniture matching a list of references, including rooms
     * and sorted by name, with related data filled in batches and no parent categories.
     */
    private class FurnitureByReferencesSource(
        private val source: FurnitureDataSource,
        private val references: List<String>
    ) :
        FlowableOnSubscribe<Furniture> {
        override fun subscribe(subscriber: FlowableEmitter<Furniture>) {
            val furnitures = source.searchFurnitures(
                Optional.absent(), Optional.of(
                    references
                ), Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent(),
                RoomRule.INCLUDE_ROOMS, SortingOrder.NAME_ASC
            )
            try {
                val data = Furniture.FurnitureTempData()
                ResultReader.create<Furniture>(100)
                    .withResult(furnitures)
                    .withExtraAction { listOfFurnitures: List<Furniture> ->
                        source.fillFurnitureData(
                            listOfFurnitures, FillMode.ALL
                        )
                    }
                    .withExtractor { input: DataRow ->
                        source.mapFurniture(
                            data, input,
                            emptyMap()
                        )
                    }
                    .withSubscriber(subscriber)
                    .readAll()
                // Completion follows a full read only when the subscriber is still active, and the
                // rows are closed in finally in every case.
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                furnitures.close()
            }
        }
    }

    /**
     * Callable that builds a LinkData from five queries: current category links, selected
     * subcategory links, theme field links and a filtered category list. Each cursor is read fully
     * and closed in finally before the next query runs.
     */
    class CatalogLinksLoader(private val source: FurnitureDataSource) :
        Callable<LinkData> {
        override fun call(): LinkData {
            return loadCatalogLinks()
        }

        private fun loadCatalogLinks(): LinkData {
            val linkData = LinkData()
            // The catalog found here provides the fallback catalog id; the non-null assertion on
            // the next line throws if none is found.
            val catalog = DataLayer.catalogs().findCatalog(false)
            val originalCatalogId = catalog!!.id
            val c = source.dataLayer.queries.furnitures().fetchCurrent()
            try {
                while (c.moveToNext()) {
                    // Rows without a catalog id fall back to the id of the catalog found above,
                    // through getLongOrDefault.
                    linkData.categoryLinks
                        .add(
                            NamedReference(
                                c.getLong(0),
                                c.getString(1),
                                c.getString(2),
                                c.getLongOrDefault(originalCatalogId)
                            )
                        )
                }
            } finally {
                c.close()
            }
            val c2 = source.dataLayer.queries.furnitures().fetchSelected()
            try {
                while (c2.moveToNext()) {
                    linkData.subcategoryLinks
                        .add(
                            NamedReference(
                                c2.getLong(0),
                                c2.getString(1),
                                c2.getString(2),
                                c2.getLongOrDefault(originalCatalogId)
                            )
                        )
                }
            } finally {
                c2.close()
            }
            val c3 = source.dataLayer.queries.themes().fetchAll()
            try {
                while (c3.moveToNext()) {
                    // Field links always take the found catalog's id, since the theme rows are not
                    // asked for one.
                    linkData.fieldLinks
                        .add(
                            NamedLink(
                                c3.getLong(0),
                                c3.getString(1),
                                c3.getLong(2),
                                originalCatalogId
                            )
                        )
                }
            } finally {
                c3.close()
            }
            // Ids from the query with flag true are collected first so the flag false query can be
            // filtered against them.
            val favoriteCategoryIds = Sets.newHashSet<Long>()
            val c4 = source.dataLayer.queries.furnitures().fetchByFlag(true)
            try {
                while (c4.moveToNext()) {
                    favoriteCategoryIds.add(c4.getLong(0))
                }
            } finally {
                c4.close()
            }
            val c5 = source.dataLayer.queries.furnitures().fetchByFlag(false)
            try {
                while (c5.moveToNext()) {
                    // Keeps the intersection: a flag false row is added only if its id also
                    // appeared in the flag true results; for ids 1 and 2 with flag true and ids 2
                    // and 3 with flag false, only id 2 is kept.
                    if (favoriteCategoryIds.contains(c5.getLong(0))) {
                        linkData.filteredCategories
                            .add(
                                NamedReference(
                                    c5.getLong(0),
                                    c5.getString(1),
                                    c5.getString(2),
                                    c5.getLongOrDefault(originalCatalogId)
                                )
                            )
                    }
                }
            } finally {
                c5.close()
            }
            return linkData
        }
    }

    /**
     * Immutable link entry with JVM-visible fields, used for the category, subcategory and
     * filtered-category lists.
     */
    class NamedReference(
        @JvmField val categoryId: Long,
        @JvmField val name: String,
        @JvmField val reference: String,
        @JvmField val catalogId: Long
    )

    /**
     * Immutable field link entry; in CatalogLinksLoader its catalogId is always the found
     * catalog's id.
     */
    class NamedLink(
        @JvmField val linkId: Long,
        @JvmField val name: String,
        @JvmField val linkParentId: Long,
        @JvmField val catalogId: Long
    )

    /**
     * Mutable holder whose four lists start empty and are appended to by CatalogLinksLoader in
     * query order.
     */
    class LinkData {
        @JvmField
        val categoryLinks: MutableList<NamedReference> = Lists.newArrayList()
        @JvmField
        val subcategoryLinks: MutableList<NamedReference> = Lists.newArrayList()
        @JvmField
        val filteredCategories: MutableList<NamedReference> = Lists.newArrayList()
        @JvmField
        val fieldLinks: MutableList<NamedLink> = Lists.newArrayList()

    }
}
