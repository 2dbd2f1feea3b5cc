/*
 * Holds one lazily built component per DataLayerType for a context: the enum's creator lambda
 * builds it on first request, and a HashMap keeps it for the context's lifetime. Typed properties
 * and the companion's shortcuts all route through getData and cast the result to the class that
 * the creator builds. The companion also keeps one process-wide current context, which callers
 * make with create and must install with setInstance before any shortcut is used. Components
 * receive the context in their constructor, so they can reach each other through its properties
 * and shortcuts.
 */
package com.talrerel.osmose.core.db

import com.talrerel.osmose.core.loaders.AccessoryCache
import com.talrerel.osmose.core.loaders.AssemblyLocationData
import com.talrerel.osmose.core.loaders.AssemblyThemeData
import com.talrerel.osmose.core.loaders.AssemblyThemeLinkData
import com.talrerel.osmose.core.loaders.ZoneLinkData
import com.talrerel.osmose.core.loaders.CatalogCache
import com.talrerel.osmose.core.loaders.CategoryData
import com.talrerel.osmose.core.loaders.CollectionData
import com.talrerel.osmose.core.loaders.DocumentDownloader
import com.talrerel.osmose.core.loaders.EcolixOptionLoader
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.loaders.FurnitureDynamicFieldLoader
import com.talrerel.osmose.core.loaders.FurnitureVariantLoader
import com.talrerel.osmose.core.loaders.OptionItemLinkLoader
import com.talrerel.osmose.core.loaders.OptionManagerLoader
import com.talrerel.osmose.core.loaders.PredefinedProjectLoader
import com.talrerel.osmose.core.loaders.PriceConfigurationData
import com.talrerel.osmose.core.loaders.PriceConfigurationLinkData
import com.talrerel.osmose.core.loaders.ProductSheetFieldData
import com.talrerel.osmose.core.loaders.ServerCaptureData
import com.talrerel.osmose.core.loaders.ShadeCategoryData
import com.talrerel.osmose.core.loaders.ShadeData
import com.talrerel.osmose.core.loaders.StructureData
import com.talrerel.osmose.core.loaders.ThemeLinkLoader
import com.talrerel.osmose.core.loaders.ThemeLoader
import com.talrerel.osmose.core.loaders.TranslationLoader
import com.talrerel.osmose.core.loaders.UserInfoCache
import com.talrerel.osmose.core.loaders.VersionCache
import com.talrerel.osmose.core.loaders.ZoneCache
import com.talrerel.osmose.core.configuration.loading.ConfigurationLoader
import com.talrerel.osmose.core.configuration.loading.ProjectDao
import com.talrerel.osmose.core.configuration.loading.TagStorage
import com.talrerel.osmose.core.capture.options.CaptureStore
import com.talrerel.osmose.core.datalayer.QueryContainer

/**
 * Root dependency injection context of the Osmose app.
 *
 * Data layer components are created on first access and cached for the lifetime of the context.
 */
