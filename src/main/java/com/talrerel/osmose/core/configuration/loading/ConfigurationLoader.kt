/*
 * Builds furniture configurations from catalog data and restores saved configurations from
 * database rows, then fills in their parts. buildConfiguration loads the furniture, its structure,
 * its themes and, on request, its default accessories and shades. loadConfiguration returns that
 * result as it is, while loadPossibilities uses a bare build as a seed: collectPossibilities
 * expands it accessory level by level, and expandDressings then multiplies it by shade choices.
 * retrieveConfiguration reads a saved row, rebuilds its parametric information, restores saved
 * accessories and shades through loadConfigurationFurniture, and rebuilds with defaults when a
 * part is missing. Each configuration-building path ends in loadParts, which fills furniture,
 * structures, accessories and shades in batches against one chosen catalog. The nested emitter
 * classes wrap loading in Flowable sources that push parts or a configuration to a subscriber.
 */
package com.talrerel.osmose.core.configuration.loading

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent as BaseLoader
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow as Row
import com.talrerel.osmose.core.loaders.ShadeData as ShadeDao
import com.talrerel.osmose.core.loaders.AccessoryCache
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.exceptions.ErrorException
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.model.data.Placement
import com.talrerel.osmose.core.model.data.Rgba
import com.talrerel.osmose.core.model.data.Vector32
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.furniture.ParametricType
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartCompatibility
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartTarget
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.InstanceState
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme
import com.talrerel.osmose.core.model.objects.server.Theme
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.Structure
import com.talrerel.osmose.core.model.objects.server.Zone
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.sql.SQLDataException
import java.text.ParseException

/**
 * Building and DB loading of [Configuration]s.
 */
class ConfigurationLoader(instance: DataLayer) : BaseLoader(instance) {
    /**
     * A getter with no backing field, so the DAO is looked up through dataLayer.root on every
     * access instead of being captured once at construction.
     */
    private val store: ConfigurationDao
        get() = dataLayer.root.configuration

    /**
     * Builds the configuration of the furniture [id], filled with its default accessories and shades.
     */
    fun loadConfiguration(id: Long, parametricInformation: Optional<ParametricInformation>): Configuration {
        // Passing true stores default accessories and shades. buildConfiguration also runs
        // loadParts, so the returned configuration comes back with its parts filled.
        return buildConfiguration(id, parametricInformation, true)
    }

    /**
     * Retrieve all possible [Configuration]s from [Furniture] with [id].
     *
     * @param id      id of the furniture
     * @param emitAll boolean indicating if the shade variations of the dressing are expanded too
     */
    fun loadPossibilities(
        id: Long,
        emitAll: Boolean
    ): Flowable<Configuration> {
        // Nothing runs until subscription, and the work then runs on the computation scheduler.
        // BUFFER queues every emitted configuration when downstream consumes more slowly than the
        // loop emits.
        return Flowable.create<Configuration>(
            object : FlowableOnSubscribe<Configuration> {
                override fun subscribe(emitter: FlowableEmitter<Configuration>) {
                    try {
                        // false keeps default accessories and shades out of the seed, so expansion
                        // starts from the structure alone. No parametric information is given.
                        val current: Configuration = buildConfiguration(id, Optional.absent(), false)

                        if (!emitter.isCancelled) {
                            // The list is pre-sized here. Configurations are all
                            // collected and their parts filled before any is emitted, so
                            // cancelling stops only the emission.
                            val configurations: MutableList<Configuration> = Lists.newArrayListWithCapacity<Configuration>(50)
                            // Level 0 with isFirstRun true starts the accessory walk from the
                            // structure's own assembly locations. emitAll decides whether shade
                            // variations are also expanded.
                            collectPossibilities(current, configurations, 0, true, emitAll)
                            // Every collected configuration is filled in one batch. This happens
                            // before the emission loop, so every emitted item already has its
                            // parts.
                            loadParts(configurations)

                            for (configuration in configurations) {
                                // Cancellation is checked before each item. The first cancelled
                                // check stops the loop, and no later configuration is sent.
                                if (!emitter.isCancelled) {
                                    emitter.onNext(configuration)
                                } else {
                                    break
                                }
                            }
                        }

                        // Reached after the loop ends or breaks, so completion is signalled even
                        // when emission stopped early on cancellation.
                        emitter.onComplete()
                    } catch (exception: Exception) {
                        // Any failure while building, collecting or filling ends the stream with
                        // this error instead of escaping the subscribe call.
                        emitter.onError(exception)
                    }
                }
            },
            BackpressureStrategy.BUFFER
        ).subscribeOn(Schedulers.computation())
    }

