/*
 * Decides what the part chooser shows for a selected point of interest (accessories, shades, both,
 * or themes) and loads the chooser sections, items, counts and search entries for that choice. A
 * filter from loadFilter or getFilter carries a PartLoadingInfo, which the loadConfigurations*
 * methods turn into a ChooserConfiguration of sections. The search-result methods then pass those
 * sections through RxJava pipelines that group parts into PartChooserCategory trees, wrap them in
 * ChooserSection objects and build the tag search items. hasItems, buildCategories and
 * fillSections work out which category and header photo each section shows from the parts already
 * in the configuration. Many calls go through the nullable controller and its stateManager, which
 * holds the current shade search and the selected shade category.
 */
package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.talrerel.osmose.core.analytics.AnalyticsTracker
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.analytics.Scene3dView
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserConfiguration
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSection
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.ConfigurationType
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserCategory
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserFilter
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserFilter.FilterType
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo.PartLoadingOrigin
import com.talrerel.osmose.core.chooser.PartChooserService.SearchResult
import com.talrerel.osmose.core.database2.DataCaches
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.mapping.ProjectState
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.loaders.CountSource
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem.PartChooserItemType
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemSeparator
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation
import com.talrerel.osmose.core.model.objects.server.ServerTag
import com.talrerel.osmose.core.model.objects.server.ServerTagBase
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.ShadeCategory
import com.talrerel.osmose.core.model.objects.server.Theme
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector.PoiEntry
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

/**
 * Keeps no state of its own besides controller; every result is rebuilt from the passed
 * configuration, ProjectState and the controller's state manager.
 */
class ChooserDataProvider : PartChooserService {
    /**
     * Must be assigned before any method that dereferences it with !! (attachSections,
     * buildSearchItems, the count and search methods, loadItems and similar), otherwise those
     * calls throw NullPointerException.
     */
    var controller: ViewerController? = null

    /**
     * Chooses the filter type in three stages: the render mode adjusts whether shades may be
     * offered, the point's labels and tags fill the loading info, and the overridable assembly
     * locations of the source decide between ACCESSORIES, BOTH or a shade-only type. For example,
     * REPLACE mode with a configurable accessory config ends as ACCESSORIES, because shades are
     * switched off for that mode.
     */
    override fun loadFilter(configPoint: PoiEntry, configuration: Configuration): PartChooserFilter {
        val c = createChooserResult(configuration, configPoint)
        val config = configuration.furniture().accessoryConfig()
        var isConfigurable = configuration.furniture().shadeConfig().isConfigurable
        // Starts true when the accessory configuration is not configurable; SHADE render mode also
        // sets it.
        var forceShades = !config.isConfigurable
        // ADD and REPLACE never offer shades, SHADE forces them and POI_CLASSIC keeps the
        // configured values; any other mode is rejected.
        when (configPoint.renderMode) {
            PoiSelector.PoiRenderMode.ADD, PoiSelector.PoiRenderMode.REPLACE -> isConfigurable = false
            PoiSelector.PoiRenderMode.SHADE -> forceShades = true
            PoiSelector.PoiRenderMode.POI_CLASSIC -> {}
            else -> throw IllegalArgumentException("Unsupported config point mode : ${configPoint.renderMode}")
        }
        // A point without labels or without tags has no accessory locations, so only the shade
        // chooser for its origin is returned.
        if (configPoint.tags.isEmpty() || configPoint.labels.isEmpty())
            return buildShadeConfig(configPoint, configuration)
        // Labels and tags are read pairwise by index, so they must have the same length.
        if (configPoint.labels.size != configPoint.tags.size)
            throw IllegalArgumentException("Cannot process location ids and names : different list size")

        // The old accessory system carries the locations as (label, tag) pairs in the loading
        // info, sorted with PairNameComparator; loadConfigurationsFor later turns each pair into
        // one section.
        if (!config.useNewSystem) {
            val properties = ArrayList<Pair<String, String>>()
            for (i in configPoint.labels.indices) properties.add(
                Pair(configPoint.labels[i], configPoint.tags[i])
            )
            properties.sortWith(PairNameComparator)
            c.loadingInfo.properties.addAll(properties)
        }
        // True only for the new system when the structure or accessory source has no overridable
        // accessory locations among the loaded target names; every other case is false.
        val empty = when {
            config.useNewSystem -> {
                when (c.loadingInfo.origin) {
                    PartLoadingOrigin.STRUCTURE, PartLoadingOrigin.ACCESSORY -> {
                        val modifiable = c.loadingInfo.source as Modifiable
                        val targetNames = CommonUtils.toStringArray(c.loadingInfo.targetNames)
                        val overridables = modifiable.overridableTargets<AssemblyLocation>(
                            Modifiable.ModifiableType.ACCESSORIES,
                            *targetNames
                        )
                        // Shades stay offered only if the locations allow a shade panel: with no
                        // overridable targets the filtered targets decide, with some the result
                        // starts false and is then set true if any overridable target allows it.
                        if (isConfigurable) {
                            if (overridables.isEmpty()) {
                                val filtered = modifiable.filteredTargets<AssemblyLocation>(
                                    Modifiable.ModifiableType.ACCESSORIES,
                                    *targetNames
                                )
                                // An empty filtered list counts as configurable; for two filtered
                                // locations where only one allows a shade panel the result is
                                // still true.
                                isConfigurable =
                                    if (filtered.isEmpty()) true else filtered.any { it.allowShadePanel() }
                            } else isConfigurable = false
                            // Any overridable target allows shades.
                            if (overridables.any { it.allowShadePanel() }) isConfigurable = true
                        }
                        overridables.isEmpty()
                    }
                    else -> false
                }
            }
            else -> false
        }
        // With a non-configurable accessory configuration there is no accessory chooser to combine
        // with, so the result is either the shade-only filter or a plain ACCESSORIES filter.
        if (!config.isConfigurable) {
            return if (isConfigurable) buildShadeConfig(
                configPoint,
                configuration
            ) else c.apply { type = FilterType.ACCESSORIES }
        }
        // When there is nothing to override, or shades are forced, the chooser moves straight to
        // the shades of the first accessory already placed on the loaded location, keeping the
        // first part id; if no accessory is there it falls through to the general case.
        if (config.useNewSystem && isConfigurable && (empty || forceShades)) {
            val accessories = configuration.accessoriesOnLocation(c.loadingInfo.loadedId, c.loadingInfo.targets)
            val selectedAccessory = if (accessories.isEmpty()) Optional.absent<Accessory>() else Optional.of(
                accessories[0]
            )
            if (selectedAccessory.isPresent) return c.apply {
                type = FilterType.ACCESSORY_SHADES
                loadingInfo = loadingInfoFor(selectedAccessory.get(), c.loadingInfo.partIds[0])
            }
        }
        // Shades allowed means both accessories and shades are shown; otherwise accessories only.
        return c.apply { type = if (isConfigurable) FilterType.BOTH else FilterType.ACCESSORIES }
    }