class DataLayer private constructor(
    internal val dataProvider: QueryContainer,
    private val api: ApiCallListener,
) {
    // ========================
    //  = Accessors to sub members
    // ========================
    fun getData(dataLayerType: DataLayerType): CacheComponent {
        // A null lookup means the type has not been requested yet; the map never holds null values
        // because only creator results are put into it.
        var component = cache[dataLayerType]
        if (component == null) {
            // The component is stored before it is returned, so each DataLayerType is built once
            // per context; a creator that calls getData for its own type while constructing would
            // build a second instance, and the HashMap has no locking, so concurrent first access
            // can also create duplicates.
            val created = dataLayerType.creator(this)
            cache[dataLayerType] = created
            // component is a local var, so Kotlin can smart-cast it to non-null for the return
            // below once both branches have assigned it.
            component = created
        }
        // Example: two calls to getData(SHADES) give the identical ShadeData object; only the
        // first call runs ShadeData(this).
        return component
    }

    /**
     * Root dependency container data structure, populated in a lazy way
     */
    private val cache: MutableMap<DataLayerType, CacheComponent> = HashMap()

    /**
     * Instance holder created together with this [DataLayer].
     */
    private val loader: InstanceHolder = InstanceHolder(this)

    /**
     * Static accessors to the current [DataLayer] and its components.
     */
    companion object Accessors {
        /**
         * Currently installed context.
         */
        private var instance: DataLayer? = null

        // JvmStatic lets Java call this as a static method on DataLayer.
        @JvmStatic
        fun getInstance(): DataLayer? {
            // Returns null until a context has been installed with setInstance.
            return instance
        }

        // Passing null puts the companion back into the uninstalled state, which getInstance then
        // reports as null.
        @JvmStatic
        fun setInstance(instance: DataLayer?) {
            // Replacing the instance does not clear the old context's cache; components already
            // handed out keep pointing at the previous context.
            this.instance = instance
        }

        // api is private to DataLayer, but the companion is nested in the class, so it may read
        // the field and hand it out here.
        @JvmStatic
        fun getApi(coreContext: DataLayer): ApiCallListener {
            // Exposes the private api to code that has a context but lives outside the class.
            return coreContext.api
        }

        @JvmStatic
        fun getLoader(coreContext: DataLayer): InstanceHolder {
            // The holder is built with this context during construction, so it sees a context
            // whose later-declared fields may not yet be initialised.
            return coreContext.loader
        }

        /**
         * Creates a new [DataLayer]; the constructor itself is private.
         */
        @JvmStatic
        public fun create(dataProvider: QueryContainer, api: ApiCallListener): DataLayer {
            // The context is not installed as current; callers must pass it to setInstance for the
            // current accessors to see it.
            return DataLayer(dataProvider, api)
        }

        /**
         * Shortcut to [DataLayer.assemblyThemes] of the current context.
         */
        @JvmStatic
        fun currentAssemblyThemes(): AssemblyThemeData {
            // Every current shortcut uses !!, so calling it before setInstance, or after
            // setInstance(null), throws a NullPointerException.
            return getInstance()!!.assemblyThemes
        }

        /**
         * Shortcut to [DataLayer.options] of the current context.
         */
        @JvmStatic
        fun currentOptions(): OptionManagerLoader {
            // Goes through the options property, so it returns the same OptionManagerLoader that a
            // direct read of options on the current context gives.
            return getInstance()!!.options
        }

        @JvmStatic
        fun accessories(): AccessoryCache {
            return getInstance()!!.accessories
        }

        @JvmStatic
        fun catalogs(): CatalogCache {
            return getInstance()!!.catalogs
        }

        @JvmStatic
        fun categories(): CategoryData {
            // The cast must match the class built by the DataLayerType creator; pairing a type
            // with the wrong class fails here with a ClassCastException rather than at
            // construction.
            return getInstance()!!.getData(DataLayerType.CATEGORIES) as CategoryData
        }

        @JvmStatic
        fun configurations(): ConfigurationLoader {
            // Two reads here separated by a setInstance call can return components of two
            // different contexts.
            return getInstance()!!.configurations
        }

        @JvmStatic
        fun dressingThemes(): ThemeLoader {
            return getInstance()!!.dressingThemes
        }

        @JvmStatic
        fun documents(): DocumentDownloader {
            return getInstance()!!.documents
        }

        @JvmStatic
        fun environments(): CaptureStore {
            // The accessor name and the class differ: ENVIRONMENTS is backed by a CaptureStore, as
            // the creator in DataLayerType shows.
            return getInstance()!!.environments
        }

        @JvmStatic
        fun furnitures(): FurnitureDataSource {
            return getInstance()!!.furnitures
        }

        // Without @JvmStatic this is only reachable from Java through the Accessors companion
        // object, unlike most neighbouring accessors.
        fun langs(): TranslationLoader {
            // LANGS has no typed property on DataLayer, so this shortcut calls getData itself and
            // repeats the cast to TranslationLoader.
            return getInstance()!!.getData(DataLayerType.LANGS) as TranslationLoader
        }

        @JvmStatic
        fun localTags(): TagStorage {
            return getInstance()!!.localTags
        }

        // Also lacks @JvmStatic, so Java callers must go through the companion object.
        fun predefinedProject(): PredefinedProjectLoader {
            // PREDEFINED_PROJECT also has no typed property, so the cast here is the only place
            // that ties the type to PredefinedProjectLoader.
            return getInstance()!!.getData(DataLayerType.PREDEFINED_PROJECT) as PredefinedProjectLoader
        }

        @JvmStatic
        fun projects(): ProjectDao {
            return getInstance()!!.projects
        }

        // Also lacks @JvmStatic, so Java callers must go through the companion object.
        fun serverCaptures(): ServerCaptureData {
            // Reads the serverCaptures property, which shares the getData cache with every other
            // path to SERVER_CAPTURES.
            return getInstance()!!.serverCaptures
        }

        @JvmStatic
        fun shades(): ShadeData {
            return getInstance()!!.shades
        }

        @JvmStatic
        fun shadeCategories(): ShadeCategoryData {
            return getInstance()!!.shadeCategories
        }

        @JvmStatic
        fun userInfos(): UserInfoCache {
            // USER_INFOS has no typed property either, so callers outside the companion reach it
            // through getData with the same cast.
            return getInstance()!!.getData(DataLayerType.USER_INFOS) as UserInfoCache
        }

        @JvmStatic
        fun version(): VersionCache {
            return getInstance()!!.getData(DataLayerType.VERSION) as VersionCache
        }
    }

    // ========================
    //  = Utils
    // ========================
    public enum class DataLayerType (val creator: (DataLayer) -> CacheComponent) {
        /**
         * Each creator receives the owning DataLayer, so components can reach sibling components
         * through it.
         */
        ACCESSORIES({ AccessoryCache(it) }),
        ASSEMBLY_THEMES({ AssemblyThemeData(it) }),
        ASSEMBLY_THEME_LINKS({ AssemblyThemeLinkData(it) }),
        ASSEMBLY_LOCATIONS({ AssemblyLocationData(it) }),
        /**
         * Every creator must return a CacheComponent, which the compiler checks; the concrete
         * class is checked only later, by the casts in the getters.
         */
        CATALOGS({ CatalogCache(it) }),
        CATEGORIES({ CategoryData(it) }),
        COLLECTIONS({ CollectionData(it) }),
        CONFIGURATIONS({ ConfigurationLoader(it) }),
        DOCUMENTS({ DocumentDownloader(it) }),
        DRESSING_THEMES({ ThemeLoader(it) }),
        DRESSING_THEME_LINKS({ ThemeLinkLoader(it) }),
        DYNAMIC_FIELD_LINKS({ FurnitureDynamicFieldLoader(it) }),
        ECOLIX_OPTIONS({ EcolixOptionLoader(it) }),
        /**
         * Entry names need not match class names: ENVIRONMENTS builds a CaptureStore and
         * FURNITURE_VARIANT_LINKS a FurnitureVariantLoader, so a cast must follow the creator, not
         * the name.
         */
        ENVIRONMENTS({ CaptureStore(it) }),
        FURNITURES({ FurnitureDataSource(it) }),
        FURNITURE_VARIANT_LINKS({ FurnitureVariantLoader(it) }),
        LANGS({ TranslationLoader(it) }),
        LOCAL_TAGS({ TagStorage(it) }),
        OPTIONS({ OptionManagerLoader(it) }),
        OPTION_ITEMS({ OptionItemLinkLoader(it) }),
        /**
         * Types such as DYNAMIC_FIELD_LINKS, PRICE_CONFIGURATION_LINKS and ZONE_LINKS have no
         * typed property here; code that needs them calls getData with the matching cast.
         */
        PREDEFINED_PROJECT({ PredefinedProjectLoader(it) }),
        PRICE_CONFIGURATIONS({ PriceConfigurationData(it) }),
        PRICE_CONFIGURATION_LINKS({ PriceConfigurationLinkData(it) }),
        PRODUCT_SHEET_FIELDS({ ProductSheetFieldData(it) }),
        PROJECTS({ ProjectDao(it) }),
        SERVER_CAPTURES({ ServerCaptureData(it) }),
        SHADES({ ShadeData(it) }),
        SHADE_CATEGORIES({ ShadeCategoryData(it) }),
        STRUCTURES({ StructureData(it) }),
        USER_INFOS({ UserInfoCache(it) }),
        VERSION({ VersionCache(it) }),
        ZONE_LINKS({ ZoneLinkData(it) }),
        /**
         * Adding a component needs only a new entry with its creator, since getData looks creators
         * up through the enum value itself; a typed property or shortcut is optional.
         */
        ZONES({ ZoneCache(it) })
    }

    // ========================
    //  = CacheEntries
    // ========================

    val configurations: ConfigurationLoader
        get() = getData(DataLayerType.CONFIGURATIONS) as ConfigurationLoader

    /**
     * Each property delegates to getData, so repeated reads return the same cached component and
     * the first read constructs it.
     */
    val environments: CaptureStore
        get() = getData(DataLayerType.ENVIRONMENTS) as CaptureStore

    /**
     * Each read costs one HashMap lookup and one cast; the map is never cleared, so a caller may
     * keep the returned reference for as long as it keeps this context.
     */
    val optionItems: OptionItemLinkLoader
        get() = getData(DataLayerType.OPTION_ITEMS) as OptionItemLinkLoader

    val localTags: TagStorage
        get() = getData(DataLayerType.LOCAL_TAGS) as TagStorage

    /**
     * ProjectDao is reached both through this property and through the projects() shortcut, and
     * both return the same cached object for a given context.
     */
    val projects: ProjectDao
        get() = getData(DataLayerType.PROJECTS) as ProjectDao

    val options: OptionManagerLoader
        get() = getData(DataLayerType.OPTIONS) as OptionManagerLoader

    val ecolixOptions: EcolixOptionLoader
        get() = getData(DataLayerType.ECOLIX_OPTIONS) as EcolixOptionLoader

    val accessories: AccessoryCache
        get() = getData(DataLayerType.ACCESSORIES) as AccessoryCache

    /**
     * Nothing in DataLayer forces a component into existence: STRUCTURES is built only on the
     * first read of this property or a getData call for it.
     */
    val structures: StructureData
        get() = getData(DataLayerType.STRUCTURES) as StructureData

    val dressingThemes: ThemeLoader
        get() = getData(DataLayerType.DRESSING_THEMES) as ThemeLoader

    val assemblyThemeLinks: AssemblyThemeLinkData
        get() = getData(DataLayerType.ASSEMBLY_THEME_LINKS) as AssemblyThemeLinkData

    val assemblyLocations: AssemblyLocationData
        get() = getData(DataLayerType.ASSEMBLY_LOCATIONS) as AssemblyLocationData

    val collections: CollectionData
        get() = getData(DataLayerType.COLLECTIONS) as CollectionData

    val dressingThemeLinks: ThemeLinkLoader
        get() = getData(DataLayerType.DRESSING_THEME_LINKS) as ThemeLinkLoader

    val priceConfigurations: PriceConfigurationData
        get() = getData(DataLayerType.PRICE_CONFIGURATIONS) as PriceConfigurationData

    val assemblyThemes: AssemblyThemeData
        get() = getData(DataLayerType.ASSEMBLY_THEMES) as AssemblyThemeData

    val shades: ShadeData
        get() = getData(DataLayerType.SHADES) as ShadeData

    val productSheetFields: ProductSheetFieldData
        get() = getData(DataLayerType.PRODUCT_SHEET_FIELDS) as ProductSheetFieldData

    /**
     * The furnitures() shortcut reads this property on the current context, so both give one
     * FurnitureDataSource per context.
     */
    val furnitures: FurnitureDataSource
        get() = getData(DataLayerType.FURNITURES) as FurnitureDataSource

    val shadeCategories: ShadeCategoryData
        get() = getData(DataLayerType.SHADE_CATEGORIES) as ShadeCategoryData

    val catalogs: CatalogCache
        get() = getData(DataLayerType.CATALOGS) as CatalogCache

    val serverCaptures: ServerCaptureData
        get() = getData(DataLayerType.SERVER_CAPTURES) as ServerCaptureData

    val documents: DocumentDownloader
        get() = getData(DataLayerType.DOCUMENTS) as DocumentDownloader

    /**
     * Same cached instance as the version() shortcut, since both go through DataLayerType.VERSION.
     */
    val version: VersionCache
        get() = getData(DataLayerType.VERSION) as VersionCache

    /**
     * Construction order follows first access, not the order of the enum, so components must not
     * rely on a sibling having been built before them.
     */
    val zones: ZoneCache
        get() = getData(DataLayerType.ZONES) as ZoneCache
}
