/*
 * Builds Accessory objects from database rows through the accessory part queries, under either the
 * new or the old relationship system chosen by the furniture's accessory configuration. Lookups
 * open a cursor from accessoryQueries(), read rows through fillAccessory (directly or through
 * ResultReader), and call fetch() on the cursor in a finally block. The compute methods gather
 * linked and default accessories, with AccessoryUtils.defaultAccessories calling back into
 * findLinkedAccessory, hasCompatibleRelation and fillAccessoryDetails. overrideChildLevels then
 * reorders results into parent-before-child order and rewrites their levels. loadAccessoriesWith
 * either returns a list or streams into an RxJava emitter, and AccessoryOnSubscribe wraps it for
 * Flowable subscription.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.configuration.ResultReader
import com.talrerel.osmose.core.datalayer.cached.PartQueries
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.utils.AccessoryUtils
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Cache component that turns accessory query results into Accessory models linked to a
 * Configuration; it gets its queries from dataLayer and its related loaders from instance, both
 * inherited from CacheComponent.
 */
class AccessoryCache internal constructor(instance: DataLayer) : CacheComponent(instance) {

    /**
     * @param accessoryId
     * @return true if accessory exists
     */
    fun exists(accessoryId: Long): Boolean {
        // The boolean from unloadIfLoaded on the cursor is the answer itself, and fetch() in the
        // finally block runs whether that call returns or throws.
        val cursor = accessoryQueries().findById(accessoryId)
        try {
            return cursor.unloadIfLoaded()
        } finally {
            cursor.fetch()
        }
    }

    /**
     * @param target The configuration that contains the required accessory.
     * @param relationshipId Id of the relationship of the required accessory.
     * @return The required accessory
     */
    fun findAccessory(target: Configuration, relationshipId: Long): Optional<Accessory> {
        // Stays absent and is returned when the search yields no row.
        val result = Optional.absent<Accessory>()

        // Filters only by relationship id. The row is then built with an absent relationship id,
        // level -1, no suffix and useNewConfig false, so the result always carries an old-system
        // relationship.
        val cursor = accessoryQueries().search(
                Optional.absent(),
                target,
                Optional.absent(),
                Optional.absent(),
                Optional.of(relationshipId),
                false,
                false,
                target.furniture().catalog().sorting().accessories
        )
        try {
            // Only the first row is read; any further matches are ignored.
            if (cursor.unloadIfLoaded()) {
                return Optional.of(fillAccessory(
                        cursor,
                        target,
                        Optional.absent(),
                        -1,
                        Optional.absent(),
                        Accessory.AccessoryTempData(),
                        false
                ))
            }
        } finally {
            cursor.fetch()
        }

        return result
    }

    /**
     * Looks up the accessory linked to the given part location and compatibility.
     */
    fun findLinkedAccessory(
            target: Configuration,
            accessoryId: Long,
            relationshipId: Optional<Long>,
            partLocation: PartInstance.PartLocation,
            partCompatibility: PartInstance.PartCompatibility
    ): Optional<Accessory> {
        // Returned unchanged when the cursor has no row.
        val result = Optional.absent<Accessory>()
        // A compatibility is passed on only when both containerId and targetId are zero or more;
        // for example, containerId -1 gives absent, which also forces isNewSystem to false below.
        val optCompatibility = if (partCompatibility.containerId >= 0 && partCompatibility.targetId >= 0) Optional.of(partCompatibility) else Optional.absent()

        // The same flag picks the search variant and the relationship form built by fillAccessory,
        // so the query and the row mapping stay in step.
        val isNewSystem = isNewSystemApplicable(target, Optional.of(partLocation), optCompatibility)
        val cursor = accessoryQueries().search(
                Optional.of(accessoryId),
                target,
                Optional.of(partLocation),
                optCompatibility,
                Optional.absent(),
                false,
                isNewSystem,
                target.furniture().catalog().sorting().accessories
        )
        try {
            if (cursor.unloadIfLoaded()) {
                // The level and the anchor suffix come from the requested location rather than
                // from the row, so the returned relationship reflects where the caller asked for
                // it.
                return Optional.of(fillAccessory(
                        cursor,
                        target,
                        relationshipId,
                        partLocation.level,
                        partLocation.firstTargetAsAnchor().suffix(),
                        Accessory.AccessoryTempData(),
                        isNewSystem
                ))
            }
        } finally {
            cursor.fetch()
        }

        return result
    }