    /**
     * Builds a fresh filter and only sets the shade type: STRUCTURE_SHADES when the point belongs
     * to the structure, ACCESSORY_SHADES otherwise.
     */
    private fun buildShadeConfig(configPoint: PoiEntry, configuration: Configuration): PartChooserFilter {
        val c = createChooserResult(configuration, configPoint)
        c.type = if (c.loadingInfo.origin === PartLoadingOrigin.STRUCTURE) FilterType.STRUCTURE_SHADES else FilterType.ACCESSORY_SHADES
        return c
    }

    /**
     * Fills the loading info shared by every filter built from a point: render mode, loaded item
     * id, the single target part id, the source model, its level stamp, the origin and the shaded
     * targets.
     */
    private fun createChooserResult(configuration: Configuration, configPoint: PoiEntry): PartChooserFilter {
        val c = PartChooserFilter()
        c.loadingInfo.loadingState = configPoint.renderMode
        c.loadingInfo.loadedId = configPoint.itemId
        // An item id of -1 marks a point on the structure; any other id is an accessory instance
        // id.
        val inStructure = c.loadingInfo.loadedId == -1L
        val structure = configuration.structure()
        // The Optional from accessoryForInstanceId is opened with get(), so an id with no matching
        // accessory in the configuration throws instead of yielding null.
        val accessory =
            if (inStructure) null else configuration.accessoryForInstanceId(c.loadingInfo.loadedId).get()
        c.loadingInfo.partIds = mutableListOf(configPoint.targetId)
        c.loadingInfo.source = if (inStructure) structure else accessory
        // The structure has stamp 0; an accessory uses the level of its location.
        c.loadingInfo.stamp = if (inStructure) 0 else accessory!!.relationship().location().level
        c.loadingInfo.origin =
            if (inStructure) PartLoadingOrigin.STRUCTURE else PartLoadingOrigin.ACCESSORY
        // Targets combine the shaded flag with every label of the point, and the same flag is also
        // stored as loaded.
        c.loadingInfo.targets.addAll(PartInstance.PartTarget.from(configPoint.shaded, configPoint.labels))
        c.loadingInfo.loaded = configPoint.shaded
        return c
    }

    /**
     * Groups the loaded entries into chooser sections and builds the search items
     * from the part instances of every section.
     */
    private fun convertItems(
        chooserConfiguration: ChooserConfiguration,
        filteredItems: Flowable<SectionEntry>,
        searchItemsFor: (List<PartInstance>) -> List<SearchItem>
    ): Single<SearchResult> {
        // Collects all section entries first, because each entry's chooser section depends on the
        // sections built before it and the search items need the instances of every section.
        return filteredItems
            .toList()
            .map { build ->
                val loaded_sections = ArrayList<ChooserSection>()
                val accessories = ArrayList<PartInstance>()
                for (entry in build) {
                    if (!entry.items.isEmpty()) {
                        // Drills down through single categories that only wrap sub categories. For
                        // example, items [A] where A has sub categories [B, C] become [B, C].
                        while (entry.items.size == 1 && entry.items[0].hasSubCategories()) {
                            entry.items = entry.items[0].getSubCategories().toMutableList()
                        }
                        // One selectable category is used as the section content directly; one
                        // non-selectable category has its items copied into a new unnamed
                        // category; several categories become sub categories of a new unnamed
                        // root.
                        val filterEmptyName = if (entry.items.isNotEmpty()) {
                            if (entry.items.size == 1) {
                                if (entry.items[0].selectable) entry.items[0] else PartChooserCategory().also {
                                    it.addItems(entry.items[0].items)
                                }
                            } else {
                                PartChooserCategory().also { category ->
                                    for (item in entry.items) category.addSubCategory(item)
                                }
                            }
                        } else PartChooserCategory()
                        loaded_sections.add(ChooserSection(chooserConfiguration, entry.section, filterEmptyName))
                    }
                    // Runs on every entry, so the selectable flag and hasItems are recomputed over
                    // all sections built so far; the final pass covers every section.
                    val productRanges = DataLayer.version().getVersion().displayShadeProductRange
                    // Sections are selectable only when product ranges are displayed and one of them has sub categories
                    val selectable = productRanges && loaded_sections.any { it.content.hasSubCategories() }
                    loaded_sections.forEach { it.selectable = selectable }
                    // Its returned changed flag is not used here; the call is made to set each
                    // section's selectedCategory.
                    hasItems(loaded_sections)
                    // Entries without section info still add a section when they have items, but
                    // contribute no instances to the search items.
                    if (entry.section.isPresent) accessories.addAll(entry.section.get().instances)
                }
                // The caller's function receives the instances of all sections at once and
                // produces the search items of the whole result.
                val items = searchItemsFor(accessories)
                return@map SearchResult(loaded_sections, items)
            }
    }

