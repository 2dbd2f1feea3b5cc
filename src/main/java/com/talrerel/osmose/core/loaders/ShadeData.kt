package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.configuration.ResultReader
import com.talrerel.osmose.core.datalayer.cached.ConfigurationShadeQueries
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.core.model.utils.ShadeUtils
import io.reactivex.SingleOnSubscribe
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.SingleEmitter
import java.math.BigDecimal

/** Data layer for {@link Shade}. */
class ShadeData(instance: DataLayer) : CacheComponent(instance) {
    private fun shadeQueries(): ConfigurationShadeQueries {
        return dataLayer.queries.shades()
    }

    /**
     * Load a shade.
     *
     * @param shadeId Id of the shade to load.
     * @param surfaceToFill Optional, surface to fill.
     */
    fun loadShade(
        target: Configuration,
        shadeId: Long,
        instance: PartInstance,
        surfaceToFill: Optional<BigDecimal>
    ): Shade? {
        // The search is built with the single requested id, so at most the first row is read; any
        // further rows are ignored.
        val row =
            shadeQueries()
                .search(
                    Optional.of(shadeId),
                    target,
                    instance,
                    ShadeSearch.ShadeSearchOutput.empty(),
                    ConfigurationShadeQueries.ShadeSearchMode.CLASSIC,
                    target.furniture().catalog().sorting().shades
                )
        // The row is released in finally so the cursor is closed even when mapping throws.
        return try {
            // An empty result yields null rather than an exception; callers wrap this with
            // Optional.fromNullable.
            if (row.unloadIfLoaded()) {
                mapShadeFrom(row, target, instance, surfaceToFill, Shade.ShadeTempData())
            } else {
                null
            }
        } finally {
            row.fetch()
        }
    }

    /**
     * Load the shades of the specified configuration and for the specified surface.
     *
     * @param fillMode Mode to retrieve the other properties
     */
    fun loadShades(
        target: Configuration,
        shadeSearch: ShadeSearch.ShadeSearchOutput,
        instance: PartInstance,
        surfaceToFill: Optional<BigDecimal>,
        fillMode: FillMode
    ): List<Shade> {
        return readShades(
            target,
            shadeSearch,
            instance,
            surfaceToFill,
            fillMode,
            Optional.absent()
        )
    }

    /**
     * @param target Configuration for which the shades are searched
     *
     * @return Ids of Shades compatible with the Configuration/PartInstance
     * pair of arguments.
     */
    fun loadShadeIds(
        target: Configuration,
        instance: PartInstance
    ): Set<Long> {
        // IDS_ONLY mode returns only the id in column 0, so no shade mapping is done here.
        val row =
            shadeQueries()
                .search(
                    Optional.absent(),
                    target,
                    instance,
                    ShadeSearch.ShadeSearchOutput.empty(),
                    ConfigurationShadeQueries.ShadeSearchMode.IDS_ONLY,
                    target.furniture().catalog().sorting().shades
                )
        // A set collapses duplicate ids that the search may return for the same shade.
        val ids: HashSet<Long> = Sets.newHashSet()
        try {
            // Every row is drained before the finally block releases the cursor; no rows gives an
            // empty set.
            while (row.unloadIfLoaded()) {
                ids.add(row.getLong(0))
            }
        } finally {
            row.fetch()
        }
        return ids
    }