    /**
     * Mutates toExpand in place and appends copies to finalConfigurations. For the current level
     * it gathers the compatible accessories of each target location, then works in rounds: each
     * round takes the next candidate from every non-empty list, stores it on toExpand and recurses
     * to level + 1. For example, location A with [a1, a2] and location B with [b1] give round one
     * storing a1 and b1 (B is then dropped) and round two storing a2, so there are two recursions.
     * A copy is added only when a level finds no candidates.
     */
    private fun collectPossibilities(
        toExpand: Configuration,
        finalConfigurations: MutableList<Configuration>,
        level: Int,
        isFirstRun: Boolean,
        emitAll: Boolean
    ) {
        // isFirstRun is always passed on unchanged to the recursion, so once it is false at the
        // top level, nothing below expands. The accessory walk runs only for furniture that has an
        // assembly; a furniture without one is its own single possibility.
        if (isFirstRun and toExpand.furniture().assemblyId().isPresent) {
            // The key's owner is typed Any because it holds the Structure at level 0 and an
            // Accessory at deeper levels. Pairing the owner with the location keeps identical
            // locations on different owners apart.
            val remainingAccessories: MutableMap<Pair<Any, AssemblyLocation>, MutableList<Accessory>> = HashMap()

            // The surrounding condition has already checked that the assembly id is present, so
            // get() cannot fail here.
            val assemblyId: Long = toExpand.furniture().assemblyId().get()

            // Level 0 reads locations from the structure itself. Deeper levels read them from the
            // accessories stored at exactly this level, which includes those stored by the
            // caller's current round.
            if (level == 0) {
                // Each structure location that accepts accessories is searched with child level 1
                // and parent -1, matched against the furniture's assembly and the location id,
                // with only construction data filled.
                for (assemblyLocation: AssemblyLocation in toExpand.structure().allTargets<AssemblyLocation>(ModifiableType.ACCESSORIES)) {
                    val accessories: Collection<Accessory> = instance.accessories.loadAccessories(
                        toExpand,
                        PartInstance.PartLocation(
                            level + 1L,
                            -1L,
                            PartTarget.fromAsList(
                                assemblyLocation.internalId(),
                                Optional.absent()
                            )
                        ),
                        PartCompatibility(
                            assemblyId,
                            assemblyLocation.id()
                        ),
                        FillMode.CONSTRUCTION_ONLY
                    )

                    // A separate mutable copy lets the rounds below consume candidates with
                    // removeAt(0) without altering the collection returned by loadAccessories.
                    val compatibleAccessories: MutableList<Accessory> = accessories.toMutableList()

                    // Locations with no candidate get no entry, so they neither add rounds nor
                    // keep the while loop below running.
                    if (compatibleAccessories.isNotEmpty()) {
                        remainingAccessories.put(Pair(toExpand.structure(), assemblyLocation), compatibleAccessories)
                    }
                }
            } else {
                // Only accessories whose relationship level equals the current level act as
                // owners, so each recursion handles just the layer added by the previous round.
                for (ownerAccessory: Accessory in toExpand.accessories().values) {
                    if (ownerAccessory.relationship().location().level == level.toLong()) {
                        for (assemblyLocation: AssemblyLocation in ownerAccessory.allTargets<AssemblyLocation>(ModifiableType.ACCESSORIES)) {
                            // The owner's relationship id becomes the parent id, which links the
                            // found accessories beneath that owner at level + 1.
                            val accessories: Collection<Accessory> = instance.accessories.loadAccessories(
                                toExpand,
                                PartInstance.PartLocation(
                                    level + 1L,
                                    ownerAccessory.relationship().id(),
                                    PartTarget.fromAsList(
                                        assemblyLocation.internalId(),
                                        Optional.absent()
                                    )
                                ),
                                PartCompatibility(
                                    assemblyId,
                                    assemblyLocation.id()
                                ),
                                FillMode.CONSTRUCTION_ONLY
                            )

                            val compatibleAccessories: MutableList<Accessory> = accessories.toMutableList()

                            if (compatibleAccessories.isNotEmpty()) {
                                remainingAccessories.put(Pair(ownerAccessory, assemblyLocation), compatibleAccessories)
                            }
                        }
                    }
                }
            }

            // No location at this level had candidates, so the configuration is complete. toExpand
            // keeps changing in the caller's later rounds, which is why a copy is stored rather
            // than the object itself.
            if (remainingAccessories.isEmpty()) {
                // No accessory, save configuration
                finalConfigurations.add(toExpand.copy())
            } else {
                // One pass of the outer loop is one round. The number of rounds equals the length
                // of the longest candidate list, not the product of the list lengths.
                while (remainingAccessories.isNotEmpty()) {
                    val iterator: MutableIterator<Map.Entry<Pair<Any, AssemblyLocation>, MutableList<Accessory>>> =
                        remainingAccessories.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry: Map.Entry<Pair<Any, AssemblyLocation>, MutableList<Accessory>> = iterator.next()
                        if (entry.value.isNotEmpty()) {
                            // Candidates are consumed in the order loadAccessories returned them.
                            val accessory: Accessory = entry.value.removeAt(0)
                            toExpand.storeDisplayedAccessory(accessory)

                            // With emitAll true, no shade is stored here and shade choices are
                            // left to expandDressings. Otherwise the shades loaded for the new
                            // accessory are stored immediately.
                            if (!emitAll) {
                                for (shade: Shade in instance.shades.loadAccessoryShades(
                                    toExpand,
                                    listOf(accessory)
                                )) {
                                    toExpand.storeDisplayedShade(shade)
                                }
                            }
                        }

                        // Lists emptied in this round are removed so that the outer while loop
                        // ends once every location has been used up.
                        if (entry.value.isEmpty()) {
                            iterator.remove()
                        }
                    }

                    // emitAll is passed as false, so recursive calls never expand dressings and
                    // always store accessory shades. Dressing expansion happens once, in the top
                    // call, over the full list.
                    collectPossibilities(toExpand, finalConfigurations, level + 1, isFirstRun, false)
                }
            }
        } else if (isFirstRun) {
            // Furniture without an assembly yields exactly one possibility: a copy of the seed as
            // it stands.
            finalConfigurations.add(toExpand.copy())
        }