    /**
     * Maps section number to the ids of the shade categories of the shade parts in that section,
     * in first-seen order. Items that are not shade parts add no entry, so a section holding only
     * accessories is absent from the map.
     */
    private fun indexShadesBySection(list: List<PartChooserItem>, includeParents: Boolean): Map<Int, MutableSet<Long>> {
        val shadesBySection = LinkedHashMap<Int, MutableSet<Long>>()
        for (item in list) {
            if (item.type() == PartChooserItemType.PART_ITEM && item.part().partType() == ModelType.shade) {
                // Several items in the same section share one set, so a category id appears only
                // once per section.
                val categoryIds = shadesBySection.getOrPut(item.sectionNumber().toInt()) { LinkedHashSet() }
                for (category in (item.part() as Shade).shadeCategories()) {
                    categoryIds.add(category.id())
                    // With parents included, a shade in category 7 whose parent is 3 adds 7 then
                    // 3, walking up until a category has no parent.
                    if (includeParents) {
                        var parent = category.parent()
                        while (parent.isPresent) {
                            categoryIds.add(parent.get().id())
                            parent = parent.get().parent()
                        }
                    }
                }
            }
        }
        return shadesBySection
    }

    /**
     * Returns the section's items whose part id (for part items) or theme id (for theme items)
     * equals the given id, in section order.
     */
    private fun filterItemsById(section: ChooserSection, id: Long): List<PartChooserItem> {
        val items = ArrayList<PartChooserItem>()
        for (item in section.items) {
            // Items with a null type are skipped, and other item types never match.
            when (item.type() ?: continue) {
                PartChooserItemType.PART_ITEM -> {
                    if (item.part().id() == id) {
                        items.add(item)
                    }
                }
                PartChooserItemType.THEME_ITEM -> {
                    if (item.theme().id() == id) {
                        items.add(item)
                    }
                }
                else -> {}
            }
        }
        return items
    }

    /**
     * Sections without section info are stored under number 0; when two sections share a number
     * the later one replaces the earlier.
     */
    private fun indexSectionsByNumber(list: List<ChooserSection>): Map<Int, ChooserSection> {
        val sectionsMap = LinkedHashMap<Int, ChooserSection>()
        for (section in list)
            if (section.section.isPresent)
                sectionsMap[section.section.get().index] = section
            else sectionsMap[0] = section
        return sectionsMap
    }

    /**
     * Builds the theme filter, which targets every current configuration at once through their
     * instance ids.
     */
    override fun getFilter(): PartChooserFilter {
        val c = PartChooserFilter().also {
            it.loadingInfo.loadingState = PoiSelector.PoiRenderMode.POI_CLASSIC
            it.loadingInfo.origin = PartLoadingOrigin.CONFIGURATION
            val configurations = ProjectState.currentConfigurations()
            val partIds = ArrayList<Long>()
            for (configuration in configurations) partIds.add(configuration.instanceId())
            it.loadingInfo.partIds = partIds
        }
        return c.apply { type = FilterType.THEMES }
    }

    /**
     * Describes the shade chooser of one placed accessory: origin ACCESSORY, the accessory's level
     * as stamp and its relationship id as loaded id.
     */
    override fun loadingInfoFor(
        targetAccessory: Accessory, partId: Long
    ): PartLoadingInfo {
        return PartLoadingInfo().also {
            it.loadingState = PoiSelector.PoiRenderMode.SHADE
            it.origin = PartLoadingOrigin.ACCESSORY
            it.source = targetAccessory
            it.stamp = targetAccessory.relationship().location().level
            it.loadedId = targetAccessory.relationship().id()
            it.partIds = mutableListOf(partId)
        }
    }

    /**
     * Applies the chosen item to the configuration and hands it to the controller. Shade parts and
     * themes are passed with empty id and target lists; accessories pass the targets of every
     * location instance.
     */
    override fun attachSections(
        item: PartChooserItem, locations: List<ChooserSectionInfo>, configuration: Configuration
    ) {
        // Shared empty lists for the shade and theme cases.
        val d = Pair<List<Long>, List<PartInstance>>(emptyList(), emptyList())
        AnalyticsTracker.trackPartChosen(configuration.furniture(), item)
        when (item.type()) {
            PartChooserItemType.PART_ITEM -> {
                when (item.part().partType()) {
                    // A shade part is applied to the theme instance of the configuration.
                    ModelType.shade -> {
                        configuration.themeInstance().applyPart(item.part())
                        controller!!.addItemToConfiguration(configuration.instanceId(), item, d.first, d.second)
                    }
                    ModelType.accessory -> {
                        // The boolean returned here decides whether the accessory targets of the
                        // other instances are cleared in the loop below.
                        val addedShade = configuration.assemblyThemeInstance().applyPart(item.part())
                        val ids = ArrayList<Long>()
                        val targets = ArrayList<PartInstance>()
                        for (location in locations) {
                            for (instance in location.instances) {
                                // The instance that is the chosen part's own relationship is
                                // skipped, so it is neither cleared nor sent to the controller.
                                if (item.part().relationship() == instance) continue
                                if (addedShade)
                                    configuration.assemblyThemeInstance()
                                        .clearTarget(Modifiable.ModifiableType.ACCESSORIES, instance)
                                ids += instance.compatibility().targetId
                                targets += instance
                            }
                        }
                        // ids and targets are built in the same order, so each id lines up with
                        // its instance.
                        controller!!.addItemToConfiguration(configuration.instanceId(), item, ids, targets)
                    }
                    else -> throw IllegalArgumentException("Unsupported part type ${item.part().partType()}")
                }
            }
            PartChooserItemType.THEME_ITEM -> controller!!.addItemToConfiguration(
                configuration.instanceId(),
                item,
                d.first,
                d.second
            )
            else -> throw IllegalArgumentException("Unsupported item type ${item.type()}")
        }
    }