    /**
     * Passed to AccessoryUtils.defaultAccessories as a predicate; it answers from the first column
     * of the first row of findInstance, and returns false when no row comes back.
     */
    private fun hasCompatibleRelation(accessoryId: Long, partInstance: PartInstance): Boolean {
        // No compatibility is acceptable
        if (partInstance.compatibility().containerId < 0)
            return true

        val cursor = accessoryQueries().findInstance(accessoryId, partInstance)
        try {
            if (cursor.unloadIfLoaded()) {
                return cursor.getBoolean(0)
            }
        } finally {
            cursor.fetch()
        }
        return false
    }

    /**
     * With the new system this delegates to computeAllDefaultAccessories. Otherwise it reads every
     * searchable accessory of the working copy, fills construction details, and keeps only those
     * whose parent chain reaches the root id -1, ordered parents first.
     */
    @SuppressWarnings("WeakerAccess")
    fun computeAccessories(originalConfig: Configuration, workingCopy: Configuration): List<Accessory> {
        val isNewSystem = originalConfig.furniture().accessoryConfig().useNewSystem

        if (isNewSystem) {
            return computeAllDefaultAccessories(originalConfig, workingCopy)
        } else {
            val cursor = accessoryQueries().search(
                    Optional.absent(),
                    workingCopy,
                    Optional.absent(),
                    Optional.absent(),
                    Optional.absent(),
                    true,
                    false,
                    workingCopy.furniture().catalog().sorting().accessories
            )
            val result = Lists.newArrayList<Accessory>()
            try {
                // A single temp data object is handed to fillAccessory for every row, and
                // fillAccessory rewrites its fields before each Accessory is built from it.
                val data = Accessory.AccessoryTempData()
                result.addAll(ResultReader.create<Accessory>(150)
                        .withResult(cursor)
                        .withExtractor { dataRow ->
                            fillAccessory(
                                    dataRow,
                                    workingCopy,
                                    Optional.absent(),
                                    -1L,
                                    Optional.absent(),
                                    data,
                                    isNewSystem
                            )
                        }.readAll())
            } finally {
                cursor.fetch()
            }

            fillAccessoryDetails(result, workingCopy.furniture().catalog())
            val orderedAccessories = ArrayList<Accessory>()
            // Starting at parent -1 and level 0 gives root accessories level 1. Rows whose parent
            // chain never reaches -1 stay in result and are not returned.
            overrideChildLevels(result, orderedAccessories, -1, 0)
            return orderedAccessories
        }
    }