        // This runs even when isFirstRun is false or there is no assembly, over whatever is
        // collected.
        if (emitAll) {
            // Replaces the contents of finalConfigurations with the shade variants. Because
            // recursive calls pass false, this runs only in the outermost call.
            expandDressings(finalConfigurations)
        }
    }

    /**
     * Expand [Shade] variations for each combination of [Dressing].
     *
     * @param configurations the list of [Configuration]s to process, its content is replaced by the expanded ones.
     */
    private fun expandDressings(configurations: MutableList<Configuration>) {
        // First we operate in a separate list, so we create a new storage.
        val finalConfigurations: MutableList<Configuration> = ArrayList<Configuration>()

        // For each Configuration, we want to apply each dressing variation to other items.
        for (configuration: Configuration in configurations) {
            // A configuration whose furniture has no dressing id has no shades to expand, so it is
            // kept unchanged in finalConfigurations.
            if (configuration.furniture().dressingId.isPresent) {
                // Each key pairs a zone with every item that carries it, so one chosen shade is
                // applied to all of those owners at once.
                val allShades: MutableMap<Pair<Zone, List<Modifiable>>, MutableList<Shade>> = Maps.newHashMap()
                // The presence of the dressing id was checked just above, so get() is safe to call
                // here.
                val dressingId = configuration.furniture().dressingId.get()

                // Associate Zones with items owning them.
                val zoneToModifiables: MutableMap<Zone, MutableList<Modifiable>> = HashMap()
                // The structure comes first, then the accessories. Zones that are equal under
                // Zone's equality share one entry, and that entry collects every modifiable
                // carrying the zone.
                for (modifiable: Modifiable in mutableListOf<Modifiable>(configuration.structure()).apply {
                    addAll(configuration.accessories().values)
                }) {
                    for (zone: Zone in modifiable.allTargets<Zone>(ModifiableType.SHADES)) {
                        zoneToModifiables
                            .getOrPut(zone) { ArrayList() }
                            .add(modifiable)
                    }
                }

                // Search compatible Shades for each Zone.
                for ((zone: Zone, modifiables: MutableList<Modifiable>) in zoneToModifiables) {
                    // Shades are searched once per zone, at level 0 under parent -1, using the
                    // zone's material ids and the furniture's dressing. FillMode.NOTHING leaves
                    // them unfilled, and loadParts fills them later.
                    val foundShades: Collection<Shade> = instance.shades.loadShades(
                        configuration,
                        ShadeSearch.ShadeSearchOutput.empty(),
                        PartInstance.from(
                            Optional.absent<Long>(),
                            PartInstance.PartLocation(
                                0L,
                                -1L,
                                PartTarget.from(zone.materialIds())
                            ),
                            PartCompatibility(
                                dressingId,
                                zone.id()
                            )
                        ),
                        Optional.absent(),
                        FillMode.NOTHING
                    )

                    // Zones with no compatible shade get no entry and are left untouched in every
                    // variant.
                    if (foundShades.isNotEmpty()) {
                        // We found compatible Shades, we will apply them to various configurations.
                        allShades.put(Pair(zone, modifiables), foundShades.toMutableList())
                    }
                }

                // No zone has a shade option, so the configuration is passed through unchanged.
                if (allShades.isEmpty()) {
                    // Current Configuration does not need any modification.
                    finalConfigurations.add(configuration)
                } else {
                    // Round-robin, as for accessories: each round yields one variant holding the
                    // next shade of every zone that still has shades. For example, Z1 with [s1,
                    // s2, s3] and Z2 with [t1] yield three variants: {s1, t1}, {s2} and {s3}.
                    while (allShades.isNotEmpty()) {
                        // Each round starts from a new copy of the unexpanded configuration, so
                        // shades chosen in one round are not carried into the next variant.
                        val baseConfig: Configuration = configuration.copy()

                        val iterator: MutableIterator<Map.Entry<Pair<Zone, List<Modifiable>>, MutableList<Shade>>> =
                            allShades.entries.iterator()
                        while (iterator.hasNext()) {
                            val nextConfiguration: Map.Entry<Pair<Zone, List<Modifiable>>, MutableList<Shade>> = iterator.next()
                            val key: Pair<Zone, List<Modifiable>> = nextConfiguration.key
                            val shades: MutableList<Shade> = nextConfiguration.value
                            val zone: Zone = key.first
                            val modifiables: List<Modifiable> = key.second

                            if (shades.isNotEmpty()) {
                                val shade: Shade = shades.removeAt(0)
                                for (modifiable: Modifiable in modifiables) {
                                    // The chosen shade is copied once per owner, re-targeted to
                                    // that owner's level and idAsParent while keeping the zone's
                                    // materials and dressing compatibility.
                                    baseConfig.storeDisplayedShade(
                                        shade.copy(
                                            PartInstance.from(
                                                Optional.absent<Long>(),
                                                PartInstance.PartLocation(
                                                    modifiable.level(),
                                                    modifiable.idAsParent(),
                                                    PartTarget.from(zone.materialIds())
                                                ),
                                                PartCompatibility(
                                                    dressingId,
                                                    zone.id()
                                                )
                                            )
                                        )
                                    )
                                }
                            }

                            if (shades.isEmpty()) {
                                iterator.remove()
                            }
                        }

                        finalConfigurations.add(baseConfig)
                    }
                }
            } else {
                finalConfigurations.add(configuration)
            }
        }

        // The caller's list is updated in place, so references held by collectPossibilities and
        // loadPossibilities see the result. The new list was built separately because the input
        // was being iterated.
        configurations.clear()
        configurations.addAll(finalConfigurations)
    }

    /**
     * Determines which accessories will need to be removed BEFORE adding [baseAccessory]
     * to [config].
     *
     * @param config            the configuration in which you want to modify the list of [Accessory]
     * @param baseAccessory     the accessory to substitute with
     * @param selfExceptions    the ids of the accessories excluded from the search
     * @param currentAccChecker the function determining the corresponding displayed accessory from a linked part instance
     * @return the list of [FurniturePart] to remove BEFORE adding the accessory to substitute to the configuration
     */
    fun findRemovableAccessories(
        config: Configuration,
        baseAccessory: Accessory,
        selfExceptions: List<Long>,
        currentAccChecker: BiFunction<Configuration, PartInstance, Optional<FurniturePart>>
    ): List<FurniturePart> {
        // Find available accessory substitutes
        val possibleAccessoriesToRemove: List<PartInstance> = AccessoryCache.findPartInstances(
            config,
            baseAccessory,
            selfExceptions,
            true,
            Model.controller().enableApproximativeAccessoryMatching()
        )

        // Among these accessories, identify the displayed one to remove
        val displayedAccessoriesToRemove: MutableList<FurniturePart> = Lists.newArrayList<FurniturePart>()
        // The checker maps each candidate part instance to the accessory currently displayed
        // there, if there is one.
        for (possibleAccessoryToRemove: PartInstance in possibleAccessoriesToRemove) {
            val displayedPart: Optional<FurniturePart> = currentAccChecker.apply(
                config,
                possibleAccessoryToRemove
            )
            if (displayedPart.isPresent) {
                // The cast requires the checker to return Accessory instances. Any other
                // FurniturePart type would throw ClassCastException here.
                displayedAccessoriesToRemove.add(displayedPart.get() as Accessory)
            }
        }

        // The result is empty when no candidate matches a displayed part.
        return displayedAccessoriesToRemove
    }

    /**
     * Shallow-loads a Furniture by its [furnitureId].
     *
     * @param furnitureId the id of the Furniture to load
     * @return a Configuration with its Furniture.
     */
    @Throws(
        ErrorException::class
    )
    /**
     * The order of steps matters: the furniture is loaded first, and the structure-related steps
     * run only when the furniture has a positive structure id. The steps are construction data,
     * styles, assembly theme, default accessories, dressing theme and default shades. Every path
     * ends in loadParts.
     */
    private fun buildConfiguration(
        furnitureId: Long,
        parametricInformation: Optional<ParametricInformation>,
        fillBasicAccessoryAndShade: Boolean
    ): Configuration {
        // Load operation
        val configuration: Configuration = Configuration()
        // Parametric information is set before the furniture is loaded, so it is present for every
        // lookup that follows.
        configuration.setParametricInformation(parametricInformation)

        // Furniture
        configuration.setFurniture(
            instance.furnitures.getFurniture(furnitureId)
        )

        // A missing furniture aborts the build with ErrorException before any structure lookup.
        if (configuration.furniture() == null) {
            throw ErrorException("Cannot find furniture")
        }

        // With a structure id of 0 or below, the configuration keeps only its furniture, although
        // its parts are still filled below.
        if (configuration.furniture().structureId > 0L) {
            // Structure
            configuration.setStructure(
                instance.structures.getStructure(configuration.furniture())
            )

            // The single structure is wrapped in a list because fillConstructionData works on a
            // batch, and it receives the furniture's catalog.
            val structures: MutableList<Structure> = Lists.newArrayList<Structure>(configuration.structure())
            instance.structures.fillConstructionData(structures, configuration.furniture().catalog())

            // -1 is the link id of the furniture itself.
            applyStyles(
                configuration.instanceState(-1L),
                configuration.structure().shadeOpacityStyle(),
                configuration.structure().shadeRotationStyle()
            )

            // Assembly theme
            val assemblyTheme: Optional<AssemblyTheme> = instance.assemblyThemes.defaultTheme(configuration)
            // Without a default assembly theme, the theme instance is left as it was constructed.
            if (assemblyTheme.isPresent) {
                configuration.assemblyThemeInstance().loadAtInitialization(assemblyTheme.get())
            }

            // Accessories
            if (fillBasicAccessoryAndShade) {
                // The configuration is passed as both arguments of computeAccessories.
                val defaultAccessories: List<Accessory> = instance.accessories.computeAccessories(configuration, configuration)

                // Styles are written to instance states keyed by each accessory's relationship id
                // before the accessories are stored.
                applyAccessoryStyles(configuration, defaultAccessories)

                for (defaultAccessory: Accessory in defaultAccessories) {
                    configuration.storeDisplayedAccessory(defaultAccessory)
                }
            }

            // Dressing theme
            if (configuration.furniture().shadeConfig().isConfigurable) {
                // A dressing theme is only looked up when the furniture's shades are configurable.
                val defaultDressing: Optional<Theme> = instance.dressingThemes.defaultTheme(configuration)
                if (defaultDressing.isPresent) {
                    configuration.themeInstance().loadAtInitialization(defaultDressing.get())
                }
            }

            // Shades
            if (fillBasicAccessoryAndShade) {
                // Default shades are stored only on request, which excludes the seed built for
                // loadPossibilities.
                for (defaultShade: Shade in instance.shades.loadDefaultShades(configuration, false)) {
                    configuration.storeDisplayedShade(defaultShade)
                }
            }
        }

        // A one-element list reuses the batch loader, which also picks this configuration's
        // catalog, since it is the only one.
        val configurations: MutableList<Configuration> = Lists.newArrayList<Configuration>(configuration)
        loadParts(configurations)
        return configuration
    }

    /**
     * Deep-loads a Configuration by its [configurationId].
     * It will load among others structure & dressing theme.
     *
     * @param configurationId the id of the Configuration to load
     * @return the configuration matching this id, or absent if it can't be loaded.
     *
     * @throws SQLDataException if it fails to load the configuration.
     */
    @Throws(
        SQLDataException::class
    )
    /**
     * Columns are read by index: 1 is the furniture id, 2 the creation date string, 3 to 5 the
     * vector, 6 to 9 the Rgba values, 10 to 12 the theme, assembly theme and variant ids, 13 the
     * parametric type and 14 to 18 its parameters.
     */
    fun retrieveConfiguration(configurationId: Long): Optional<Configuration> {
        // The row must be released by fetch() in the finally block on every exit path, including
        // the returns.
        val configurationRow: Row = store.find(configurationId)
        try {
            // A false result means no row matched, which is reported as SQLDataException. The
            // finally block still calls fetch().
            if (!configurationRow.unloadIfLoaded()) {
                throw SQLDataException("No configuration matching the id : " + configurationId)
            }
            val furnitureId: Long = configurationRow.getLong(1)

            // Initiate Configuration.
            val partialConfiguration: Configuration = Configuration(
                configurationId,
                DateFormats.parseDbDate(configurationRow.getString(2))
            )
            // Transformations are taken from the saved row so that they can be carried over if the
            // configuration has to be rebuilt with defaults.
            partialConfiguration.setTransformations(
                Placement(
                    Vector32(
                        configurationRow.getFloat(3),
                        configurationRow.getFloat(4),
                        configurationRow.getFloat(5)
                    ),
                    Rgba(
                        configurationRow.getFloat(6),
                        configurationRow.getFloat(7),
                        configurationRow.getFloat(8),
                        configurationRow.getFloat(9)
                    )
                )
            )

            // Absent ids mean the theme, assembly theme or variant is chosen later by default
            // lookups.
            val themeId: Optional<Long> = configurationRow.getOptionalLong(10)
            val assemblyThemeId: Optional<Long> = configurationRow.getOptionalLong(11)
            val variantId: Optional<Long> = configurationRow.getOptionalLong(12)

            // Find parametric, if any
            val optionalParametricType: String? = configurationRow.getStringOrNull(13)

            val optionalParametricInformation: Optional<ParametricInformation>
            // A null type column means there is no parametric information.
            if (optionalParametricType != null) {
                // A null result from safeFromValue goes to the else branch and raises
                // IllegalArgumentException, which propagates out of this method because only
                // ParseException is caught around it.
                val parametricType: ParametricType? = ParametricType.safeFromValue(optionalParametricType)

                // Parameters of any type of ParametricInformation.
                // They should be always defined if the type of ParametricInformation is not null in the database.
                val parametricCount: Int? = configurationRow.getIntOrNull(14)
                val parametricDoorWidth: Int? = configurationRow.getIntOrNull(15)
                val optionalSheetWidth: Float? = configurationRow.getFloatOrNull(16)
                val optionalSheetHeight: Float? = configurationRow.getFloatOrNull(17)
                val optionalFootHeight: Float? = configurationRow.getFloatOrNull(18)

                optionalParametricInformation = Optional.of(
                    when (parametricType) {
                        // Each !! throws NullPointerException when its column is null. That
                        // exception is not caught here, so it leaves retrieveConfiguration.
                        ParametricType.OPTIMUM_CLASSIC -> {
                            ParametricInformation.optimumClassic(
                                optionalSheetWidth!!,
                                optionalSheetHeight!!,
                                optionalFootHeight!!,
                                parametricCount!!
                            )
                        }
                        // Optissime takes the same four values as Classic plus the door width from
                        // column 15.
                        ParametricType.OPTIMUM_OPTISSIME -> {
                            ParametricInformation.optimumOptissime(
                                optionalSheetWidth!!,
                                optionalSheetHeight!!,
                                optionalFootHeight!!,
                                parametricCount!!,
                                parametricDoorWidth!!
                            )
                        }
                        else -> {
                            throw IllegalArgumentException("Unsupported parametric information type $parametricType")
                        }
                    }
                )
            } else {
                optionalParametricInformation = Optional.absent<ParametricInformation>()
            }

            partialConfiguration.setParametricInformation(optionalParametricInformation)

            // Only the two missing-data exceptions are handled here. Any other failure propagates
            // to the caller.
            try {
                // Try to load furniture with saved parts.
                loadConfigurationFurniture(partialConfiguration, furnitureId, themeId, assemblyThemeId, variantId)
                // loadParts fills the restored parts, using the configuration's own catalog.
                loadParts(Lists.newArrayList<Configuration>(partialConfiguration))

                return Optional.of(partialConfiguration)
            } catch (e: MissingFurnitureException) {
                // Configuration without furniture can't be loaded. Maybe the furniture has been deleted and not the configuration.
                e.printStackTrace()
                store.exists(partialConfiguration.id)
                // A configuration whose furniture is gone is reported as absent rather than as an
                // error.
                return Optional.absent()
            } catch (e: MissingPartException) {
                // At least one part is missing. Try to load furniture with default parts.
                e.printStackTrace()
                // Fallback: the configuration is rebuilt from the furniture's defaults with the
                // same parametric information, so the saved parts are replaced.
                try {
                    val configuration: Configuration = loadConfiguration(
                        furnitureId,
                        optionalParametricInformation
                    )

                    // But keep the configuration id, creation date and transformations.
                    configuration.id = partialConfiguration.id
                    // Only the identity, the creation date and the transformations survive from
                    // the saved row; every part comes from the defaults.
                    configuration.creationDate = partialConfiguration.creationDate
                    configuration.setTransformations(partialConfiguration.transformations())

                    // This configuration needs to be updated in DB, with new parts.
                    store.update(configuration)
                    // The database is updated before return, so the next retrieval finds the
                    // default parts.
                    return Optional.of(configuration)
                } catch (exception: Exception) {
                    // Any failure during the fallback, including the update, leads to an absent
                    // result.
                    exception.printStackTrace()
                    store.exists(partialConfiguration.id)
                    return Optional.absent()
                }
            }
        } catch (e: ParseException) {
            // A creation date that cannot be parsed is reported as SQLDataException with the
            // configuration id.
            throw SQLDataException("Cannot retrieve the creation date for configuration " + configurationId)
        } finally {
            // Runs on every exit: normal returns, absent results and thrown exceptions.
            configurationRow.fetch()
        }
    }

    /**
     * Saves the given configuration in DB.
     *
     * @param config the configuration to save.
     * @return the updated id of the configuration.
     *
     * @throws SQLDataException if it fails to save the configuration.
     */
    @Throws(
        SQLDataException::class
    )
    /**
     * Returns the id produced by the insert rather than the configuration's current id.
     */
    fun saveConfiguration(config: Configuration): Long {
        return store.insert(config)
    }

    /**
     * Updates the given configuration in DB.
     *
     * @param config the saved configuration to update.
     */
    fun updateConfiguration(config: Configuration) {
        // Persists an already-saved configuration. retrieveConfiguration uses the same store
        // update after a default rebuild.
        store.update(config)
    }

    /**
     * Loads the furniture [furnitureId] of [configuration], with its saved accessories and shades,
     * the given themes and the given structure variant.
     *
     * @param configuration   the configuration where the furniture is saved
     * @param furnitureId     the id of the furniture to load
     * @param themeId         the id of the dressing theme to load
     * @param assemblyThemeId the id of the assembly theme to load
     * @param variantId       the id of the structure variant to apply
     *
     * @throws MissingFurnitureException if the furniture can't be found.
     * @throws MissingPartException if a saved part can't be found.
     */
    @Throws(
        MissingFurnitureException::class,
        MissingPartException::class
    )
    /**
     * Restores the saved state in order: furniture and variant, then structure and assembly theme,
     * then the accessories from the detail rows, then the dressing theme and the shades from the
     * summary rows. Accessories are stored before shades because shade rows look up their owner
     * with accessoryForInstanceId.
     */
    private fun loadConfigurationFurniture(
        configuration: Configuration,
        furnitureId: Long,
        themeId: Optional<Long>,
        assemblyThemeId: Optional<Long>,
        variantId: Optional<Long>
    ) {
        configuration.setFurniture(
            instance.furnitures.getFurniture(furnitureId)
        )

        // Raises the exception that retrieveConfiguration turns into an absent result.
        if (configuration.furniture() == null) {
            throw MissingFurnitureException("Cannot find furniture of configuration : " + configuration.id)
        }

        // Apply StructureVariant.
        configuration.furniture().setPendingVariantId(variantId)

        // Without a structure, loading stops here: no theme, accessory or shade rows are read.
        if (configuration.furniture().structureId <= 0L) {
            return
        }

        // Structure
        configuration.setStructure(
            instance.structures.getStructure(configuration.furniture())
        )

        val finalAssemblyThemeId: Optional<Long>
        // A saved assembly theme is discarded unless accessories are both configurable and on the
        // new system. For example, a saved theme with useNewSystem false falls back to the default
        // theme.
        if (assemblyThemeId.isPresent
            && (!configuration.furniture().accessoryConfig().isConfigurable
                || !configuration.furniture().accessoryConfig().useNewSystem)
        ) {
            // The saved assembly theme is only used when the accessories are configurable with the new system.
            finalAssemblyThemeId = Optional.absent()
        } else {
            finalAssemblyThemeId = assemblyThemeId
        }

        // Assembly theme
        val assemblyTheme: Optional<AssemblyTheme>
        // A present id selects that theme. Otherwise the default theme is used, and it may also be
        // absent.
        if (finalAssemblyThemeId.isPresent) {
            assemblyTheme = instance.assemblyThemes.themeById(finalAssemblyThemeId.get(), configuration)
        } else {
            assemblyTheme = instance.assemblyThemes.defaultTheme(configuration)
        }

        if (assemblyTheme.isPresent) {
            configuration.assemblyThemeInstance().loadAtInitialization(assemblyTheme.get())
        }

        // Accessories
        val accessoryRows: Row = store.findDetails(configuration.id)
        // The detail rows are released in the finally block even when a missing accessory throws.
        try {
            val unfiltered: MutableList<Accessory> = Lists.newArrayList<Accessory>()
            val reorderedAccessories: MutableList<Accessory> = Lists.newArrayList<Accessory>()

            // One row per saved accessory: 0 is the relationship id, 1 the accessory id, 2 the
            // parent id, and for linked rows 3 is the target id, 4 and 5 the targets, 6 the level
            // and 7 to 13 the transformations.
            while (accessoryRows.unloadIfLoaded()) {
                var relationshipId: Long = accessoryRows.getLong(0)
                val accessoryId: Long = accessoryRows.getLong(1)
                val parentId: Long = accessoryRows.getLong(2)
                var transformations: Optional<Placement> = Optional.absent()
                val savedAccessory: Optional<Accessory>

                // -2 marks an accessory found by its id only.
                if (parentId == -2L) {
                    // Id-only rows carry no location or transformations, so the accessory keeps
                    // whatever findAccessory gives it.
                    savedAccessory = instance.accessories.findAccessory(configuration, accessoryId)
                } else {
                    val targetId: Long = accessoryRows.getLong(3)
                    val firstTarget: Optional<String> = accessoryRows.getOptionalString(4)
                    val secondTarget: Optional<String> = accessoryRows.getOptionalString(5)
                    val level: Long = accessoryRows.getLong(6)
                    transformations = Optional.of(
                        Placement(
                            Vector32(
                                accessoryRows.getFloat(7),
                                accessoryRows.getFloat(8),
                                accessoryRows.getFloat(9)
                            ),
                            Rgba(
                                accessoryRows.getFloat(10),
                                accessoryRows.getFloat(11),
                                accessoryRows.getFloat(12),
                                accessoryRows.getFloat(13)
                            )
                        )
                    )
                    // -1 stands in for the assembly id when the furniture has none.
                    val assemblyId: Long = configuration.furniture().assemblyId().or(-1L)

                    // A stored relationship id of 0 is recomputed from the location values, with
                    // the same formula used for shade part ids further down.
                    if (relationshipId == 0L) {
                        relationshipId = computeRelationshipId(
                            parentId,
                            firstTarget,
                            level,
                            assemblyId,
                            targetId
                        )
                    }

                    savedAccessory = instance.accessories.findLinkedAccessory(
                        configuration,
                        accessoryId,
                        Optional.of(relationshipId),
                        PartInstance.PartLocation(
                            level,
                            parentId,
                            PartTarget.fromAsList(firstTarget, secondTarget)
                        ),
                        PartCompatibility(
                            assemblyId,
                            targetId
                        )
                    )
                }

                // A single unresolved accessory aborts the whole load. retrieveConfiguration then
                // rebuilds the configuration with default parts.
                if (!savedAccessory.isPresent) {
                    throw MissingPartException("Cannot find accessory for configuration id : " + configuration.id)
                }

                // Only linked rows restore saved transformations.
                if (transformations.isPresent) {
                    savedAccessory.get().setTransformations(transformations.get())
                }
                unfiltered.add(savedAccessory.get())
            }

            // Details are filled first. overrideChildLevels then rebuilds the accessories into
            // reorderedAccessories starting from parent -1 at level 0, and that order is the order
            // in which they are stored.
            instance.accessories.fillAccessoryDetails(unfiltered, configuration.furniture().catalog())
            instance.accessories.overrideChildLevels(unfiltered, reorderedAccessories, -1L, 0L)

            for (accessory: Accessory in reorderedAccessories) {
                configuration.storeDisplayedAccessory(accessory)
                // Each stored accessory is also applied to the assembly theme instance.
                configuration.assemblyThemeInstance().applyPart(accessory)
            }
        } finally {
            accessoryRows.fetch()
        }

        // Shades
        if (configuration.furniture().shadeConfig().isConfigurable) {
            // Dressing theme
            val dressingTheme: Optional<Theme>
            // A saved theme id selects that dressing theme; otherwise the default theme is used.
            if (themeId.isPresent) {
                dressingTheme = instance.dressingThemes.themeById(themeId.get(), configuration)
            } else {
                dressingTheme = instance.dressingThemes.defaultTheme(configuration)
            }

            if (dressingTheme.isPresent) {
                configuration.themeInstance().loadAtInitialization(dressingTheme.get())
            }

            val shadeRows: Row = store.findSummary(configuration.id)
            try {
                // Summary columns: 0 is the part id, 1 the shade variant, 2 the zone id, 3 the
                // material ids string, 4 the accessory id, and 5 and 6 the opaque and rotated
                // flags.
                while (shadeRows.unloadIfLoaded()) {
                    // Id of the [ShadeVariant] applied to the Configuration.
                    val shadeVariant: Long = shadeRows.getLong(1)
                    val appliedShade: Shade?

                    if (shadeVariant != 0L) {
                        val accessoryId: Long = shadeRows.getLong(4)
                        val itemSurface: Optional<BigDecimal>
                        val level: Long

                        // Accessory id -1 marks a shade on the structure, which uses the
                        // structure's surface at level 0.
                        if (accessoryId == -1L) {
                            itemSurface = configuration.structure().surface()
                            level = 0L
                        } else {
                            // An instance id matching no stored accessory falls back to an absent
                            // surface and level 0.
                            val accessory: Optional<Accessory> = configuration.accessoryForInstanceId(accessoryId)
                            itemSurface = if (accessory.isPresent)
                                accessory.get().surface()
                            else
                                Optional.absent<BigDecimal>()

                            level =
                                if (accessory.isPresent) accessory.get().relationship().location().level else 0L
                        }

                        var partId: Long = shadeRows.getLong(0)

                        // -1 is used when the furniture has no dressing id.
                        val subPartId: Long = configuration.furniture().dressingId.or(-1L)
                        val zoneId: Long = shadeRows.getLong(2)

                        // A zero part id is recomputed as for accessories, with an absent relation
                        // type, the dressing as sub-part and the zone as target.
                        if (partId == 0L) {
                            // Compute the relationshipId from the hash of its parameters.
                            partId = computeRelationshipId(
                                accessoryId,
                                Optional.absent<String>(),
                                level,
                                subPartId,
                                zoneId
                            )
                        }

                        // Find which shade is currently applied to this Accessory if any.
                        appliedShade = instance.shades.loadOptionalShade(
                            configuration,
                            shadeVariant,
                            PartInstance.from(
                                Optional.of(partId),
                                PartInstance.PartLocation(
                                    level,
                                    accessoryId,
                                    PartTarget.from(Zone.materialIdsFromString(shadeRows.getString(3)))
                                ),
                                PartCompatibility(
                                    subPartId,
                                    zoneId
                                )
                            ),
                            itemSurface
                        ).orNull() as Shade?
                    } else {
                        // A variant id of 0 gives no shade, so the check below throws
                        // MissingPartException for that row.
                        appliedShade = null
                    }

                    if (appliedShade == null) {
                        throw MissingPartException("Cannot find shade for configuration : " + configuration.id)
                    }

                    // The shade must be stored before its parent's state is updated and the theme
                    // is applied.
                    configuration.storeDisplayedShade(appliedShade)

                    // Saved opacity and rotation of the shade's parent.
                    val targetState: InstanceState =
                        configuration.instanceState(appliedShade.relationship().location().parentId)
                    // The saved opacity and rotation flags overwrite the state of the shade's
                    // parent, keyed by the parent id.
                    targetState.setOpaque(shadeRows.getBoolean(5))
                    targetState.setRotated(shadeRows.getBoolean(6))
                    configuration.themeInstance().applyPart(appliedShade)
                }
            } finally {
                shadeRows.fetch()
            }
        }
    }

    /**
     * Fills the [Furniture]s, [Structure]s, [Accessory]s and [Shade]s
     * owned by the collection of [Configuration]s.
     *
     * @param configurations configurations needing to use parts
     */
    fun loadParts(configurations: Collection<Configuration>) {
        // Gathers the parts of all configurations into four flat lists so that each kind is filled
        // by one batch call.
        val partAccessories: MutableList<Accessory> = Lists.newArrayList<Accessory>()
        val partShades: MutableList<Shade> = Lists.newArrayList<Shade>()
        val furnitures: MutableList<Furniture> = Lists.newArrayList<Furniture>()
        val structures: MutableList<Structure> = Lists.newArrayList<Structure>()

        // Tracks whether all configurations with furniture share one catalog. Example: catalogs 3
        // and 3 keep catalog 3, while 3 and 5 set sameCatalog to false.
        var defaultCatalog: Catalog? = null
        var sameCatalog: Boolean = true

        for (configuration: Configuration in configurations) {
            partAccessories.addAll(configuration.accessories().values)
            partShades.addAll(configuration.shades().values)

            if (configuration.hasFurniture()) {
                furnitures.add(configuration.furniture())
            }

            if (configuration.structure() != null) {
                structures.add(configuration.structure())
            }

            if (sameCatalog && configuration.hasFurniture()) {
                if (defaultCatalog == null) {
                    defaultCatalog = configuration.furniture().catalog()
                } else if (defaultCatalog.id != configuration.furniture().catalog().id) {
                    sameCatalog = false
                }
            }
        }

        // Several catalogs or none: fall back to the catalog found by the catalog store.
        val country: Catalog = if (sameCatalog && defaultCatalog != null)
            // Used only when every configuration with furniture shares this catalog. A mix of
            // catalogs, or no furniture at all, falls through to findCatalog(false), and a null
            // result throws at the !! operator.
            defaultCatalog
        else
            instance.catalogs.findCatalog(false)!!

        // Furniture is filled without a catalog. Structures and accessories all use the single
        // chosen catalog, even when the batch mixes catalogs.
        instance.furnitures.fillFurnitureData(furnitures, FillMode.ALL)
        instance.structures.fillStructures(structures, country, FillMode.ALL)
        instance.accessories.fillAccessories(partAccessories, country, FillMode.ALL)
        instance.shades.fillShades(partShades, FillMode.ALL, true)
    }

    /**
     * Emits the default items that go with [part]: default accessories and their shades
     * for an [Accessory], dependent shades for a [Shade].
     */
    class DefaultItemSubscriber(
        private val loader: ConfigurationLoader,
        private val part: FurniturePart,
        private val configuration: Configuration,
        private val previousConfiguration: Configuration,
        private val selfExceptionIds: List<Long>
    ) : FlowableOnSubscribe<FurniturePart> {
        /**
         * Dispatches on the part type: accessories use both configurations, while dependent shades
         * use only previousConfiguration. Completion is signalled only when not cancelled, and any
         * exception, including a failed cast or an unsupported type, goes to onError.
         */
        override fun subscribe(subscriber: FlowableEmitter<FurniturePart>) {
            try {
                when (part.partType()) {
                    ModelType.accessory -> loader.emitAccessories(
                        subscriber,
                        configuration,
                        previousConfiguration,
                        part as Accessory,
                        selfExceptionIds
                    )

                    ModelType.shade -> loader.emitDependentShades(
                        subscriber,
                        previousConfiguration,
                        part as Shade
                    )
                    else -> {
                        throw IllegalArgumentException("Unsupported part type for default item loading : " + part.partType())
                    }
                }

                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
    }

    /**
     * Emits the configuration built for the furniture [id].
     */
    class ConfigurationEmitter(
        private val loader: ConfigurationLoader,
        private val id: Long,
        private val parametricInformation: Optional<ParametricInformation>
    ) : FlowableOnSubscribe<Configuration> {
        /**
         * When cancelled before starting, nothing is built and neither onNext nor onComplete is
         * called.
         */
        override fun subscribe(subscriber: FlowableEmitter<Configuration>) {
            try {
                if (!subscriber.isCancelled) {
                    subscriber.onNext(loader.loadConfiguration(id, parametricInformation))
                    subscriber.onComplete()
                }
            } catch (exception: Exception) {
                subscriber.onError(exception)
            }
        }
    }

    /**
     * Emits the default accessories that go with accessory, then the shades of the accessory and
     * of those defaults. The triggering accessory itself is never emitted, only its shades.
     */
    private fun emitAccessories(
        subscriber: FlowableEmitter<FurniturePart>,
        configuration: Configuration,
        previousState: Configuration,
        accessory: Accessory,
        selfExceptionIds: List<Long>
    ) {
        // Accessories of correspondant category
        val defaultAccessories: List<Accessory> =
            instance.accessories.computeDefaultAccessories(
                configuration,
                previousState,
                accessory,
                selfExceptionIds
            )
        // The default accessories are filled with the configuration's catalog and NO_OPTIONS
        // before they are emitted.
        instance.accessories.fillAccessories(
            defaultAccessories,
            configuration.furniture().catalog(),
            FillMode.NO_OPTIONS
        )

        // Emit accessories
        for (defaultAccessory: Accessory in defaultAccessories) {
            if (!subscriber.isCancelled) {
                subscriber.onNext(defaultAccessory)
            } else {
                // Stops emitting accessories. The shade section still runs but checks cancellation
                // again before each item.
                break
            }
        }

        // Emit corresponding shades
        if (configuration.furniture().shadeConfig().isConfigurable) {
            // The triggering accessory is placed first, so its own shades are loaded along with
            // those of its defaults.
            val allAccessories: MutableList<Accessory> = Lists.newArrayList<Accessory>(accessory)
            allAccessories.addAll(defaultAccessories)
            // Styles are applied to the configuration's instance states before the shades are
            // loaded.
            applyAccessoryStyles(configuration, allAccessories)

            val defaultShades: List<Shade> = instance.shades.loadAccessoryShades(configuration, allAccessories)
            instance.shades.fillShades(defaultShades, FillMode.NO_OPTIONS, false)

            for (defaultShade: Shade in defaultShades) {
                if (!subscriber.isCancelled) {
                    subscriber.onNext(defaultShade)
                } else {
                    // Returns rather than breaks, ending the method on cancellation.
                    return
                }
            }
        }
    }

    /**
     * Propagates an emitted shade to other items only when its zone has autoApplyEverywhere set.
     * The same shade id is loaded for the structure and for every other accessory carrying that
     * zone. Each found shade is stored into toEmit as it is emitted.
     */
    private fun emitDependentShades(
        emitter: FlowableEmitter<FurniturePart>,
        toEmit: Configuration,
        emittedItem: Shade
    ) {
        val shadeDao: ShadeDao = instance.shades
        val newShades: MutableList<Shade> = Lists.newArrayList<Shade>()
        // A shade whose parent target is not a Zone yields nothing, so nothing is emitted.
        val targetedZone = emittedItem.parentTarget<Zone>()
        if (targetedZone.isPresent) {
            // The parent id of the emitted shade. -1 denotes the structure, as in the structure
            // shade locations built in this file.
            val emittedAccessoryId: Long = emittedItem.relationship().location().parentId
            val zone: Zone = targetedZone.get()
            val zoneId: Long = zone.id()

            if (zone.autoApplyEverywhere()) {
                // Structure
                if (emittedAccessoryId != -1L
                    && toEmit.structure().targets(
                        ModifiableType.SHADES
                    ).containsKey(zoneId)
                ) {
                    // The structure receives the shade only when the emitted shade was not already
                    // on it and its shade targets include this zone. The dressingId.get() call
                    // requires the furniture to have a dressing id.
                    val structureShade: Optional<Shade> = Optional.fromNullable(
                        shadeDao.loadShade(
                            toEmit, emittedItem.id(), PartInstance.from(
                                Optional.absent<Long>(),
                                PartInstance.PartLocation(
                                    0L,
                                    -1L,
                                    PartTarget.from(zone.materialIds())
                                ),
                                PartCompatibility(
                                    toEmit.furniture().dressingId.get(),
                                    zone.id()
                                )
                            ), toEmit.structure().surface()
                        )
                    )
                    if (structureShade.isPresent) {
                        newShades.add(structureShade.get())
                    }
                }

                // Accessories
                for (accessory: Accessory in toEmit.accessories().values) {
                    // Skips the accessory that already owns the emitted shade, comparing the
                    // parent id with relationship ids.
                    if (emittedAccessoryId != accessory.relationship().id()
                        && accessory.targets(ModifiableType.SHADES).containsKey(zoneId)
                    ) {
                        val accessoryShade: Optional<Shade> = shadeDao.loadAccessoryShade(toEmit, accessory, zone, emittedItem.id())
                        if (accessoryShade.isPresent) {
                            newShades.add(accessoryShade.get())
                        }
                    }
                }
            }
        }

        if (newShades.isNotEmpty()) {
            // New shades are filled before emission, so subscribers receive filled parts.
            shadeDao.fillShades(newShades, FillMode.NO_OPTIONS, false)

            // Emit synchronously
            for (newShade: Shade in newShades) {
                if (!emitter.isCancelled) {
                    // Each shade is stored just before it is emitted. On cancellation the
                    // remaining shades are neither stored nor emitted.
                    toEmit.storeDisplayedShade(newShade)
                    emitter.onNext(newShade)
                } else {
                    return
                }
            }
        }
    }

    /**
     * Thrown when the furniture of a configuration can't be found.
     */
    class MissingFurnitureException(detailMessage: String) : Exception(detailMessage)

    /**
     * Thrown when a part of a configuration can't be found.
     */
    class MissingPartException(detailMessage: String) : Exception(detailMessage)

    companion object {
        /**
         * Combines the location values into one id with 31-based hashing. Each Long is folded to
         * an Int as (x xor (x ushr 32)).toInt(), and the nullable arguments add 0 when null. The
         * relation type contributes through its Optional's hashCode.
         */
        private fun computeRelationshipId(
            accessoryId: Long,
            relationTypeName: Optional<String>?,
            itemLevel: Long?,
            subPartId: Long,
            subPartTarget: Long
        ): Long {
            // The Int arithmetic wraps on overflow. Example: accessoryId 5 folds to 5, so the
            // value is ((5 * 31 + typeHash) * 31 + levelHash).
            val relationshipHashCode: Int =
                ((accessoryId xor (accessoryId ushr 32)).toInt() * 31 + (relationTypeName?.hashCode() ?: 0)) * 31 +
                    (itemLevel?.hashCode() ?: 0)
            // The last step is done in Long: hash * 31L plus an Int, which stays within roughly
            // ±2^36, so Math.abs always yields a non-negative id. Example: subPartId 2 and target
            // 7 add 2 * 31 + 7 = 69.
            return Math.abs(
                relationshipHashCode * 31L +
                    ((subPartId xor (subPartId ushr 32)).toInt() * 31 + subPartTarget.toInt()).hashCode()
            )
        }

        /**
         * Writes each accessory's opacity and rotation styles into the instance state keyed by its
         * relationship id.
         */
        private fun applyAccessoryStyles(configuration: Configuration, defaultAccessories: List<Accessory>) {
            for (defaultAccessory: Accessory in defaultAccessories) {
                val targetState: InstanceState =
                    configuration.instanceState(defaultAccessory.relationship().id())
                applyStyles(
                    targetState,
                    defaultAccessory.shadeOpacityStyle(),
                    defaultAccessory.shadeRotationStyle()
                )
            }
        }

        /**
         * Maps each style to a flag: ACTIVATED sets it true, ACTIVABLE leaves the current value
         * unchanged, and DEACTIVATED or any other value sets it false.
         */
        private fun applyStyles(
            instanceState: InstanceState,
            shadeOpacityStyle: ShadeOpacityStyle,
            shadeRotationStyle: ShadeRotationStyle
        ) {
            when (shadeOpacityStyle) {
                ShadeOpacityStyle.ACTIVATED -> instanceState.setOpaque(true)
                ShadeOpacityStyle.ACTIVABLE -> {
                    // Left unchanged.
                }
                ShadeOpacityStyle.DEACTIVATED -> instanceState.setOpaque(false)
                else -> instanceState.setOpaque(false)
            }

            when (shadeRotationStyle) {
                ShadeRotationStyle.ACTIVATED -> instanceState.setRotated(true)
                ShadeRotationStyle.ACTIVABLE -> {
                    // Left unchanged.
                }
                ShadeRotationStyle.DEACTIVATED -> instanceState.setRotated(false)
                else -> instanceState.setRotated(false)
            }
        }
    }
}