    /**
     * Runs attachSections for each configuration in list order; an exception from one
     * configuration stops the rest.
     */
    override fun attachSectionsTo(
        item: PartChooserItem,
        locations: List<ChooserSectionInfo>,
        configurations: List<Configuration>
    ) {
        for (c in configurations) attachSections(item, locations, c)
    }

    /**
     * Builds accessory sections. The old system needs no lookup and returns at once; the new
     * system reads the overridable assembly locations of the source and streams them into
     * sections.
     */
    override fun loadConfigurationsFor(
        info: PartLoadingInfo, configuration: Configuration
    ): Maybe<ChooserConfiguration> {
        if (!configuration.furniture().accessoryConfig().useNewSystem)
            // Each sorted (label, tag) pair becomes section i with one partial instance one level
            // above the stamp, located on the loaded id with a target built from the label; the
            // tag is passed as the section's string value.
            return Maybe.just(
                ChooserConfiguration.create(
                    ConfigurationType.ACCESSORIES,
                    info,
                    info.properties.mapIndexed { i, tuple ->
                        ChooserSectionInfo(
                            i,
                            listOf(
                                PartInstance.oldAccessorySystemPartial(
                                    PartInstance.PartLocation(
                                        info.stamp + 1,
                                        info.loadedId,
                                        PartInstance.PartTarget.fromAsList(info.loaded, tuple.first)
                                    )
                                )
                            ),
                            tuple.second,
                            Optional.absent(),
                            false
                        )
                    })
            )
        // get() throws when the furniture has no assembly id, so the new system requires one.
        val assemblyId = configuration.furniture().assemblyId().get()
        return when (info.origin) {
            PartLoadingOrigin.ACCESSORY, PartLoadingOrigin.STRUCTURE -> {
                val overridables =
                    (info.source as Modifiable).overridableTargets<AssemblyLocation>(
                        Modifiable.ModifiableType.ACCESSORIES,
                        *CommonUtils.toStringArray(info.targetNames)
                    )
                // filtered holds the overridable locations that match the loaded targets, and both
                // lists go to the source.
                val filtered = AssemblyLocation.filterOverridableTargets(overridables, info.targets)
                // BUFFER keeps every emitted location until toList collects them, and
                // AccessoriesSectionMapper turns the full list into one configuration.
                Flowable
                    .create(AssemblyLocationSource(overridables, info, filtered, assemblyId), BackpressureStrategy.BUFFER)
                    .toList()
                    .map(AccessoriesSectionMapper(info))
                    .toMaybe()
            }
            else -> throw IllegalArgumentException("Unsuported target type : ${info.origin}")
        }
    }

    /**
     * Pairs each section with its accessories, builds chooser entries from the pairs and converts
     * them with EmptyListProvider as the search item function.
     */
    override fun loadSearchResults(chooserConfiguration: ChooserConfiguration, configuration: Configuration): Single<SearchResult> {
        // The section stream is subscribed twice, once directly and once through concatMap; cache
        // replays the same emissions to both.
        val sectionObservable = Flowable.fromIterable(chooserConfiguration.sections).cache()
        // concatMap keeps section order, so the zip pairs each section with the accessories loaded
        // for that same section.
        val filteredItems = sectionObservable
            .zipWith(
                sectionObservable.concatMap(AccessorLocationMapper(configuration)),
                LocationAccessoriesPairer
            )
            .toList()
            .flatMapPublisher(PartChooserItemBuilder(configuration))
        return convertItems(chooserConfiguration, filteredItems, EmptyListProvider)
    }

    /**
     * Turns the tags of the catalog for the given shade ids into ordered search items: single tags
     * and tag groups, each followed by a separator, ending with a free-text item. Earlier
     * selections and the search string are restored from the shade search of the loading info.
     */
    fun buildSearchItems(
        configuration: Configuration,
        partLoadingInfo: PartLoadingInfo,
        shadeIds: Set<Long>
    ): List<SearchItem> {
        val list = ArrayList<ServerTagBase>()
        val perCategory = HashMap<String, ServerTag.ServerTags>()

        val cache = DataCaches.CacheAccess.tagCache

        // Load tags by category and in individual entries
        val allTags = cache.getTagsForCatalog(
            configuration.furniture().catalog(), shadeIds
        )
        // Tags with a category are grouped by categoryOrName into a ServerTags container; tags
        // without one stay as single entries.
        for (t in allTags) {
            if (!t.isCategorized)
                list.add(t)
            else {
                if (perCategory.containsKey(t.categoryOrName()))
                    perCategory[t.categoryOrName()]!!.add(t)
                else perCategory[t.categoryOrName()] = ServerTag.ServerTags(t)
            }
        }

        // Current shade search state for this loading info, read to restore selections.
        val search = controller!!.stateManager.shadeSearchFor(partLoadingInfo)
        val oldList: MutableList<ServerTagBase> =
            ArrayList()
        oldList.addAll(list)
        oldList.addAll(perCategory.values)
        // Single tags and groups are sorted together, so their order comes from ServerTagBase's
        // ordering rather than the load order.
        oldList.sort()
        val newList = ArrayList<SearchItem>()
        val categoryName = Model.instance().text(Strings.SEARCH_ITEM_ALL)
        // Positions are counted across all items: a single tag takes one, a group takes one plus
        // one per sub item, and each separator takes one. For a single tag then a group of 3 sub
        // items: tag 0, separator 1, group 2, separator 6, text item 7.
        var pos = 0
        for (base in oldList) {
            when (base.type()) {
                // Selections are looked up by position, so a change in tag order changes which
                // stored selection an item receives.
                ServerTagBase.ServerTagType.SIMPLE -> {
                    newList.add(
                        SearchItemBasic(base as ServerTag, pos++)
                            .also { it.loadSelection(search.selectedTagIdsForGroup((it.position))) }
                    )
                    newList.add(SearchItemSeparator(pos++))
                }
                ServerTagBase.ServerTagType.CATEGORIZED -> {
                    val container = base as ServerTag.ServerTags
                    val item = SearchItemMultiple(
                        configuration.furniture().catalog(), categoryName,
                        container.category(), pos++
                    )
                    item.addChoices(container.tags())
                    // Reserves a position for each sub item after the group's own position.
                    pos += item.subItems().size
                    item.loadSelection(search.selectedTagIdsForGroup((item.position)))
                    newList.add(item)
                    newList.add(SearchItemSeparator(pos++))
                }
                else -> throw IllegalArgumentException("Unsupported tag type : ${base.type()}")
            }
        }
        // The free-text item takes the last position and is never followed by a separator.
        newList.add(
            SearchItemString(Model.instance().text(Strings.SEARCH_STRING_LABEL), pos)
                .also { it.setValue(search.currentSearchString()) })
        return newList
    }

