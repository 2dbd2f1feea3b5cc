package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.Photo
import com.talrerel.osmose.core.model.objects.server.ShadeCategory
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.util.PhotoStyle
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector
import io.reactivex.Maybe
import java.io.Serializable
import java.math.BigDecimal

interface PartChooserService {
    /**
     * Gathers chooser configurations.
     *
     * @param loadingInfo a set of pre-filled [PartChooserService.PartLoadingInfo] describing loading criteria
     * @return an optional [PartChooserService.ChooserConfiguration]
     */
    fun loadConfigurations(loadingInfo: PartChooserService.PartLoadingInfo): Maybe<PartChooserService.ChooserConfiguration>

    /**
     * Gathers chooser configurations for a [Configuration].
     *
     * @param loadingInfo a set of pre-filled [PartChooserService.PartLoadingInfo] describing loading criteria
     * @param configuration the current [Configuration]
     * @return an optional [PartChooserService.ChooserConfiguration]
     */
    fun loadConfigurationsFor(loadingInfo: PartLoadingInfo, configuration: Configuration): Maybe<ChooserConfiguration>

    /**
     * Performs a full search.
     *
     * @param chooserConfiguration a [PartChooserService.ChooserConfiguration] generated from a [PartChooserService.PartLoadingInfo]
     * @param configuration the current [Configuration]
     * @return a [PartChooserService.SearchResult] object, loaded lazily
     */
    fun loadSearchResults(chooserConfiguration: ChooserConfiguration, configuration: Configuration): io.reactivex.Single<SearchResult>

    /**
     * Performs a filtered search, that may be limited or not
     *
     * @param chooserConfiguration a [PartChooserService.ChooserConfiguration] generated from a [PartChooserService.PartLoadingInfo]
     * @param configuration the current [Configuration]
     * @param unitPrice an optional unit price.
     * @param isLimited is the search over all available parts, or only a limited set of them.
     * @return a [PartChooserService.SearchResult] object, loaded lazily
     */
    fun loadFilteredSearchResults(chooserConfiguration: ChooserConfiguration, configuration: Configuration, unitPrice: com.google.common.base.Optional<BigDecimal>, isLimited: Boolean): io.reactivex.Single<SearchResult>

    /**
     * Builds the categories of a [PartChooserService.ChooserSection] from the given items.
     *
     * @param items a collection of [PartChooserItem]
     * @param section a [PartChooserService.ChooserSection] object
     * @return a list of [PartChooserService.PartChooserCategory]s, collected synchronously
     */
    fun buildCategories(items: Optional<List<PartChooserItem>>, section: ChooserSection): List<PartChooserCategory>

    /**
     * Fills [PartChooserService.ChooserSection]s contained in a [PartChooserService.ChooserConfiguration].
     *
     * @param chooserConfiguration a [PartChooserService.ChooserConfiguration] generated from a [PartChooserService.PartLoadingInfo]
     * @param configuration the current [Configuration]
     * @return a list of [PartChooserItem]s, collected synchronously
     */
    fun loadItems(chooserConfiguration: ChooserConfiguration, configuration: Configuration, sections: List<ChooserSection>): List<PartChooserItem>

    /**
     * Getter for a filter object
     *
     * @return a `PartChooserFilter` object
     */
    fun getFilter(): PartChooserFilter

    fun loadFilter(selection: PoiSelector.PoiEntry, configuration: Configuration): PartChooserFilter

    /**
     * @param accessory the current [Accessory]
     * @param partId the ID of the part to load
     * @return a [PartChooserService.PartLoadingInfo] object
     */
    fun loadingInfoFor(accessory: Accessory, partId: Long): PartChooserService.PartLoadingInfo