    /**
     * Runs only when the accessory configuration is configurable and returns an empty list
     * otherwise. It looks up one accessory per assembly target and suffix, then appends whatever
     * AccessoryUtils.defaultAccessories adds on top of those and the client's existing
     * accessories.
     */
    fun computeAllDefaultAccessories(originalConfig: Configuration, workingCopy: Configuration): List<Accessory> {
        // new system
        val result = Lists.newArrayList<Accessory>()
        if (originalConfig.furniture().accessoryConfig().isConfigurable) {
            val computedAccessories = Lists.newArrayList<Accessory>()

            if (originalConfig.structure() != null && originalConfig.furniture().accessoryConfig().isConfigurable) {
                // Reused across targets and cleared for each target that has a theme item, so
                // suffixes never leak from one target to the next.
                val distinctSuffixes = Lists.newArrayList<Optional<String>>()

                for (assemblyLocation in originalConfig.structure().allTargets<AssemblyLocation>(Modifiable.ModifiableType.ACCESSORIES)) {
                    val themeItem = originalConfig.assemblyThemeInstance().itemOnTarget(assemblyLocation.id())
                    if (themeItem.isPresent) {
                        distinctSuffixes.clear()

                        val item = themeItem.get()
                        if (originalConfig.hasParametricInformation() && item.hasIncrementalAnchorId()) {
                            // One lookup is made per parametric suffix, so an empty suffix list
                            // means no lookup at all for this target.
                            distinctSuffixes.addAll(originalConfig.parametricInformation().suffixesForTargets().map { Optional.of(it) })
                        } else
                            distinctSuffixes.add(Optional.absent())

                        for (suffix in distinctSuffixes) {
                            // Each lookup uses level 1 and parent -1 (root placement).
                            // Compatibility is built from the furniture's assembly id, whose get()
                            // throws if that Optional is absent.
                            val accessoryOptional = findLinkedAccessory(
                                    workingCopy,
                                    themeItem.get().id(),
                                    Optional.absent(),
                                    PartInstance.PartLocation(
                                            1L,
                                            -1L,
                                            PartInstance.PartTarget.fromAsList(assemblyLocation.internalId(), suffix)
                                    ),
                                    PartInstance.PartCompatibility(
                                            workingCopy.furniture().assemblyId().get(),
                                            assemblyLocation.id()
                                    )
                            )
                            if (accessoryOptional.isPresent)
                                computedAccessories.add(accessoryOptional.get())
                        }
                    }
                }
            }
            // Only the accessories found here get details filled at this point; the defaults are
            // handed fillAccessoryDetails as a callback instead.
            fillAccessoryDetails(computedAccessories, workingCopy.furniture().catalog())
            result.addAll(computedAccessories)
            // Copies the computed list before adding the client's accessories, so those
            // accessories are given to the default computation but are not put into result.
            val clientAccessories = Lists.newArrayList(result)
            clientAccessories.addAll(originalConfig.accessories().values)
            val defaultAccessories = AccessoryUtils.defaultAccessories(
                    originalConfig,
                    workingCopy,
                    clientAccessories,
                    true,
                    this::findLinkedAccessory,
                    this::hasCompatibleRelation,
                    this::fillAccessoryDetails
            )
            result.addAll(
                    defaultAccessories
            )
        }
        return result
    }

    /**
     * Computes the accessories that come with targetAccessory. The new system matches the target
     * against auto-apply part instances; the old system returns the target's descendants from a
     * full search, with levels rewritten relative to the target's level.
     */
    @SuppressWarnings("WeakerAccess")
    fun computeDefaultAccessories(originalConfig: Configuration, workingCopy: Configuration, targetAccessory: Accessory, selfExceptions: List<Long>): List<Accessory> {
        val isNewSystem = originalConfig.furniture().accessoryConfig().useNewSystem

        if (isNewSystem) {
            // filterAutoApply is false here, so collectPartInstances keeps only
            // auto-apply-everywhere targets from the best compatible locations.
            val parts = findPartInstances(originalConfig, targetAccessory, selfExceptions, false, Model.controller().enableApproximativeAccessoryMatching())
            val accessories = Lists.newArrayList<Accessory>()
            for (part in parts) {
                val linkedAccessory = findLinkedAccessory(workingCopy, targetAccessory.id(), Optional.absent(), part.location(), part.compatibility())
                if (linkedAccessory.isPresent) {
                    accessories.add(linkedAccessory.get())
                }
            }

            fillAccessoryDetails(accessories, originalConfig.furniture().catalog())
            val result = Lists.newArrayList(accessories)
            // The target itself is added as a base so that its own default children are computed
            // too, not only those of its linked copies.
            val builtAccessories = Lists.newArrayList(accessories)
            builtAccessories.add(targetAccessory)
            for (baseAccessory in builtAccessories) {
                val computedAccessories = AccessoryUtils.defaultAccessories(
                        originalConfig,
                        workingCopy,
                        Lists.newArrayList(
                                baseAccessory
                        ),
                        false,
                        this::findLinkedAccessory,
                        this::hasCompatibleRelation,
                        this::fillAccessoryDetails
                )
                // Only computed accessories whose parent id equals this base's relationship id,
                // plus their descendants, move into result, one level below the base. Others are
                // discarded.
                overrideChildLevels(
                        computedAccessories,
                        result,
                        baseAccessory.relationship().id(),
                        baseAccessory.relationship().location().level
                )
            }

            return result
        } else {
            val linkedAccessories = Lists.newArrayList<Accessory>()
            // In this branch isNewSystem is always false, so the search and fillAccessory both use
            // the old-system form.
            val cursor = accessoryQueries().search(
                    Optional.absent(),
                    workingCopy,
                    Optional.absent(),
                    Optional.absent(),
                    Optional.absent(),
                    true,
                    isNewSystem,
                    workingCopy.furniture().catalog().sorting().accessories
            )
            try {
                val data = Accessory.AccessoryTempData()
                val readValues: MutableCollection<Accessory> = ResultReader.create<Accessory>(150)
                        .withResult(cursor)
                        .withExtractor { dataRow ->
                            fillAccessory(
                                    dataRow,
                                    workingCopy,
                                    Optional.absent(),
                                    -1L,
                                    Optional.absent(),
                                    data,
                                    isNewSystem
                            )
                        }.readAll()
                // Attaches just the descendants of targetAccessory; for example, with the target
                // at level 2, its direct children become level 3 and their children level 4.
                overrideChildLevels(
                        readValues,
                        linkedAccessories,
                        targetAccessory.relationship().id(),
                        targetAccessory.relationship().location().level
                )
            } finally {
                cursor.fetch()
            }
            return linkedAccessories
        }
    }