    /**
     * Load shades for the corresponding configuration and parameters.
     *
     * @param fillMode The mode to perform additional fills.
     * @param subscriber A subscriber for the shades. If absent, the shades are returned instead.
     *
     * @return The loaded shades, or an empty list when a subscriber is given.
     */
    private fun readShades(
        config: Configuration,
        output: ShadeSearch.ShadeSearchOutput,
        instance: PartInstance,
        surfaceToFill: Optional<BigDecimal>,
        fillMode: FillMode,
        subscriber: Optional<FlowableEmitter<in Shade>>
    ): List<Shade> {
        // This list is replaced only when no subscriber is given, so a subscriber call always
        // returns an empty list.
        var result: List<Shade> = Lists.newArrayList()
        val row =
            shadeQueries()
                .search(
                    Optional.absent(),
                    config,
                    instance,
                    output,
                    ConfigurationShadeQueries.ShadeSearchMode.CLASSIC,
                    config.furniture().catalog().sorting().shades
                )
        try {
            // One temp data object is shared by every row; mapShadeFrom overwrites all of its
            // fields before each Shade is built from it.
            val data = Shade.ShadeTempData()
            // The reader works in batches of 150 rows, and fillShades runs once per batch with
            // forceReload false.
            val reader =
                ResultReader
                    .create<Shade>(150)
                    .withExtractor { from: DataRow ->
                        mapShadeFrom(
                            from,
                            config,
                            instance,
                            surfaceToFill,
                            data
                        )
                    }
                    .withExtraAction { shades: List<Shade> ->
                        fillShades(
                            shades,
                            fillMode,
                            false
                        )
                    }
                    .withResult(row)
            if (subscriber.isPresent) {
                reader.withSubscriber(subscriber.get()).readAll()
            } else {
                result = reader.readAll()
            }
            // Completion is signalled only if the subscriber is not already disposed, so a
            // cancelled consumer gets no terminal event.
            if (subscriber.isPresent && !subscriber.get().isCancelled) {
                subscriber.get().onComplete()
            }
        } catch (e: Exception) {
            if (subscriber.isPresent) {
                subscriber.get().onError(e)
            } else {
                throw e
            }
        } finally {
            // The cursor is released in every path, including after an error has been forwarded to
            // the subscriber.
            row.fetch()
        }
        return result
    }

    /**
     * Load a shade, if found.
     *
     * @param shadeId Id of the shade to load.
     * @param surfaceToFill Optional, surface to fill.
     */
    fun loadOptionalShade(
        target: Configuration,
        shadeId: Long,
        instance: PartInstance,
        surfaceToFill: Optional<BigDecimal>
    ): Optional<Shade> {
        // Same lookup as loadShade, but a missing row gives absent instead of null.
        var optional: Optional<Shade> = Optional.absent()
        val row =
            shadeQueries()
                .search(
                    Optional.of(shadeId),
                    target,
                    instance,
                    ShadeSearch.ShadeSearchOutput.empty(),
                    ConfigurationShadeQueries.ShadeSearchMode.CLASSIC,
                    target.furniture().catalog().sorting().shades
                )
        try {
            if (row.unloadIfLoaded()) {
                optional =
                    Optional.of(
                        mapShadeFrom(row, target, instance, surfaceToFill, Shade.ShadeTempData())
                    )
            }
        } finally {
            row.fetch()
        }
        return optional
    }

    /**
     * Load the shades of the configuration default themes.
     *
     * @param config configuration to get the default themes and the themesId.
     *
     * @return the list of shades corresponding to the default themes.
     */
    fun loadDefaultShades(
        config: Configuration,
        structureOnly: Boolean
    ): List<Shade> {
        val shades = Lists.newArrayList<Shade>()
        for (data in ShadeUtils.defaultShades(config, !structureOnly, false)) {
            val surface: Optional<BigDecimal> =
                if (data.first.location().parentId == -1L) {
                    config.structure().surface()
                } else {
                    val accessory = config.accessoryForInstanceId(data.first.location().parentId)
                    if (accessory.isPresent) {
                        accessory.get().surface()
                    } else {
                        // With no accessory for that instance id, the shade is loaded with no
                        // surface to fill.
                        Optional.absent()
                    }
                }
            val shade =
                Optional.fromNullable(loadShade(config, data.second.toLong(), data.first, surface))
            if (shade.isPresent) {
                shades.add(shade.get())
            } else {
                // A default theme link that resolves to no shade is logged and skipped, so the
                // result can be shorter than the number of default links.
                System.err.println("The server probably send an invalid theme link")
            }
        }
        return shades
    }