    /**
     * Builds shade sections from the zones of the source. A configuration without a dressing gives
     * an empty Maybe; the dressing id is passed to the zone source.
     */
    override fun loadConfigurationsOf(
        info: PartLoadingInfo, configuration: Configuration
    ): Maybe<ChooserConfiguration> {
        val dressing = configuration.furniture().getDressingId() // Make sure the configuration has a dressing
        if (!dressing.isPresent) return Maybe.empty()
        val dressingId = configuration.furniture().getDressingId().get()

        return when (info.origin) {
            PartLoadingOrigin.STRUCTURE, PartLoadingOrigin.ACCESSORY -> {
                // Target names narrow the overridable zones only in SHADE mode; other modes pass
                // an empty name list.
                val targetsToUse = if (info.loadingState == PoiSelector.PoiRenderMode.SHADE) {
                    CommonUtils.toStringArray(
                        info.targetNames
                    )
                } else emptyArray<String>()
                val overridables = ArrayList<Zone>()
                overridables.addAll(
                    (info.source as Modifiable).overridableTargets<Zone>(
                        Modifiable.ModifiableType.SHADES,
                        *targetsToUse
                    )
                )
                val filtered =
                    Zone.filterOverridableTargets(overridables, info.targets)
                // Zone guidance comes from the parent location of the source when it has one, and
                // is absent otherwise.
                val parentLocation = (info.source as Modifiable).parentLocation()
                val zonesGuidance = if (parentLocation.isPresent) parentLocation.get().zonesGuidance()
                else Optional.absent()
                // All zone sections are buffered and collected, then ShadesConfigurationMapper
                // builds the single configuration from them.
                Flowable
                    .create(ZoneSectionSource(overridables, info, filtered, dressingId),
                        BackpressureStrategy.BUFFER
                    )
                    .toList()
                    .map(ShadesConfigurationMapper(info, zonesGuidance))
                    .toMaybe()
            }
            else -> throw IllegalArgumentException("Cannot load shades for the given target : ${info.origin}")
        }
    }

    /**
     * Counts the parts that match the current shade search, summing a count per section that
     * passes the search filter; with no sections the count is 0.
     */
    override fun countPartsIn(
        chooserConfiguration: ChooserConfiguration, configuration: Configuration
    ): Single<Long> {
        if (chooserConfiguration.sections.isEmpty()) return Single.just(0L)
        val output = controller!!.stateManager.shadeSearchFor(chooserConfiguration.loadingInfo).simplifiedOutput()
        // flatMapSingle may finish sections in any order; the sum does not depend on it.
        return Flowable
            .fromIterable(chooserConfiguration.sections)
            .filter(ShadeSectionFilter(output))
            .flatMapSingle(ShadeLocationFlatMapper(configuration, output))
            .reduce(0L, LongSum)
    }

    /**
     * Loads the shades of every section that passes the search filter, groups each section's
     * shades by shade category, builds the search items from the shade ids of the instances, and
     * then sets the header photos and category filter of the result.
     */
    override fun loadFilteredSearchResults(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        surfaceToFill: Optional<BigDecimal>,
        applySearch: Boolean
    ): Single<SearchResult> {
        // Retrieve the pre-search output
        val output = if (applySearch)
            controller!!.stateManager.shadeSearchFor(chooserConfiguration.loadingInfo).simplifiedOutput()
        else ShadeSearch.ShadeSearchOutput.empty()
        // Cached because it feeds both the zip below and the shade lookup.
        val locationDataObservable = Flowable
            .fromIterable(chooserConfiguration.sections)
            .filter(ShadeSectionFilter(output))
            .cache()
        // concatMap keeps section order, so the zip pairs each section with its own shades.
        val shadesObservable =
            locationDataObservable.concatMap(ShadeLocationMapper(configuration, output, surfaceToFill))
        // Shades priced at zero are shown for rooms, or when hiding items without a price is not
        // enabled.
        val displayWithoutPrice = configuration.isRoom
                || !ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_THEME_WITHOUT_PRICE)
        val sections = locationDataObservable
            .zipWith(shadesObservable, LocationShadesPairer)
            .toList()
            .flatMapPublisher { compatible ->
                val shades = ArrayList<Shade>()
                // The shades of all sections are filled in one call before the per-section loop
                // reads their prices and categories.
                for (d in compatible) shades.addAll(d.second as Collection<Shade>)
                DataLayer.shades().fillShades(shades, FillMode.ALL, false)
                val entries = ArrayList<SectionEntry>()
                for (pair in compatible) {
                    val sectionInfo = pair.first as ChooserSectionInfo
                    val sectionShades = pair.second as List<Shade>
                    val sect = SectionEntry()
                    sect.section = Optional.of(sectionInfo)
                    // Display grouped data - either by categories or as a single group
                    val byCategoryId = LinkedHashMap<Long, PartChooserCategory>()
                    val directCatId = LinkedHashMap<Long, PartChooserCategory>()
                    val allCats = LinkedHashMap<Long, PartChooserCategory>()
                    var defaultCat: PartChooserCategory? = null
                    for (shade in sectionShades) {
                        // Skips shades whose price equals BigDecimal.ZERO when zero-priced items
                        // are hidden.
                        if (!displayWithoutPrice && shade.priceForPreparation() == BigDecimal.ZERO) continue
                        val displayed =
                            ModelConfiguration.displayShadeCategoriesInChoosers && !shade.shadeCategories()
                                .isEmpty()
                        // Categories are used only when the model configuration enables them and
                        // the shade has at least one; otherwise the shade goes into the shared
                        // default category under key -1.
                        if (displayed) {
                            // Create categories if necessary
                            for (category in shade.shadeCategories()) {
                                resolveCategoryFor(
                                    category,
                                    false,
                                    byCategoryId,
                                    directCatId,
                                    allCats
                                )
                            }
                        } else {
                            // The default category is created once and reused by every section in
                            // this pass.
                            if (defaultCat == null) {
                                val defaultPhrase = Model.instance().text(Strings.PART_CHOOSER_DEFAULT_CATEGORY)
                                defaultCat = PartChooserCategory(
                                    defaultPhrase
                                )
                            }
                            // -1 is the key for uncategorized shades in all three maps.
                            byCategoryId[-1L] = defaultCat
                            directCatId[-1L] = defaultCat
                            allCats[-1L] = defaultCat
                        }
                        // The shade is added to each category it belongs to directly, never to a
                        // parent reached only through resolveCategoryFor.
                        if (displayed) {
                            for (category in shade.shadeCategories()) {
                                directCatId[category.id()]!!.addItem(
                                    PartChooserItem(
                                        sectionInfo.index, shade
                                    )
                                )
                            }
                        } else directCatId[-1L]!!.addItem(
                            PartChooserItem(
                                sectionInfo.index, shade
                            )
                        )
                    }
                    // Only root categories are collected in allCats, so a section's items are its
                    // roots, or just the root matching the selected shade category.
                    sect.items.addAll(selectCategoryValues(allCats))
                    entries.add(sect)
                }
                Flowable.fromIterable(entries)
            }