    /**
     * Moves every input whose parent id equals parentId into outputs with level parentLevel + 1,
     * then recurses on each moved item's relationship id. Inputs are mutated: matched items are
     * removed and unreachable ones stay. Example: A(parent -1), B(parent A), C(parent -1), called
     * with -1 and 0, outputs A(1), C(1), B(2).
     */
    fun overrideChildLevels(inputs: MutableCollection<Accessory>, outputs: MutableCollection<Accessory>, parentId: Long, parentLevel: Long) {
        // Removal goes through the iterator so the collection can shrink while it is being
        // scanned.
        val iterator = inputs.iterator()
        val allIds = Lists.newArrayList<Long>()
        val level = parentLevel + 1
        while (iterator.hasNext()) {
            val accessory = iterator.next()
            if (accessory.relationship().location().parentId == parentId) {
                accessory.relationship().overrideLocationLevelWith(level)
                outputs.add(accessory)
                iterator.remove()
                allIds.add(accessory.relationship().id())
            }
        }
        // Recursion happens only after the scan, so all siblings are output before any of their
        // children.
        for (id in allIds) {
            overrideChildLevels(inputs, outputs, id, level)
        }
    }

    /**
     * Synchronous form with no subscriber: the rows come back as the returned list.
     */
    fun loadAccessories(target: Configuration, partLocation: PartInstance.PartLocation, partCompatibility: PartInstance.PartCompatibility, fillMode: FillMode): List<Accessory> {
        return loadAccessoriesWith(target, partLocation, partCompatibility, fillMode, Optional.absent())
    }