    /**
     * Load the shades of the accessories of the configuration.
     *
     * @param config configuration to get the default themes and the themesId.
     * @param accessories list of accessories to get the default themes and the themesId.
     *
     * @return the list of shades corresponding to the default themes of the accessories.
     */
    fun loadAccessoryShades(
        config: Configuration,
        accessories: Collection<Accessory>
    ): List<Shade> {
        val shades = Lists.newArrayList<Shade>()
        // Non-configurable furniture yields an empty list and leaves accessory shade preferences
        // untouched.
        if (config.furniture().shadeConfig().isConfigurable) {
            for (accessory in accessories) {
                for (zone in accessory.allTargets<Zone>(Modifiable.ModifiableType.SHADES)) {
                    val shadePreference = accessory.shadePreferenceOnZone(zone.id())
                    // A shade preference set on the accessory overrides the theme's item for that
                    // zone.
                    val itemIdOnZone =
                        if (shadePreference.isPresent) {
                            shadePreference
                        } else {
                            config.themeInstance().itemIdOnTarget(zone.id())
                        }
                    // Zones with neither a preference nor a theme item are skipped silently.
                    if (itemIdOnZone.isPresent) {
                        val shade =
                            loadAccessoryShade(
                                config, accessory, zone, itemIdOnZone.get().toLong()
                            )
                        if (shade.isPresent) {
                            shades.add(shade.get())
                        } else {
                            System.err.println(
                                "The server probably send an invalid theme link"
                            )
                        }
                    }
                }
                // Preferences are cleared after all zones of the accessory are handled, so they
                // apply to one load only.
                accessory.clearShadePreferences()
            }
        }
        return shades
    }

    /**
     * @param configuration Configuration of the accessory to load the shade from
     * @param accessory Accessory to load the shade from
     * @param zone Zone on which the shade is applied
     * @param shadeId Id of the shade.
     */
    fun loadAccessoryShade(
        configuration: Configuration,
        accessory: Accessory,
        zone: Zone,
        shadeId: Long
    ): Optional<Shade> {
        // The part instance is built from the accessory relationship and zone materials;
        // dressingId.get() throws if the furniture has no dressing id.
        return Optional.fromNullable(
            loadShade(
                configuration,
                shadeId,
                PartInstance.from(
                    Optional.absent(),
                    PartInstance.PartLocation(
                        accessory.relationship().location().level,
                        accessory.relationship().id(),
                        PartInstance.PartTarget.from(zone.materialIds())
                    ),
                    PartInstance.PartCompatibility(
                        configuration.furniture().dressingId.get().toLong(),
                        zone.id()
                    )
                ),
                accessory.surface()
            )
        )
    }

    /**
     * @param row Results from the previous query
     * @param configuration Associated configuration for the shade
     * @param relationship Relationship entity for the shade in the configuration.
     * @param optional Surface to fill
     * @param data Reusable temporary data to avoid instantiations
     *
     * @return Mapping between a DataRow (query result) and a type [Shade].
     */
    private fun mapShadeFrom(
        row: DataRow,
        configuration: Configuration,
        relationship: PartInstance,
        optional: Optional<BigDecimal>,
        data: Shade.ShadeTempData
    ): Shade {
        // Column order must match the CLASSIC search projection: id, name, price, catalog,
        // reference, surface, unit, description, categories, position, family.
        data.id = row.getLong(0)
        data.name = row.getString(1)
        // A zero price or surface is read as absent.
        data.price = row.getOptionalNonZeroDecimal(2)
        // Ecotax is always reset to absent, because the temp data object is reused across rows.
        data.ecotax = Optional.absent()
        data.catalogId = row.getLong(3)
        data.reference = row.getString(4)
        data.relationship = relationship
        data.surface = row.getOptionalNonZeroDecimal(5)
        data.unit = row.getOptionalString(6)
        data.description = row.getString(7)
        data.categoriesAsString =
            row.getOptionalString(8)
        data.position = row.getLong(9)
        data.family = row.getOptionalString(10)
        val shade = Shade(data)
        // The surface to fill comes from the caller, distinct from the shade's own surface in
        // column 5.
        shade.setSurfaceToFill(optional)
        shade.linkTo(configuration)
        return shade
    }