    /**
     * A container for section definitions and the objects needed to fill them.
     */
    class ChooserConfiguration
        internal constructor(val configurationType: PartChooserService.ConfigurationType,
                            val sections: List<PartChooserService.ChooserSectionInfo>,
                            val header: Optional<String>,
                            val loadingInfo: PartChooserService.PartLoadingInfo) : Serializable {

        companion object FACTORY {
            fun create(configurationType: PartChooserService.ConfigurationType, partLoadingInfo: PartChooserService.PartLoadingInfo, sections: List<PartChooserService.ChooserSectionInfo>): PartChooserService.ChooserConfiguration {
                // An empty section list gives an absent header, which also avoids indexing
                // sections[0].
                val header = if (sections.isEmpty()) {
                    Optional.absent()
                } else {
                    headerFor(sections[0], sections.size == 1)
                }
                return PartChooserService.ChooserConfiguration(configurationType, sections, header, partLoadingInfo)
            }

            /**
             * The first section's guidance wins. A location name is used only when guidance is
             * absent, there is exactly one section, and the name is non-null and non-empty;
             * otherwise the result may stay absent.
             */
            internal fun headerFor(firstSection: PartChooserService.ChooserSectionInfo, singleSection: Boolean): Optional<String> {
                var header = firstSection.guidance
                if (!header.isPresent && singleSection) {
                    val sectionName = firstSection.locationName
                    if (sectionName != null && sectionName.isNotEmpty()) {
                        header = Optional.of(sectionName)
                    }
                }
                return header
            }
        }
    }

    /**
     * Initial description of a chooser section
     *
     * @property index the position of the section in the chooser
     * @property instances [PartInstance]s needed to fill the chooser section
     * @property locationName the name of the section as it will appear in the UI, if any.
     * @property guidance an optional guidance string
     * @property collapsed should the section be shown as collapsed in the UI ?
     */
    class ChooserSectionInfo
    constructor(val index: Int, val instances: List<PartInstance>, val locationName: String?, val guidance: Optional<String>, val collapsed: Boolean) : Serializable