    /**
     * With a subscriber, accessories are pushed to it and the returned list stays empty. Without
     * one, readAll's result is returned. Either way the cursor reaches fetch() in the finally
     * block.
     */
    private fun loadAccessoriesWith(
            parentConfiguration: Configuration,
            location: PartInstance.PartLocation,
            compatibility: PartInstance.PartCompatibility,
            c: FillMode,
            optionalSubscriber: Optional<FlowableEmitter<in Accessory>>
    ): List<Accessory> {
        var result: List<Accessory> = Lists.newArrayList()
        // The new system applies only when the configuration enables it, because the location and
        // compatibility here are always present.
        val newSystem = isNewSystemApplicable(parentConfiguration, Optional.of(location), Optional.of(compatibility))
        val cursor = accessoryQueries().search(
                Optional.absent(),
                parentConfiguration,
                Optional.of(location),
                Optional.of(compatibility),
                Optional.absent(),
                false,
                newSystem,
                parentConfiguration.furniture().catalog().sorting().accessories
        )
        try {
            val data = Accessory.AccessoryTempData()
            val catalog = parentConfiguration.furniture().catalog()
            // The caller's fill mode reaches fillAccessories through the reader's extra action, so
            // the amount of loading depends on the FillMode flags.
            val reader = ResultReader.create<Accessory>(150)
                    .withExtraAction { accessories -> fillAccessories(accessories, catalog, c) }
                    .withResult(cursor)
                    .withExtractor { dataRow ->
                        fillAccessory(
                                dataRow,
                                parentConfiguration,
                                Optional.absent(),
                                location.level,
                                location.firstTargetAsAnchor().suffix(),
                                data,
                                newSystem
                        )
                    }

            // Emitting and collecting are exclusive; a subscriber never receives a list as well.
            if (optionalSubscriber.isPresent) {
                reader.withSubscriber(optionalSubscriber.get()).readAll()
            } else {
                result = reader.readAll()
            }
            // Completes the subscriber unless it has already unsubscribed
            if (optionalSubscriber.isPresent && !optionalSubscriber.get().isCancelled) {
                optionalSubscriber.get().onComplete()
            }

        } catch (e: Exception) {
            // Forwards the failure to the subscriber
            if (optionalSubscriber.isPresent) {
                // Without a subscriber the exception stops here, and the method returns the empty
                // list set before the search.
                optionalSubscriber.get().onError(e)
            }
        } finally {
            cursor.fetch()
        }
        return result
    }

    /**
     * Zones are loaded first, then assembly locations are filled twice: once with the catalog and
     * once without it.
     */
    fun fillAccessoryDetails(accessories: Collection<Accessory>, associatedCatalog: Catalog) {
        instance.zones.loadZones(accessories, associatedCatalog)
        instance.assemblyLocations.fill(accessories, associatedCatalog)
        instance.assemblyLocations.fill(accessories)
    }

    /**
     * Each FillMode flag adds its own group of loaders independently; a mode with all three flags
     * false loads nothing here.
     */
    fun fillAccessories(accessories: Collection<Accessory>, associatedCatalog: Catalog, fillMode: FillMode) {
        if (fillMode.fillOther) {
            instance.documents.attachDocuments(accessories)
            instance.optionItems.loadOptionItemLinks(OptionItemLinkLoader.LinkType.ACCESSORY, accessories)
            instance.ecolixOptions.loadEcolixOptions(accessories)
        }

        if (fillMode.fillConstructionData) {
            fillAccessoryDetails(accessories, associatedCatalog)
        }
        if (fillMode.fillOptions) {
            instance.options.loadOptions(accessories)
        }
    }

    /**
     * Calls release() on the accessory part queries.
     */
    fun refresh() {
        accessoryQueries().release()
    }

    /**
     * Adapts loadAccessoriesWith to Flowable.create. Each subscription runs a fresh search for the
     * stored configuration, location and compatibility on the subscribing thread.
     */
    class AccessoryOnSubscribe<T> internal constructor(
            private val accessoryCache: AccessoryCache,
            private val parentConfiguration: Configuration,
            private val location: PartInstance.PartLocation,
            private val compatibility: PartInstance.PartCompatibility
    ) : FlowableOnSubscribe<T> {

        /**
         * The emitter is cast without a check, so T must be a type that accepts Accessory values.
         * FillMode.NOTHING is passed, with whatever flags that constant carries.
         */
        @Suppress("UNCHECKED_CAST")
        override fun subscribe(subscriber: FlowableEmitter<T>) {
            accessoryCache.loadAccessoriesWith(
                    parentConfiguration,
                    location,
                    compatibility,
                    FillMode.NOTHING,
                    Optional.of(subscriber as FlowableEmitter<in Accessory>)
            )
        }
    }