        // The search items cover the shade ids of every instance in every section, with duplicates
        // removed by the ordered set.
        return convertItems(chooserConfiguration, sections) { partInstances ->
            val filtered = LinkedHashSet<Long>()
            for (instance in partInstances) filtered.addAll(
                DataLayer.shades().loadShadeIds(
                    configuration, instance
                )
            )
            buildSearchItems(configuration, chooserConfiguration.loadingInfo, filtered)
        }
            .map { chooserResult ->
                fillSections(
                    configuration,
                    loadItemsOf(chooserConfiguration, configuration, chooserResult.sections),
                    chooserResult.sections
                )
                // -2 is set when the search output has no category.
                chooserResult.setCategoryFilter(if (output.hasCategory()) output.categoryId()
                else -2L)
                chooserResult
            }
    }

    /**
     * Returns the chooser category for a shade category, creating it and its missing ancestors.
     * byId caches every category built in this pass, directChildren holds those that receive
     * shades directly, and categoriesById collects the roots. For C (id 7) under parent P (id 3):
     * C is created and recorded as direct, P is created as a parent and recorded as a root, then C
     * becomes P's sub category.
     */
    private fun resolveCategoryFor(
        shadeCategory: ShadeCategory,
        isParent: Boolean,
        byId: MutableMap<Long, PartChooserCategory>,
        directChildren: MutableMap<Long, PartChooserCategory>,
        categoriesById: MutableMap<Long, PartChooserCategory>
    ): PartChooserCategory {
        // A category met earlier is reused; if it was first created as a parent and now holds
        // shades directly, it is recorded in directChildren so the later item lookup finds it.
        if (byId[shadeCategory.id()] != null) {
            if (!isParent) directChildren[shadeCategory.id()] = byId[shadeCategory.id()]!!
            return byId[shadeCategory.id()]!!
        }
        val category = PartChooserCategory(shadeCategory)
        byId[shadeCategory.id()] = category
        if (!isParent) directChildren[shadeCategory.id()] = category
        // Only a newly created category is attached to its parent, so a sub category is added once
        // however many shades it holds.
        if (shadeCategory.parent().isPresent)
            resolveCategoryFor(
                shadeCategory.parent().get(),
                true,
                byId,
                directChildren,
                categoriesById
            ).addSubCategory(category)
        else categoriesById[shadeCategory.id()] = category
        return category
    }

    /**
     * Selected accessory items without matching against existing sections, so every found
     * accessory is returned as a new item.
     */
    private fun chooserItems(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration
    ): List<PartChooserItem> {
        return loadItems(chooserConfiguration, configuration, listOf())
    }

    /**
     * Returns the selected accessory of the first section that has one placed in the
     * configuration. With a matching chooser section the section's items with the same part id are
     * returned; without one a new item is built.
     */
    override fun loadItems(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        chooserSections: List<ChooserSection>
    ): List<PartChooserItem> {
        val items = ArrayList<PartChooserItem>()
        val sectionsMap = indexSectionsByNumber(chooserSections)
        // Holds the result of the latest lookup, so after the inner loop it is present only if it
        // broke on a found accessory.
        var accessory: Optional<*> = Optional.absent<Any>()
        for (sectionInfo in chooserConfiguration.sections) {
            for (accessoryInstance in sectionInfo.instances) {
                accessory = controller!!.stateManager.findPart(
                    configuration.instanceId(),
                    accessoryInstance,
                    ModelType.accessory,
                    true
                )
                if (!accessory.isPresent) continue
                val section = sectionsMap[sectionInfo.index]
                if (section == null) items.add(
                    PartChooserItem(
                        sectionInfo.index, (accessory.get() as FurniturePart)
                    )
                )
                else items.addAll(filterItemsById(section, (accessory.get() as FurniturePart).id()))
                // Only the first accessory found in a section is used.
                break
            }
            // Only the first section holding an accessory is used
            if (accessory.isPresent) return items
        }
        return items
    }

    /**
     * Like loadItems but for shades, and it collects the placed shade of every instance in every
     * section instead of stopping at the first.
     */
    override fun loadItemsOf(
        chooserConfiguration: ChooserConfiguration,
        configuration: Configuration,
        chooserSections: List<ChooserSection>
    ): List<PartChooserItem> {
        val items = ArrayList<PartChooserItem>()
        val sectionsMap = indexSectionsByNumber(chooserSections)
        for (sectionInfo in chooserConfiguration.sections) {
            for (shadeInstance in sectionInfo.instances) {
                val part = controller!!.stateManager.findPart(
                    configuration.instanceId(),
                    shadeInstance,
                    ModelType.shade,
                    true
                )
                if (!part.isPresent) continue
                val section = sectionsMap[sectionInfo.index]
                if (section == null) items.add(
                    PartChooserItem(
                        sectionInfo.index, (part.get() as FurniturePart)
                    )
                )
                else items.addAll(filterItemsById(section, (part.get() as FurniturePart).id()))
            }
        }
        return items
    }

    /**
     * Theme items without matching against existing sections.
     */
    private fun defaultChooserItems(): List<PartChooserItem> = itemsOf(listOf())

    /**
     * Returns the theme item only when every current configuration uses the same theme; one
     * differing theme, or no configurations, gives an empty list. Themes are always looked up in
     * section 0.
     */
    override fun itemsOf(chooserSections: List<ChooserSection>): List<PartChooserItem> {
        val configurations = ProjectState.currentConfigurations()
        val items = ArrayList<PartChooserItem>()
        val sectionsMap = indexSectionsByNumber(chooserSections)
        var theme: Optional<Theme> = Optional.absent()
        // The first configuration sets the theme and each later one is compared with it using
        // Optional equality.
        if (configurations.isNotEmpty())
            for (i in configurations.indices) {
                val configuration = configurations[i]
                if (i == 0) theme = configuration.themeInstance().theme()
                else if (theme != configuration.themeInstance().theme()) {
                    theme = Optional.absent()
                    break
                }
            }
        if (theme.isPresent) {
            val section = sectionsMap[0]
            if (section == null)
                items.add(PartChooserItem(0, theme.get()))
            else
                items.addAll(filterItemsById(section, theme.get().id()))
        }
        return items
    }

    /**
     * Sets the selected category of each section and returns whether any selection changed.
     * Sections are grouped by their chooser configuration in first-seen order, and product ranges
     * are used when any section is selectable.
     */
    override fun hasItems(sections: List<ChooserSection>): Boolean {
        val orderedChooserSections = LinkedHashMap<ChooserConfiguration, MutableList<ChooserSection>>()
        var useProductRanges = false
        for (section in sections) {
            // Several sections of the same configuration share one lookup of the parts already
            // placed.
            orderedChooserSections.getOrPut(section.configuration) { ArrayList() }.add(section)
            useProductRanges = useProductRanges || section.selectable
        }

        var changed = false
        for ((key, value) in orderedChooserSections) {
            var configuration: Optional<Configuration> = Optional.absent()
            // The configuration is found through the price service's state manager from the first
            // part id; the assignment inside the condition happens only when product ranges are
            // used and part ids exist.
            val shadesBySection = if (useProductRanges
                && key.loadingInfo.partIds.isNotEmpty()
                && ConfiguratorController.getPriceService().stateManager.currentChange
                    .findConfiguration(key.loadingInfo.partIds[0]).also { configuration = it }.isPresent
            ) {
                // Shade configurations are matched against all passed sections, not only this
                // group's.
                val presentItems = when (key.configurationType) {
                    ConfigurationType.ACCESSORIES -> chooserItems(key, configuration.get())
                    ConfigurationType.SHADES -> loadItemsOf(key, configuration.get(), sections)
                    ConfigurationType.THEMES -> defaultChooserItems()
                    else -> throw IllegalArgumentException("Unsupported configuration type : ${key.configurationType}")
                }
                indexShadesBySection(presentItems, false)
            } else null
            for (section in value) {
                var selectedCategory = Optional.absent<PartChooserCategory>()
                if (section.section.isPresent) {
                    // Without product ranges this map is null, so sectionTag starts null and only
                    // the default product range below can supply ids.
                    var sectionTag: Set<Long>? = shadesBySection?.get(section.section.get().index)
                    // A section with no placed shade categories falls back to the furniture's
                    // default product range, if the configuration was found.
                    if (sectionTag == null && configuration.isPresent) {
                        val defaultProductRange = configuration.get().furniture().defaultProductRangeId()
                        if (defaultProductRange.isPresent)
                            sectionTag = setOf(configuration.get().furniture().defaultProductRangeId().get())
                    }
                    if (sectionTag != null) {
                        // The first category id found in the section content wins, following the
                        // insertion order of the set.
                        for (productRange in sectionTag) {
                            selectedCategory = section.content.findById(productRange)
                            if (selectedCategory.isPresent) break
                        }
                    }
                }
                // Compared with CommonUtils.objectsEqual before overwriting, so a section whose
                // category stays the same does not mark a change.
                changed = changed || !CommonUtils.objectsEqual(section.selectedCategory, selectedCategory)
                section.selectedCategory = selectedCategory
            }
        }
        return changed
    }

    /**
     * Sets each section header's photo from the selected part of the same section number, or
     * absent when none was selected.
     */
    override fun fillSections(
        configuration: Configuration,
        selectedParts: Collection<PartChooserItem>,
        sections: List<ChooserSection>
    ) {
        val partsBySection = LinkedHashMap<Long, FurniturePart>()
        // When two selected items share a section number, the later one's part is used.
        for (selectedItem in selectedParts) partsBySection[selectedItem.sectionNumber()] = selectedItem.part()
        for (section in sections)
            // Sections without a header are skipped.
            if (section.header.isPresent)
                section.header.get().setPhoto(
                    partsBySection[section.header.get().sectionNumber()]?.photo() ?: Optional.absent()
                )
    }

    /**
     * Lists the categories of the section's own selected shades, including their parent
     * categories, in the order they were first met. Without section info, part ids or a found
     * configuration the list is empty.
     */
    override fun buildCategories(
        precomputedSelectedShades: Optional<List<PartChooserItem>>,
        section: ChooserSection
    ): List<PartChooserCategory> {
        if (!section.section.isPresent) return emptyList()
        val sectionInfo = section.section.get()
        val ordered = ArrayList<PartChooserCategory>()
        // A precomputed list is used as given; otherwise the selected shades are loaded for this
        // section only.
        val selectedShades = if (precomputedSelectedShades.isPresent)
            precomputedSelectedShades.get() else run {
            val partIds = section.configuration.loadingInfo.partIds
            if (partIds.isEmpty()) return emptyList()
            val optConfig = controller!!.stateManager.currentChange.findConfiguration(partIds[0])
            if (!optConfig.isPresent) return emptyList()
            loadItemsOf(section.configuration, optConfig.get(), listOf(section))
        }
        // Keep only the shades of this section
        val iterator = (selectedShades as MutableList<PartChooserItem>).iterator()
        // Removes other sections' items from the list in place, so a precomputed list passed by
        // the caller is changed too and must be mutable.
        while (iterator.hasNext()) if (iterator.next().sectionNumber() != sectionInfo.index.toLong())
            iterator.remove()
        // Parents are included so a shade in a sub category also selects its ancestors, as far as
        // they exist in the section content.
        indexShadesBySection(selectedShades, true)[sectionInfo.index]?.let {
            for (categoryId in it) {
                section.content.findById(categoryId).let { c ->
                    if (c.isPresent) ordered.add(c.get())
                }
            }
        }
        return ordered
    }

    /** Restricts the categories to the selected shade category when it is among them. */
    private fun selectCategoryValues(categories: Map<Long, PartChooserCategory>): Collection<PartChooserCategory> {
        // Read from the controller's state manager; when it is absent every category is returned.
        val category = controller!!.stateManager.shadeCategory
        if (category.isPresent) {
            val value = controller!!.stateManager.shadeCategory.get()
            // Only the passed values are compared, so a selected category that is not among them
            // leaves the full collection in place.
            for (candidate in categories.values) {
                val shadeCategory = candidate.shadeCategory
                if (shadeCategory != null && shadeCategory.id() == value.id()) {
                    return listOf(candidate)
                }
            }
        }
        return categories.values
    }

    /**
     * Theme choosers have a single section 0 with no instances and an empty string value; search
     * is enabled by the model configuration.
     */
    override fun loadConfigurations(partLoadingInfo: PartLoadingInfo): Maybe<ChooserConfiguration> {
        val sections = listOf(
            ChooserSectionInfo(0, emptyList(), "", Optional.absent(), ModelConfiguration.enableThemeSearch)
        )
        return Maybe.just(
            ChooserConfiguration(
                ConfigurationType.THEMES,
                sections,
                Optional.of(Model.instance().text(Strings.PART_CHOOSER_THEME_TITLE)),
                partLoadingInfo
            )
        )
    }

    /**
     * Counts themes for the first current configuration under the current search output; no
     * configurations give 0.
     */
    override fun countParts(chooserConfiguration: ChooserConfiguration): Single<Long> {
        val configurations = ProjectState.currentConfigurations()
        if (configurations.isEmpty()) {
            return Single.just(0L)
        }
        val output = controller!!.stateManager.shadeSearchFor(chooserConfiguration.loadingInfo).simplifiedOutput()

        val themes = DataLayer.dressingThemes()
        // The count source runs on the computation scheduler, off the caller's thread.
        return Single
            .create(CountSource<Theme>(
                themes, configurations[0], output))
            .subscribeOn(Schedulers.computation())
    }

    /**
     * Builds the theme chooser from the first current configuration. Themes matching the search
     * are turned into chooser items, filtered by price visibility, collected into one list and
     * converted to section entries.
     */
    override fun loadThemeSearchResults(chooserConfiguration: ChooserConfiguration): Single<SearchResult> {
        val configurations = ProjectState.currentConfigurations()
        if (configurations.isEmpty()) return Single.just(SearchResult(listOf(), listOf()))

        val c = configurations[0]
        // Same rule as in loadFilteredSearchResults: zero-priced themes are shown for rooms or
        // when hiding them is not enabled.
        val shouldDisplayPrice = c.isRoom
                || !ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_THEME_WITHOUT_PRICE)

        val output = controller!!.stateManager.shadeSearchFor(chooserConfiguration.loadingInfo).simplifiedOutput()
        val themes = DataLayer.dressingThemes()
        // toList then toFlowable passes the whole theme list as one emission to
        // ThemeListToSectionGroup.
        val filteredItems = themes
            .themes(c, output)
            .map(ThemeToChooserItem)
            .filter(PricedChooserItemFilter(shouldDisplayPrice))
            .toList()
            .toFlowable()
            .map(ThemeListToSectionGroup)
        // The search items come from the shade ids linked to the themes of the first
        // configuration, not from section instances; the lambda ignores its argument.
        return convertItems(chooserConfiguration, filteredItems) {
            val associatedShadeIds = DataLayer.getInstance()!!.dressingThemeLinks
                .associatedShadeIds(DataLayer.dressingThemes().themeIds(c))
            buildSearchItems(c, chooserConfiguration.loadingInfo, associatedShadeIds)
        }
            .map(CategoryIdApplier(output))
    }

    /**
     * Intermediate result of one section before convertItems turns it into a ChooserSection.
     */
    internal class SectionEntry {
        var section: Optional<ChooserSectionInfo> = Optional.absent()
        /**
         * Mutable because convertItems replaces the list while collapsing single categories.
         */
        var items: MutableList<PartChooserCategory> = ArrayList()
    }
}