    /**
     * A section definition arranged with additional content.
     */
    class ChooserSection(val configuration: PartChooserService.ChooserConfiguration,
                         val section: Optional<PartChooserService.ChooserSectionInfo>, val content: PartChooserService.PartChooserCategory) : Serializable, Comparable<PartChooserService.ChooserSection> {
        lateinit var header: Optional<PartChooserItem>
        var selectable = false
        val categories: MutableList<PartChooserService.PartChooserCategory> = ArrayList()
        private val flatCategories: MutableList<PartChooserService.PartChooserCategory> = ArrayList()
        var selectedCategory: Optional<PartChooserService.PartChooserCategory> = Optional.absent()
        val items: MutableSet<PartChooserItem> = LinkedHashSet()

        /**
         * Sections order by header first, then by content category. The header is lateinit and set
         * during init, so comparing is safe once construction ends.
         */
        override operator fun compareTo(other: PartChooserService.ChooserSection): Int {
            val headerComparison = CommonUtils.compareOptionals(header, other.header)
            return if (headerComparison == 0) {
                CommonUtils.compareNullable(content, other.content)
            } else {
                headerComparison
            }
        }

        /**
         * Only leaf categories are returned; a category with sub-categories contributes its
         * descendants instead of itself. Every visited category, leaf or not, gets this section as
         * parentSection. The linked set drops equal leaves while keeping first-seen order.
         */
        private fun flatten(category: PartChooserService.PartChooserCategory): Set<PartChooserService.PartChooserCategory> {
            category.parentSection = this
            val result: MutableSet<PartChooserService.PartChooserCategory> = LinkedHashSet()
            if (category.hasSubCategories()) {
                for (subCategory in category.getSubCategories()) {
                    result.addAll(flatten(subCategory))
                }
            } else {
                result.add(category)
            }
            return result
        }

        /**
         * This runs after the property initializers above, so flatCategories, categories and items
         * already exist when applySections fills them. The flat list is sorted first, so headers
         * and item order follow category order.
         */
        init {
            flatCategories.addAll(flatten(content))
            flatCategories.sort()
            applySections()
        }

        /**
         * Applies section headers to the items of this section's categories.
         *
         * A section header is only set when more than one section is defined.
         *
         * With the shade springboard enabled on a shades configuration, each category gets its own header instead.
         */
        private fun applySections() {
            // A section header item exists only when the configuration has more than one section
            // and this section carries info; with a single section, items get an absent header and
            // the chooser header comes from the configuration instead.
            val mainHeader: Optional<PartChooserItem> = if (configuration.sections.size > 1 && section.isPresent) {
                Optional.of(PartChooserItem(section.get().index, section.get().locationName))
            } else {
                Optional.absent()
            }
            header = mainHeader
            var itemCategoryIndex = 0
            for (category in flatCategories) {
                // With the shade springboard on a SHADES configuration, each category is added
                // once and its items take a per-category header built from the shade category
                // name; categories without a shade category give their items an absent header.
                // Otherwise every item takes the section-wide header.
                if (ModelConfiguration.enableShadeSpringboard && configuration.configurationType == ConfigurationType.SHADES) {
                    if (!categories.contains(category)) {
                        categories.add(category)
                        category.categoryHeader = if (category.shadeCategory != null) {
                            PartChooserItem(itemCategoryIndex, category.shadeCategory!!.name())
                        } else {
                            null
                        }
                        val categoryHeader = Optional.fromNullable(category.categoryHeader)
                        for (item in category.items) {
                            item.setSectionHeader(categoryHeader)
                        }
                    }
                } else {
                    for (item in category.items) {
                        item.setSectionHeader(header)
                    }
                }
                items.addAll(category.items)
                // The index counts every flat category, including those skipped as duplicates, so
                // a header index matches the category's position in the sorted flat list, not its
                // position in categories.
                itemCategoryIndex++
            }
        }

        /**
         * Equality uses only the header and the content category, matching compareTo and hashCode;
         * section info, items and selection state are ignored.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other == null || javaClass != other.javaClass) {
                return false
            }
            val that = other as PartChooserService.ChooserSection
            if (!CommonUtils.objectsEqual(header, that.header)) {
                return false
            }
            return CommonUtils.objectsEqual(content, that.content)
        }

        override fun hashCode(): Int {
            var hash = 0
            hash = CommonUtils.combineHash(hash, header)
            return CommonUtils.combineHash(hash, content)
        }

    }

    /**
     * A grouping construct holding part information.
     * Each part is wrapped up in a [PartChooserItem]
     *
     * @property type a [PartChooserService.PartChooserCategory.CategoryType]
     * @property id the backend ID for the category
     * @property selectable indicate whether or not the category can be selected in the chooser, to be used in displays
     * @property name the name of the category
     * @property fullName the full name, including parent names if needed
     * @param photo an optional photo, whose URL is kept in [photoUrl].
     */
    class PartChooserCategory private constructor(private val type: PartChooserService.PartChooserCategory.CategoryType,
                                                  val id: Long,
                                                  val selectable: Boolean,
                                                  val name: String,
                                                  val fullName: String,
                                                  photo: Optional<Photo>) : Serializable, Comparable<PartChooserService.PartChooserCategory> {
        var photoUrl: Optional<String>
        private val subCategories: ArrayList<PartChooserService.PartChooserCategory> = Lists.newArrayList()
        val items: MutableList<PartChooserItem> = ArrayList()
        var shadeCategory: ShadeCategory? = null
        var parentSection: PartChooserService.ChooserSection? = null
        var categoryHeader: PartChooserItem? = null

        /**
         * Shade categories are never selectable and keep their source shade category for ordering,
         * equality and photo style.
         */
        constructor(shadeCategory: ShadeCategory) : this(
                PartChooserService.PartChooserCategory.CategoryType.SHADE,
                shadeCategory.id(),
                false,
                shadeCategory.name(),
                shadeCategory.nameWithParents(),
                shadeCategory.photo()) {
            this.shadeCategory = shadeCategory
        }

        /**
         * Constructor for a default category
         */
        constructor() : this(
                PartChooserService.PartChooserCategory.CategoryType.DEFAULT,
                PartChooserService.PartChooserCategory.Companion.DEFAULT_ID,
                true, "", "",
                Optional.absent())

        /**
         * Constructor for a named default category
         */

        constructor(name: String) : this(PartChooserService.PartChooserCategory.CategoryType.DEFAULT,
                PartChooserService.PartChooserCategory.Companion.PARTS_WITH_CATEGORY_ID,
                false, name, name, Optional.absent()) {
        }

        /**
         * Categories order first by type ordinal, so every DEFAULT category sorts before every
         * SHADE category. Within a type, DEFAULT compares by name and SHADE by its shade category.
         */
        override fun compareTo(other: PartChooserService.PartChooserCategory): Int {
            var comparisonResult = CommonUtils.compareNullable<Int>(type.ordinal, other.type.ordinal)
            if (comparisonResult == 0) {
                when (type) {
                    PartChooserService.PartChooserCategory.CategoryType.DEFAULT -> comparisonResult = CommonUtils.compareStrings<Any>(name, other.name)
                    PartChooserService.PartChooserCategory.CategoryType.SHADE -> comparisonResult = CommonUtils.compareNullable(shadeCategory, other.shadeCategory)
                    else -> throw IllegalArgumentException("Unsupported category type : $type")
                }
            }
            return comparisonResult
        }

        /**
         * A category holds either items or sub-categories, never both; each add method throws
         * IllegalStateException once the other kind is present.
         */
        fun addItem(item: PartChooserItem) {
            if (!subCategories.isEmpty()) {
                throw IllegalStateException("Cannot add child item to part chooser category : this category already contains sub-categories")
            }
            items.add(item)
        }

        fun addItems(items: List<PartChooserItem>) {
            if (!subCategories.isEmpty()) {
                throw IllegalStateException("Cannot add child items to part chooser category : this category already contains sub-categories")
            }
            this.items.addAll(items)
        }

        fun addSubCategory(subCategory: PartChooserService.PartChooserCategory) {
            if (!items.isEmpty()) {
                throw IllegalStateException("Cannot add sub-category to part chooser category : this category already contains child items")
            }
            subCategories.add(subCategory)
        }

        fun getSubCategories(): List<PartChooserService.PartChooserCategory> {
            return subCategories
        }

        fun hasSubCategories(): Boolean {
            return !subCategories.isEmpty()
        }

        /**
         * The shade category's own photo style takes precedence; otherwise the catalog-wide style
         * for shade categories is used.
         */
        fun photoStyleFor(configuration: Configuration): PhotoStyle {
            if (shadeCategory != null) {
                return shadeCategory!!.photoStyle()
            }
            return configuration.furniture().catalog().shadeCategoriesPhotoStyle()
        }

                /**
                 * Depth-first search that returns this category on an id match, otherwise the
                 * first match among sub-categories in insertion order, or absent if none match.
                 */
                fun findById(itemId: Long): Optional<PartChooserService.PartChooserCategory> {
            if (id == itemId) {
                return Optional.of(this)
            }
            var itemCategory = Optional.absent<PartChooserService.PartChooserCategory>()
            for (category in subCategories) {
                itemCategory = category.findById(itemId)
                if (itemCategory.isPresent) {
                    break
                }
            }
            return itemCategory
        }

                /**
                 * Equality uses type, name and shade category only; id, fullName, items and
                 * sub-categories are ignored, so two categories with the same name compare equal
                 * even with different contents.
                 */
                override fun equals(`object`: Any?): Boolean {
            if (`object` == null || `object`.javaClass != javaClass) {
                return false
            }
            val that = `object` as PartChooserService.PartChooserCategory?
            return (CommonUtils.objectsEqual(type, that!!.type)
                    && CommonUtils.objectsEqual(name, that.name)
                    && CommonUtils.objectsEqual(shadeCategory, that.shadeCategory))
        }

        override fun hashCode(): Int {
            var hash = 0
            hash = CommonUtils.combineHash(hash, type)
            hash = CommonUtils.combineHash(hash, name)
            return CommonUtils.combineHash(hash, shadeCategory)
        }

        enum class CategoryType {
            DEFAULT, SHADE
        }

        companion object {
            /**
             * Negative ids mark categories that were not built from a backend shade category: -2
             * for the unnamed default, -3 for a named default.
             */
            val DEFAULT_ID = -2L
            private val PARTS_WITH_CATEGORY_ID = -3L
        }

        /**
         * The photo URL is resolved once at construction through the model's file lookup and stays
         * absent when there is no photo.
         */
        init {
            photoUrl = Optional.fromNullable(if (photo.isPresent) Model.files().filePathOrUrl(photo.get().url()) else null)
        }
    }

    enum class ConfigurationType {
        ACCESSORIES, SHADES, THEMES
    }

    class PartChooserFilter : Serializable {
                var type: FilterType? = null
        var loadingInfo = PartLoadingInfo()

        enum class FilterType {
            ACCESSORIES, ACCESSORY_SHADES, STRUCTURE_SHADES, THEMES, BOTH
        }
    }

    /**
     * A wrapper used to group information used when filling the Part Chooser.
     *
     * @property partIds a list of part ids to lookup
     * @property origin a [PartChooserService.PartLoadingInfo.PartLoadingOrigin] describing what triggered the search
     * @property source the original object that led to the generation of this [PartChooserService.PartLoadingInfo].
     */
    class PartLoadingInfo : Serializable {
                var partIds: List<Long> = ArrayList()
                var origin: PartChooserService.PartLoadingInfo.PartLoadingOrigin? = null
        var source: Any? = null
        var loadedId: Long = 0
        var stamp: Long = 0
        var loadingState: PoiSelector.PoiRenderMode? = null
        var loaded = false
        val targets: MutableList<PartInstance.PartTarget> = ArrayList()
        val properties: MutableList<Pair<String, String>> = ArrayList()

        enum class PartLoadingOrigin {
            ACCESSORY,
            CONFIGURATION,
            STRUCTURE
        }

        /**
         * Built fresh on each access, one compatibility name per target, in target order.
         */
        val targetNames: List<String>
            get() {
                val targetNames = Lists.newArrayListWithExpectedSize<String>(targets.size)
                for (target in targets) {
                    targetNames.add(target.targetForCompatibility())
                }
                return targetNames
            }

        /**
         * The hash omits loadingState, loaded and properties, consistent with equals, so these can
         * change without affecting use as a map key.
         */
        override fun hashCode(): Int {
            var result = 0
            result = CommonUtils.combineHash(result, partIds)
            result = CommonUtils.combineHash(result, origin)
            result = CommonUtils.combineHash(result, source)
            result = CommonUtils.combineHash(result, loadedId)
            result = CommonUtils.combineHash(result, stamp)
            result = CommonUtils.combineHash(result, targets)
            return result
        }

        /**
         * Two loading infos are equal only when part ids, origin, source, loaded id, stamp and
         * targets all match; a different stamp alone makes them unequal.
         */
        override fun equals(that: Any?): Boolean {
            if (this === that) {
                return true
            }
            if (that == null || javaClass != that.javaClass) {
                return false
            }
            val loadingInfo = that as PartChooserService.PartLoadingInfo?
            if (!CommonUtils.objectsEqual(partIds, loadingInfo!!.partIds)) {
                return false
            }
            if (!CommonUtils.objectsEqual(origin, loadingInfo.origin)) {
                return false
            }
            if (!CommonUtils.objectsEqual(source, loadingInfo.source)) {
                return false
            }
            if (!CommonUtils.objectsEqual(loadedId, loadingInfo.loadedId)) {
                return false
            }
            return if (!CommonUtils.objectsEqual(stamp, loadingInfo.stamp)) {
                false
            } else CommonUtils.objectsEqual(targets, loadingInfo.targets)
        }
    }

    /**
     * A container for items search.
     *
     * @property searchItems A search list of [SearchItem]s
     * @property sections The filled [ChooserSection]s
     * @property categoryFilter A selected category filter
     */
    class SearchResult
    /**
     * @param sectionData the filled [ChooserSection]s
     * @param searchItems a search list of [SearchItem]s
     */
    (sectionData: List<ChooserSection>, searchItems: List<SearchItem>) : Serializable {
        val searchItems: List<SearchItem>
                val sections: List<ChooserSection>
        var categoryFilter: Optional<Long> = Optional.absent()

        // Wraps the id so the filter becomes present; it cannot be cleared back to absent through
        // this setter.
        fun setCategoryFilter(categoryFilter: Long) {
            this.categoryFilter = Optional.of(categoryFilter)
        }

        init {
            this.searchItems = searchItems
            sections = sectionData
        }
    }

    /**
     * Item counting
     */
    fun countParts(chooserConfiguration: ChooserConfiguration): io.reactivex.Single<Long>

    fun loadThemeSearchResults(chooserConfiguration: PartChooserService.ChooserConfiguration): io.reactivex.Single<PartChooserService.SearchResult>

    fun fillSections(configuration: Configuration, items: Collection<PartChooserItem>, sections: List<PartChooserService.ChooserSection>)

    fun attachSections(item: PartChooserItem, sections: List<PartChooserService.ChooserSectionInfo>, configuration: Configuration)

    fun attachSectionsTo(item: PartChooserItem, sectionInfos: List<PartChooserService.ChooserSectionInfo>, configurations: List<Configuration>)

    fun itemsOf(sections: List<ChooserSection>): List<PartChooserItem>

    fun hasItems(sections: List<ChooserSection>): Boolean

    fun loadConfigurationsOf(loadingInfo: PartLoadingInfo, configuration: Configuration): Maybe<ChooserConfiguration>

    fun countPartsIn(chooserConfiguration: ChooserConfiguration,
                     configuration: Configuration): io.reactivex.Single<Long>

    fun loadItemsOf(chooserConfiguration: ChooserConfiguration,
                    configuration: Configuration,
                    sections: List<ChooserSection>): List<PartChooserItem>
}