    /**
     * Resolved from dataLayer on every call rather than stored.
     */
    private fun accessoryQueries(): PartQueries = dataLayer.queries.accessories()

    companion object {

        // Returns an empty list unless the accessory's parent target is a present, non-null
        // AssemblyLocation marked autoApplyEverywhere. Otherwise it collects candidate part
        // instances from the structure (parent -1, level 0) and from each accessory already in the
        // configuration, at that accessory's id and level.
        @SuppressWarnings("WeakerAccess")
        fun findPartInstances(
                originalConfig: Configuration,
                accessory: Accessory,
                accessoryExceptions: List<Long>,
                filterAutoApply: Boolean,
                skipIncompatibleLevels: Boolean
        ): List<PartInstance> {
            val linkedLocations = Lists.newArrayList<PartInstance>()

            val optTargetedLocation = accessory.parentTarget<AssemblyLocation>() as Optional<AssemblyLocation?>
            if (optTargetedLocation.isPresent) {
                if (optTargetedLocation.get() != null) {
                    if (optTargetedLocation.get()!!.autoApplyEverywhere()) {
                        val structure = originalConfig.structure()
                        linkedLocations.addAll(collectPartInstances(
                                accessory,
                                optTargetedLocation.get()!!,
                                structure,
                                -1,
                                0,
                                accessoryExceptions,
                                filterAutoApply,
                                skipIncompatibleLevels
                        ))
                        for (otherAccessory in originalConfig.accessories().values) {
                            linkedLocations.addAll(collectPartInstances(
                                    accessory,
                                    optTargetedLocation.get()!!,
                                    otherAccessory,
                                    otherAccessory.relationship().id(),
                                    otherAccessory.relationship().location().level,
                                    accessoryExceptions,
                                    filterAutoApply,
                                    skipIncompatibleLevels
                            ))
                        }
                    }
                }
            }
            return linkedLocations
        }

        // Builds one PartInstance per eligible target, placed at parentLevel + 1 under parentId.
        // For example, a pass over an accessory with relationship id 7 at level 2 yields instances
        // at level 3 with parent 7. The order of the result follows HashSet iteration and is not
        // defined.
        @SuppressWarnings("SpellCheckingInspection")
        private fun collectPartInstances(
                baseAccessory: Accessory,
                parentTarget: AssemblyLocation,
                modifiable: Modifiable,
                parentId: Long,
                parentLevel: Long,
                accessoryExceptions: List<Long>,
                filterAutoApply: Boolean,
                skipIncompatibleLevels: Boolean
        ): List<PartInstance> {
            // True when the base accessory hangs under the modifiable scanned in this pass; only
            // then are the parent target and the excepted ids removed.
            val ownedRecursively = baseAccessory.relationship().location().parentId == parentId
            val compatibleTargets = modifiable.overridableTargets<AssemblyLocation>(Modifiable.ModifiableType.ACCESSORIES)
            if (ownedRecursively) {
                compatibleTargets.remove(parentTarget)
                if (!accessoryExceptions.isEmpty()) {
                    val iterator = compatibleTargets.iterator()
                    while (iterator.hasNext()) {
                        if (accessoryExceptions.contains(iterator.next().id())) {
                            iterator.remove()
                        }
                    }
                }
            }
            // A set, so a location found by both the auto-apply filter and allCompatibleLocations
            // appears only once.
            val eligibleTargets = Sets.newHashSetWithExpectedSize<AssemblyLocation>(1)
            for (target in baseAccessory.bestCompatibleLocations(compatibleTargets, Optional.of(parentTarget), skipIncompatibleLevels)) {
                if (target.autoApplyEverywhere()) {
                    eligibleTargets.add(target)
                }
            }
            if (filterAutoApply) {
                // When filterAutoApply is true, all compatible locations are added without the
                // autoApplyEverywhere check.
                eligibleTargets.addAll(baseAccessory.allCompatibleLocations(compatibleTargets))
            }

            val result = Lists.newArrayListWithCapacity<PartInstance>(eligibleTargets.size)
            for (location in eligibleTargets) {
                result.add(
                        PartInstance.from(
                                Optional.absent(),
                                PartInstance.PartLocation(
                                        parentLevel + 1,
                                        parentId,
                                        PartInstance.PartTarget.fromAsList(location.internalId(), Optional.absent())
                                ),
                                PartInstance.PartCompatibility(
                                        baseAccessory.configuration().furniture().assemblyId().get(),
                                        location.id()
                                )
                        )
                )
            }
            return result
        }

        // All three conditions are required; an absent location or compatibility forces the old
        // system even when the configuration enables the new one.
        private fun isNewSystemApplicable(configuration: Configuration, location: Optional<PartInstance.PartLocation>, compatibility: Optional<PartInstance.PartCompatibility>): Boolean {
            return configuration.furniture().accessoryConfig().useNewSystem && location.isPresent && compatibility.isPresent
        }

        // Maps one row by fixed column position (0 to 26), so the column order must match the
        // accessory query's projection. It overwrites the shared temp data, builds the
        // relationship from columns 24 to 26, then creates the Accessory and links it to target.
        private fun fillAccessory(
                row: DataRow,
                target: Configuration,
                relationshipId: Optional<Long>,
                relationshipLevel: Long,
                anchorSuffix: Optional<String>,
                data: Accessory.AccessoryTempData,
                useNewConfig: Boolean
        ): Accessory {
            data.id = row.getLong(0)
            data.name = row.getString(1)
            data.description = row.getString(2)
            data.categoriesAsString = row.getOptionalString(3)
            data.price = row.getOptionalNonZeroDecimal(4)
            data.ecotax = row.getOptionalDecimal(5)
            data.catalogId = row.getLong(6)
            data.reference = row.getString(7)
            data.surface = row.getDecimal(8)
            data.shadeOpacityStyle = ShadeOpacityStyle.fromValue(row.getString(9))
            data.shadeRotationStyle = ShadeRotationStyle.fromValue(row.getString(10))
            data.hasIncrementalAnchorId = row.getBoolean(11)
            data.x = row.getDecimal(12)
            data.y = row.getDecimal(13)
            data.z = row.getDecimal(14)
            data.volumeCheckerTempData.sizeX = row.getDecimal(15)
            data.volumeCheckerTempData.sizeY = row.getDecimal(16)
            data.volumeCheckerTempData.sizeZ = row.getDecimal(17)
            data.volumeCheckerTempData.offsetX = row.getDecimal(18)
            data.volumeCheckerTempData.offsetY = row.getDecimal(19)
            data.volumeCheckerTempData.offsetZ = row.getDecimal(20)
            data.position = row.getLong(21)
            data.isEcolixFurniture = row.getBoolean(22)
            data.family = row.getOptionalString(23)

            // Columns 24 to 26 are not stored in data; they feed only the relationship built
            // below.
            val parentId = row.getLong(24)
            val systemEsID = row.getLong(25)
            val targetAnchor = row.getOptionalString(26)

            // The new form keeps the caller's relationship id and a compatibility of assembly id
            // with column 25. The old form gets only column 25 and the location.
            data.relationship = if (useNewConfig) {
                PartInstance.from(
                        relationshipId,
                        PartInstance.PartLocation(
                                relationshipLevel,
                                parentId,
                                PartInstance.PartTarget.fromAsList(targetAnchor, anchorSuffix)
                        ),
                        PartInstance.PartCompatibility(
                                target.furniture().assemblyId().get(),
                                systemEsID
                        )
                )
            } else {
                PartInstance.oldAccessorySystem(
                        systemEsID,
                        PartInstance.PartLocation(
                                relationshipLevel,
                                parentId,
                                PartInstance.PartTarget.fromAsList(targetAnchor, anchorSuffix)
                        )
                )
            }
            val result = Accessory(data)
            // Linking happens after construction, so every returned accessory is already tied to
            // the configuration it was read for.
            result.linkTo(target)
            return result
        }
    }
}