    /**
     * @param shades Shades to fill.
     * @param fillMode the mode for item additional filling
     * @param forceReload marks whether to force the reload of the object (true = force reload)
     */
    fun fillShades(
        shades: Collection<Shade>,
        fillMode: FillMode,
        forceReload: Boolean
    ) {
        // Documents, categories, prices and option items are filled only when fillOther is set;
        // options are controlled separately by fillOptions.
        if (fillMode.fillOther) {
            instance.documents.attachDocuments(shades)
            instance.shadeCategories.linkShadeCategories(shades)
            instance.priceConfigurations
                .fillPriceConfigurations(shades, forceReload)
            instance.optionItems
                .loadOptionItemLinks(OptionItemLinkLoader.LinkType.SHADE, shades)
        }
        if (fillMode.fillOptions) {
            instance.options.loadOptions(shades)
        }
    }

    fun refresh() {
        dataLayer.queries.shades().refresh()
    }

    /** Emits the shades found for the configuration and search output. */
    class ShadeOnSubscribe(
        private val shadeData: ShadeData,
        private val configuration: Configuration,
        private val output: ShadeSearch.ShadeSearchOutput,
        private val instance: PartInstance,
        private val surfaceToFill: Optional<BigDecimal>
    ) : FlowableOnSubscribe<Shade> {
        /**
         * Shades are streamed without any extra fill, and readShades reports completion or error
         * to the subscriber.
         */
        override fun subscribe(subscriber: FlowableEmitter<Shade>) {
            shadeData.readShades(
                configuration,
                output,
                instance,
                surfaceToFill,
                FillMode.NOTHING,
                Optional.of<FlowableEmitter<in Shade>>(subscriber)
            )
        }
    }

    /** Emits the number of shades matching the search. */
    class ShadeCountOnSubscribe(
        private val shadeData: ShadeData,
        private val configuration: Configuration,
        private val instance: PartInstance,
        private val output: ShadeSearch.ShadeSearchOutput
    ) : SingleOnSubscribe<Long> {
        override fun subscribe(subscriber: SingleEmitter<Long>) {
            val row =
                shadeData
                    .shadeQueries()
                    .search(
                        Optional.absent(),
                        configuration,
                        instance,
                        output,
                        ConfigurationShadeQueries.ShadeSearchMode.FOR_COUNT,
                        configuration.furniture().catalog().sorting().shades
                    )
            try {
                // A disposed subscriber receives nothing, but the row is still released.
                if (!subscriber.isDisposed) {
                    // FOR_COUNT returns the count in column 0; no row is read as a count of 0.
                    subscriber.onSuccess(
                        if (row.unloadIfLoaded()) row.getLong(0) else 0L
                    )
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                row.fetch()
            }
        }
    }

    /** Emits the default shades of the configuration. */
    class FurnitureShadeOnSubscribe(
        private val shadeData: ShadeData,
        private val configuration: Configuration
    ) : FlowableOnSubscribe<FurniturePart> {
        override fun subscribe(subscriber: FlowableEmitter<FurniturePart>) {
            try {
                // true asks for structure shades only; the list is filled without options before
                // it is emitted.
                val shades = shadeData.loadDefaultShades(configuration, true)
                if (shades.isNotEmpty()) {
                    shadeData.fillShades(shades, FillMode.NO_OPTIONS, false)
                }
                for (part in shades) {
                    // Emission stops as soon as the subscriber is disposed.
                    if (subscriber.isCancelled) {
                        break
                    }
                    subscriber.onNext(part)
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
