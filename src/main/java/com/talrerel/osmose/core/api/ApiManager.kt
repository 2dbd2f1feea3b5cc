/*
 * Syncs server data into local cache tables, one endpoint at a time. A lazily created singleton
 * keeps three pieces of shared state, all rebuilt by reloadApis from a fixed table of diff paths,
 * removal paths and fixed calls. The first is an ApiCallBatch per endpoint. The second is the
 * ordered list of endpoints fetched at initialization. The third is a per-cache flag saying
 * whether each batch is diffable. refreshApis must run before anything that reads a batch or that
 * list, and the companion's init block sets the endpoint-to-cache mapping that every table lookup
 * uses. syncEndpoint streams a call's rows and refresh dates into the endpoint's table, and
 * deleteRemoved deletes the rows and files that a removal payload lists.
 */
package com.talrerel.osmose.core.api

import com.google.common.base.Optional
import com.talrerel.osmose.core.exception.ValidationException
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.database2.DataCaches
import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.cache.tables.AbstractTable
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.database.RefreshDatesTransformer
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.enums.api.APIEndpoint
import com.talrerel.osmose.core.model.enums.api.ApiCallMode
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.enums.api.ApiType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Date
import com.talrerel.osmose.core.model.objects.server.Removable
import com.talrerel.osmose.core.db.ApiCallListener
import com.talrerel.osmose.core.support.ParallelTaskRunner
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.InstanceHolder
import com.talrerel.osmose.core.configuration.DataRequirement
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.function.Consumer

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.HashMap

/**
 * Implements ApiCallListener by handing each reported call to its endpoint's batch. The
 * constructor is private, so getInstance creates the only instance.
 */
class ApiManager private constructor() : ApiCallListener {
    override fun onApiCall(apiEndpoint: APIEndpoint, call: ApiCall, background: Boolean) {
        // getApiInfo uses a non-null assertion, so a call reported before refreshApis has filled
        // apiInfos throws a NullPointerException instead of being queued.
        getApiInfo(apiEndpoint).addCall(call, background)
    }

    /**
     * Starts as TALREREL but is overwritten on every reload from the configurator options.
     * reloadApis throws IllegalArgumentException for any mode other than TALREREL and HOME_BY_ME.
     */
    var apiMode = ApiMode.TALREREL
    /**
     * Holds one batch per APIEndpoint value once reloadApis has run. It is empty before that, and
     * each reload clears it and then refills it.
     */
    private val apiInfos: HashMap<APIEndpoint, ApiCallBatch> = HashMap()
    /**
     * The order matters: countStepsUntil sums steps along this order, and syncEndpoint treats the
     * last element as the end of the whole download.
     */
    private val initializationApis: MutableList<APIEndpoint> = mutableListOf()
    // Endpoints without a cache are stored under a null key
    val serverDiffConfiguration = HashMap<CacheType?, Boolean>()

    companion object {
        // Set once by getInstance and never replaced; refreshApis rebuilds the contents of this
        // same object.
        private var instance: ApiManager? = null
        // Filled once by the init block from CacheType. Among the endpoints in createApiInfo,
        // TIME, JSONS, SECURITY and QUOTE_CONNECTOR have no entry here. Lookups for them return
        // null, so the non-null assertions in deleteRemoved, getLastUpdate, getIdsAndLastUpdate
        // and the non-JSONS path of syncEndpoint throw for them.
        val cacheByEndpoint = HashMap<APIEndpoint, CacheType>()
        // Reverse of cacheByEndpoint, built at the end of the init block. It has one entry per
        // mapped cache because every cache in that block maps to a different endpoint.
        private val endpointByCache = HashMap<CacheType, APIEndpoint>()
        // Exposed to Java as listInitializationApis. It returns the live list, so it reflects the
        // latest reload and is empty before the first one.
        @JvmStatic @get:JvmName("listInitializationApis")
        val getInitializationApis: List<APIEndpoint>
            get() = getInstance().initializationApis
        // Hands out the singleton as a listener, creating it if needed. Its batches exist only
        // after refreshApis.
        @JvmStatic
        val api: ApiCallListener
            get() = getInstance()

        // Throws NullPointerException for an endpoint with no batch, which is every endpoint until
        // refreshApis has run.
        @JvmStatic
        fun getApiInfo(endpoint: APIEndpoint): ApiCallBatch {
            return getInstance().apiInfos[endpoint]!!
        }

        // Builds the unconfigured batch for one endpoint from a fixed table: a diff file path, a
        // removal file path, an optional fixed call and a display label. The cache type comes from
        // cacheByEndpoint and is null for endpoints without a table. An endpoint with no case
        // throws. Because reloadApis calls this for every APIEndpoint value, adding an enum
        // constant without a case here makes every reload fail.
        private fun createApiInfo(endpoint: APIEndpoint, background: Boolean): ApiCallBatch {
            val accessFile: String?
            val deleteFile: String?
            val apiCall: ApiCall?
            val translation: String
            when (endpoint) {
                APIEndpoint.CATALOGS -> {
                    accessFile = "catalogs/diff.json"
                    deleteFile = "catalogs/to_remove.json"
                    apiCall = null
                    translation = "Catalogs"
                }
                APIEndpoint.CATALOG_LANG_LINKS -> {
                    accessFile = "catalog_lang_links/diff.json"
                    deleteFile = "catalog_lang_links/to_remove.json"
                    apiCall = null
                    translation = "Catalog - lang links"
                }
                APIEndpoint.CATEGORIES -> {
                    accessFile = "categories/diff.json"
                    deleteFile = "categories/to_remove.json"
                    apiCall = null
                    translation = "Categories"
                }
                APIEndpoint.CATEGORY_CAPTURES_LINKS -> {
                    accessFile = "category_capture_links/diff.json"
                    deleteFile = "category_capture_links/to_remove.json"
                    apiCall = null
                    translation = "Category-captures links"
                }
                APIEndpoint.COLLECTIONS -> {
                    accessFile = "collections/diff.json"
                    deleteFile = "collections/to_remove.json"
                    apiCall = null
                    translation = "Collections"
                }
                APIEndpoint.DOCUMENTS -> {
                    accessFile = "documents/diff.json"
                    deleteFile = "documents/to_remove.json"
                    apiCall = null
                    translation = "Documents"
                }
                // The only endpoint in this table that has both file paths and a fixed GET call.
                APIEndpoint.COMMENTS -> {
                    accessFile = "comments/diff.json"
                    deleteFile = "comments/to_remove.json"
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "comments.json",
                        null,
                        null)
                    translation = "Comments"
                }
                APIEndpoint.COMPANIES -> {
                    accessFile = "companies/diff.json"
                    deleteFile = "companies/to_remove.json"
                    apiCall = null
                    translation = "Companies"
                }
                APIEndpoint.FURNITURE_VARIANTS -> {
                    accessFile = "furniture_variants/diff.json"
                    deleteFile = "furniture_variants/to_remove.json"
                    apiCall = null
                    translation = "Furniture variants"
                }
                APIEndpoint.FURNITURE_VARIANT_LINKS -> {
                    accessFile = "furniture_variant_links/diff.json"
                    deleteFile = "furniture_variant_links/to_remove.json"
                    apiCall = null
                    translation = "Furniture variant links"
                }
                APIEndpoint.FURNITURES -> {
                    accessFile = "furnitures/diff.json"
                    deleteFile = "furnitures/to_remove.json"
                    apiCall = null
                    translation = "Furnitures"
                }
                APIEndpoint.HOMEPAGES -> {
                    accessFile = "homepages/diff.json"
                    deleteFile = "homepages/to_remove.json"
                    apiCall = null
                    translation = "Homepages"
                }
                APIEndpoint.LANGS -> {
                    accessFile = "langs/diff.json"
                    deleteFile = "langs/to_remove.json"
                    apiCall = null
                    translation = "Langs"
                }
                APIEndpoint.OPTIONS -> {
                    accessFile = "options/diff.json"
                    deleteFile = "options/to_remove.json"
                    apiCall = null
                    translation = "Prices"
                }
                APIEndpoint.OPTION_ITEM -> {
                    accessFile = "option_items/diff.json"
                    deleteFile = "option_items/to_remove.json"
                    apiCall = null
                    translation = "Price items"
                }
                APIEndpoint.POIS -> {
                    accessFile = "point_of_informations/diff.json"
                    deleteFile = "point_of_informations/to_remove.json"
                    apiCall = null
                    translation = "POIS"
                }
                APIEndpoint.PPOIS -> {
                    accessFile = "photo_point_of_informations/diff.json"
                    deleteFile = "photo_point_of_informations/to_remove.json"
                    apiCall = null
                    translation = "PPOIS"
                }
                APIEndpoint.PRODUCT_SHEET_FIELDS -> {
                    accessFile = "product_sheet_fields/diff.json"
                    deleteFile = "product_sheet_fields/to_remove.json"
                    apiCall = null
                    translation = "Datasheet items"
                }
                APIEndpoint.STRUCTURES -> {
                    accessFile = "structures/diff.json"
                    deleteFile = "structures/to_remove.json"
                    apiCall = null
                    translation = "Structures"
                }
                APIEndpoint.TAGS -> {
                    accessFile = "tags/diff.json"
                    deleteFile = "tags/to_remove.json"
                    apiCall = null
                    translation = "Tags"
                }
                APIEndpoint.THEMES -> {
                    accessFile = "themes/diff.json"
                    deleteFile = "themes/to_remove.json"
                    apiCall = null
                    translation = "Themes"
                }
                APIEndpoint.THEME_LINKS -> {
                    accessFile = "theme_links/diff.json"
                    deleteFile = "theme_links/to_remove.json"
                    apiCall = null
                    translation = "Theme links"
                }
                APIEndpoint.TAG_LINKS -> {
                    accessFile = "tag_links/diff.json"
                    deleteFile = "tag_links/to_remove.json"
                    apiCall = null
                    translation = "Tag links"
                }
                APIEndpoint.DYNAMIC_FIELD_LINKS -> {
                    accessFile = "dynamic_fields/diff.json"
                    deleteFile = "dynamic_fields/to_remove.json"
                    apiCall = null
                    translation = "Datasheet item links"
                }
                APIEndpoint.PREDEFINED_PROJECT -> {
                    accessFile = "predefined_projects/diff.json"
                    deleteFile = "predefined_projects/to_remove.json"
                    apiCall = null
                    translation = "Predefined projects"
                }
                APIEndpoint.SERVER_CAPTURES -> {
                    accessFile = "captures/diff.json"
                    deleteFile = "captures/to_remove.json"
                    apiCall = null
                    translation = "Server captures"
                }
                APIEndpoint.PRICE_CONFIGURATION -> {
                    accessFile = "price_configurations/diff.json"
                    deleteFile = "price_configurations/to_remove.json"
                    apiCall = null
                    translation = "Price configurations"
                }
                APIEndpoint.PRICE_CONFIGURATION_LINK -> {
                    accessFile = "price_configuration_links/diff.json"
                    deleteFile = "price_configuration_links/to_remove.json"
                    apiCall = null
                    translation = "Price configuration links"
                }
                APIEndpoint.ASSEMBLY_CONFIGURATIONS -> {
                    accessFile = "accessorization/assembly_configurations/diff.json"
                    deleteFile = "accessorization/assembly_configurations/to_remove.json"
                    apiCall = null
                    translation = "Assembly configurations"
                }
                APIEndpoint.ASSEMBLY_LINKS -> {
                    accessFile = "accessorization/assembly_links/diff.json"
                    deleteFile = "accessorization/assembly_links/to_remove.json"
                    apiCall = null
                    translation = "Assembly links"
                }
                APIEndpoint.ASSEMBLY_LOCATIONS -> {
                    accessFile = "accessorization/locations/diff.json"
                    deleteFile = "accessorization/locations/to_remove.json"
                    apiCall = null
                    translation = "Assembly locations"
                }
                APIEndpoint.ASSEMBLY_LOCATION_LINKS -> {
                    accessFile = "accessorization/location_links/diff.json"
                    deleteFile = "accessorization/location_links/to_remove.json"
                    apiCall = null
                    translation = "Assembly location links"
                }
                APIEndpoint.ASSEMBLY_THEMES -> {
                    accessFile = "accessorization/themes/diff.json"
                    deleteFile = "accessorization/themes/to_remove.json"
                    apiCall = null
                    translation = "Assembly themes"
                }
                APIEndpoint.ASSEMBLY_THEME_LINKS -> {
                    accessFile = "accessorization/theme_links/diff.json"
                    deleteFile = "accessorization/theme_links/to_remove.json"
                    apiCall = null
                    translation = "Assembly theme links"
                }
                APIEndpoint.TRENDS -> {
                    accessFile = "trends/diff.json"
                    deleteFile = "trends/to_remove.json"
                    apiCall = null
                    translation = "Trends"
                }
                APIEndpoint.DRESSING_CONFIGURATION -> {
                    accessFile = "dressing_configurations/diff.json"
                    deleteFile = "dressing_configurations/to_remove.json"
                    apiCall = null
                    translation = "Dressing configurations"
                }
                APIEndpoint.SHADES -> {
                    accessFile = "shades/diff.json"
                    deleteFile = "shades/to_remove.json"
                    apiCall = null
                    translation = "Shades"
                }
                APIEndpoint.ECOLIX_OPTIONS -> {
                    accessFile = "ecolix/options/diff.json"
                    deleteFile = "ecolix/options/to_remove.json"
                    apiCall = null
                    translation = "Acme options"
                }
                APIEndpoint.ZONES -> {
                    accessFile = "zones/diff.json"
                    deleteFile = "zones/to_remove.json"
                    apiCall = null
                    translation = "Zones"
                }
                APIEndpoint.ZONE_LINKS -> {
                    accessFile = "zone_links/diff.json"
                    deleteFile = "zone_links/to_remove.json"
                    apiCall = null
                    translation = "Zone links"
                }
                APIEndpoint.CATEGORY_PREDEFINED_PROJECT_LINK -> {
                    accessFile = "category_predefined_project_links/diff.json"
                    deleteFile = "category_predefined_project_links/to_remove.json"
                    apiCall = null
                    translation = "Category-predefined projects links"
                }
                APIEndpoint.ACCESSORIES -> {
                    accessFile = "accessories/diff.json"
                    deleteFile = "accessories/to_remove.json"
                    apiCall = null
                    translation = "Accessories"
                }
                APIEndpoint.TIME -> {
                    // No diff or removal files; this endpoint is served only by its fixed call, as
                    // are VERSION, JSONS, USER_INFOS, SECURITY and QUOTE_CONNECTOR.
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "time/current.json",
                        null,
                        null)
                    translation = "Time"
                }
                APIEndpoint.VERSION -> {
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "version/current.json",
                        null,
                        null)
                    translation = "Version"
                }
                // Its response lists file URLs for other endpoints, which mapJsonToSteps turns
                // into those endpoints' calls.
                APIEndpoint.JSONS -> {
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "jsons.json",
                        null,
                        null)
                    translation = "JSONS"
                }
                APIEndpoint.SHADE_CATEGORY_LINKS -> {
                    accessFile = "shade_category_links/diff.json"
                    deleteFile = "shade_category_links/to_remove.json"
                    apiCall = null
                    translation = "Shade category links"
                }
                APIEndpoint.SHADE_CATEGORIES -> {
                    accessFile = "shade_categories/diff.json"
                    deleteFile = "shade_categories/to_remove.json"
                    apiCall = null
                    translation = "Shade categories"
                }
                APIEndpoint.DRESSING_SHADE_LINKS -> {
                    accessFile = "dressing_links/diff.json"
                    deleteFile = "dressing_links/to_remove.json"
                    apiCall = null
                    translation = "Dressing shade links"
                }
                APIEndpoint.ECOLIX_CONFIGURATION_MATCHING -> {
                    accessFile = "ecolix/configuration_matchings/diff.json"
                    deleteFile = "ecolix/configuration_matchings/to_remove.json"
                    apiCall = null
                    translation = "Acme configuration matching"
                }
                APIEndpoint.USER_INFOS -> {
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "user_info.json",
                        null,
                        null)
                    translation = "User infos"
                }
                // The only POST among the fixed calls in this table.
                APIEndpoint.SECURITY -> {
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.POST,
                        "security",
                        null,
                        null)
                    translation = "Security API"
                }
                APIEndpoint.QUOTE_CONNECTOR -> {
                    accessFile = null
                    deleteFile = null
                    apiCall = ApiCall(
                        ApiType.TALREREL,
                        ApiCallMode.GET,
                        "connectors/ecolix/quotes",
                        null,
                        null)
                    translation = "Cart connector"
                }
                else -> throw IllegalArgumentException("Unknown api type")
            }
            // The argument order must match the ApiCallBatch constructor: the removal path comes
            // after the label, and background is the cached-JSON flag that reloadApis passes in.
            return ApiCallBatch(
                cacheByEndpoint[endpoint],
                endpoint,
                accessFile,
                background,
                translation,
                deleteFile,
                apiCall)
        }

        @JvmStatic
        fun getInstance(): ApiManager {
            // The Elvis assignment keeps the first instance. A new object has empty maps until
            // refreshApis fills them.
            instance = instance ?: ApiManager()
            return instance!!
        }

        // Rebuilds all per-endpoint state in place, and the order of steps matters. Batches for
        // every endpoint come first, then the initialization order, then the diff flags. The diff
        // flags read the batches through getApiInfo and would throw if built earlier.
        fun reloadApis(apiManager: ApiManager) {
            with(apiManager) {
                // Clearing first means a reload never keeps batches, initialization entries or
                // diff flags from a previous mode.
                apiInfos.clear()
                initializationApis.clear()
                serverDiffConfiguration.clear()
                // The mode is re-read from the configurator only here, so a changed option takes
                // effect at the next reload.
                apiMode = ConfiguratorController.getOptions().apiMode
                // Used as each batch's background flag, and also decides whether JSONS leads the
                // initialization list.
                val useJsons = DataProviderHolder.infoProviderAccess.useCachedJson()
                APIEndpoint.values().forEach { endpoint: APIEndpoint ->
                    val apiInfo = createApiInfo(endpoint, useJsons)
                    // The mode decides which source types and extra calls each batch gets.
                    when (apiMode) {
                        // In TALREREL mode every batch gets the single TALREREL type.
                        ApiMode.TALREREL -> {
                            apiInfo.types.add(ApiType.TALREREL)
                        }
                        ApiMode.HOME_BY_ME -> {
                            when (endpoint) {
                                // FURNITURES gets two HBM types plus a FAKE call with no URL,
                                // tagged with the end type and added with background true. It does
                                // not get TALREREL.
                                APIEndpoint.FURNITURES -> {
                                    apiInfo.types.add(ApiType.HBM_FURNITURES)
                                    apiInfo.types.add(ApiType.HBM_FURNITURES_END)
                                    apiInfo.addCall(
                                        ApiCall(
                                            ApiType.HBM_FURNITURES_END,
                                            ApiCallMode.FAKE,
                                            null,
                                            null,
                                            null),
                                        true)
                                }
                                // CATEGORIES gets two GET calls, one per HBM type, both added with
                                // background true, and no TALREREL type. Existing HBM_CATEGORIES
                                // calls are dropped before the first one is added.
                                APIEndpoint.CATEGORIES -> {
                                    apiInfo.types.add(ApiType.HBM_CATEGORIES)
                                    apiInfo.removeCallsOf(ApiType.HBM_CATEGORIES)
                                    apiInfo.addCall(
                                        ApiCall(
                                            ApiType.HBM_CATEGORIES,
                                            ApiCallMode.GET,
                                            "https://bucket.example/data/appConfig/40/prod/furniture.json",
                                            null,
                                            null),
                                        true)
                                    apiInfo.types.add(ApiType.HBM_CATEGORIES_TRANSLATIONS)
                                    apiInfo.addCall(
                                        ApiCall(
                                            ApiType.HBM_CATEGORIES_TRANSLATIONS,
                                            ApiCallMode.GET,
                                            "https://platform.example/assets/locales/fr/translation.json",
                                            null,
                                            null),
                                        true)
                                }
                                else -> {
                                    // Every other endpoint keeps the TALREREL source even in
                                    // HOME_BY_ME mode.
                                    apiInfo.types.add(ApiType.TALREREL)
                                }
                            }
                        }
                        else -> {
                            throw IllegalArgumentException("Unsupported api mode : $apiMode")
                        }
                    }
                    apiInfos[endpoint] = apiInfo
                }
                // JSONS goes first. When the list is processed in order, the file URLs it returns
                // then replace other endpoints' calls before those endpoints run.
                if (useJsons) {
                    initializationApis.add(APIEndpoint.JSONS)
                }
                // These five entries appear in both modes, in this order, ahead of the
                // mode-specific endpoints.
                initializationApis.add(APIEndpoint.USER_INFOS)
                initializationApis.add(APIEndpoint.VERSION)
                initializationApis.add(APIEndpoint.LANGS)
                initializationApis.add(APIEndpoint.CATALOG_LANG_LINKS)
                initializationApis.add(APIEndpoint.CATALOGS)
                when (apiMode) {
                    ApiMode.TALREREL -> {
                        // Appends each required endpoint in enum order and skips those already
                        // listed; for example, a required LANGS is not added a second time.
                        APIEndpoint.values().forEach { apiEndpoint ->
                            if (apiEndpoint.isRequired() && !initializationApis.contains(apiEndpoint)) {
                                initializationApis.add(apiEndpoint)
                            }
                        }
                    }
                    // HOME_BY_ME uses a fixed tail of four endpoints instead of the required set.
                    ApiMode.HOME_BY_ME -> {
                        initializationApis.add(APIEndpoint.CATEGORIES)
                        initializationApis.add(APIEndpoint.FURNITURES)
                        initializationApis.add(APIEndpoint.DOCUMENTS)
                        initializationApis.add(APIEndpoint.COMPANIES)
                    }
                    else -> {
                        throw IllegalArgumentException("Unsupported api mode : $apiMode")
                    }
                }
                // Keyed by cache type, so all endpoints without a cache write to the same null
                // key, and the last of them in enum order sets its value.
                APIEndpoint.values().forEach { endpoint: APIEndpoint ->
                    serverDiffConfiguration[cacheByEndpoint[endpoint]] =
                        getApiInfo(endpoint).isDiffable
                }
            }
        }

        // Returns the mode set by the last reload, or TALREREL if no reload has run.
        @JvmStatic
        fun getCurrentApiMode(): ApiMode {
            return getInstance().apiMode
        }

        // Entry point for building or rebuilding all state. Call it before anything that reads
        // batches or the initialization list, and again after the API mode or the cached-JSON
        // setting changes, since both are read only during a reload.
        @JvmStatic
        fun refreshApis() {
            reloadApis(getInstance())
        }

        // Sums the totalSteps of the initialization endpoints that come before until, excluding
        // until itself. With an absent until, or one not in the list, it sums all of them. For a
        // list USER_INFOS, VERSION, LANGS and so on, with until = LANGS, the result is the
        // USER_INFOS batch's totalSteps plus the VERSION batch's.
        @JvmStatic
        fun countStepsUntil(until: Optional<APIEndpoint>): Int {
            return getInitializationApis.takeWhile { endpoint ->
                !(until.isPresent && endpoint == until.get())
            }.map(::getApiInfo).sumBy(ApiCallBatch::totalSteps)
        }

        // Narrows the download to the retry endpoint's cache when an endpoint is given and has a
        // table. Otherwise it passes absent, which also happens for endpoints such as TIME that
        // have no cache entry. onError goes straight to the caches' download.
        @JvmStatic
        fun clearCache(
            apiForRetry: Optional<APIEndpoint>,
            onError: Consumer<Throwable>) {
            val cacheToEmpty: Optional<CacheType> =
                if (apiForRetry.isPresent && cacheByEndpoint.containsKey(apiForRetry.get())) {
                    Optional.of(cacheByEndpoint[apiForRetry.get()]!!)
                } else {
                    Optional.absent()
                }
            with(DataCaches.databaseCaches) {
                download(cacheToEmpty, onError)
            }
        }

        // Groups file_url values by endpoint, appending in input order, so an endpoint spread over
        // several files keeps all of them. A row whose name APIEndpoint.from cannot resolve is
        // skipped. A row with no endpoint value throws NullPointerException at the assertion, and
        // a resolved endpoint without file_url throws IllegalArgumentException.
        private fun collectUrls(
            endpoints: List<ValueMap>,
            dest: MutableMap<APIEndpoint, MutableList<String>>
        ) {
            for (endpointMap in endpoints) {
                val endpointName = endpointMap.getString("endpoint")
                val endpoint = APIEndpoint.from(endpointName!!)
                if (endpoint != null) {
                    dest.getOrPut(endpoint, ::mutableListOf).add(
                        endpointMap.getString("file_url") ?: throw IllegalArgumentException("Cannot find file_url in json api")
                    )
                }
            }
        }

        // Waits for the whole JSONS response, rebuilds the calls of every endpoint it names, and
        // emits the step count of the JSONS call itself. The count check is on distinct endpoints,
        // not rows. For example, 30 rows covering 10 endpoints against 12 required fails with a
        // ValidationException, which errors the returned Single before any batch is changed.
        private fun mapJsonToSteps(
            apiManager: ApiManager, apiEndpoint: APIEndpoint, call: ApiCall, rawData: Flowable<ValueMap>
        ): Single<Int> {
            return rawData.toList().map { rawInfos: List<ValueMap> ->
                val urlsByEndpoint = mutableMapOf<APIEndpoint, MutableList<String>>()
                collectUrls(rawInfos, urlsByEndpoint)
                if (urlsByEndpoint.size < APIEndpoint.requiredApisCount()) {
                    throw ValidationException("Retrieved ${urlsByEndpoint.size} apis ("
                        + "${APIEndpoint.requiredApisCount()} required" + ")")
                }
                for ((endpoint, items) in urlsByEndpoint) {
                    getApiInfo(endpoint).replaceCalls(items)
                }
                getApiInfo(apiEndpoint).stepsFor(call)
            }
        }

        // Writes one call's rows into the endpoint's table and emits that call's step count on
        // success. The flags add extra work. prepare runs prepareRefresh before the writes. sync
        // runs prepareDownload after them and, for the last initialization endpoint, also sets the
        // download-finished flag.
        @JvmStatic
        fun syncEndpoint(
            apiEndpoint: APIEndpoint,
            call: ApiCall,
            rawData: Flowable<ValueMap>,
            date: Flowable<Date>,
            isRefresh: Boolean,
            prepare: Boolean,
            sync: Boolean
        ): Single<Int> {
            // JSONS has no cache entry, so it must branch off before the fetch below; that fetch
            // asserts a non-null cache type.
            if (apiEndpoint == APIEndpoint.JSONS) {
                return mapJsonToSteps(
                    getInstance(),
                    apiEndpoint,
                    call,
                    rawData
                )
            }
            with(getInstance()) {
                val cache = DataCaches.databaseCaches.fetch(cacheByEndpoint[apiEndpoint]!!)
                val databaseCache = DataProviderHolder.cachesAccess
                // A cache that is not an AbstractTable fails here with ClassCastException.
                val baseCache = cache as AbstractTable
                // Nothing is written until the returned Single is subscribed, and a requested
                // prepareRefresh completes before executeCall's rows start. The dates follow all
                // object rows through concatWith and share the same buffers: 2,500 rows plus one
                // date give buffers of 1,000, 1,000 and 501. With delayErrors false, the first
                // failed write ends the stream.
                val addCompletable = if (prepare) {
                    baseCache.prepareRefresh(apiMode, isRefresh, serverDiffConfiguration as Map<CacheType, Boolean>)
                } else {
                    Completable.complete()
                }
                // Objects and update dates are saved in batches of 1000, one batch at a time
                var result = addCompletable
                    .andThen(baseCache.executeCall(call, rawData))
                    .concatWith(date.compose(RefreshDatesTransformer(baseCache.directory)))
                    .buffer(1000)
                    .observeOn(Schedulers.computation())
                    .flatMapCompletable(DatabaseCache.TableWriteMapper(databaseCache, baseCache), false, 1)
                // prepareDownload runs only after every buffer has been written, and only when
                // sync is set.
                if (sync) {
                    result = result.andThen(baseCache.prepareDownload(apiMode, serverDiffConfiguration as Map<CacheType, Boolean>))
                }
                // indexOf gives -1 for an endpoint not in the list. That never equals size - 1
                // once reloadApis has added its fixed entries, so only the last listed endpoint
                // sets the flag.
                if (sync && getInitializationApis.indexOf(apiEndpoint) == getInitializationApis.size - 1) {
                    result = result.andThen(Completable.fromRunnable(DownloadFinishedMarker))
                }
                // The step count is computed now, when syncEndpoint is called, not at
                // subscription. It is emitted only if every write completes.
                return result.toSingleDefault(getApiInfo(apiEndpoint).stepsFor(call))
            }
        }

        // Zips two reads of the endpoint's table. The LastUpdateSource Single supplies the
        // List<Long> that becomes the pair's first element, and the observed last-update value
        // supplies the Long second. cache() makes a resubscription reuse the first last-update
        // result instead of reading again.
        fun getIdsAndLastUpdate(apiEndpoint: APIEndpoint): Single<Pair<List<Long>, Long>> {
            with(DataCaches.databaseCaches) {
                return fetch(cacheByEndpoint[apiEndpoint]!!).run {
                    val tableName = directory
                    val tableLastUpdate = DataProviderHolder.cachesAccess.observeLastUpdateDate(
                        Optional.of(tableName)).cache()
                    val updateDate = Single.create(DatabaseCache.LastUpdateSource(
                        DataProviderHolder.cachesAccess, directory))
                    Single.zip(updateDate, tableLastUpdate, PairCombiner)
                }
            }
        }

        // Each access builds a new Completable. The loader and the cached-JSON flag are read at
        // access time, not at subscription, and DataLayer.getInstance() must be non-null then. The
        // refresh task runs before the post-process mark, both on the computation scheduler.
        @JvmStatic @get:JvmName("runCleanup")
        val runCleanup: Completable
            get() = Completable.fromRunnable(InstanceHolder.CacheRefreshTask(
                    DataLayer.getLoader(DataLayer.getInstance()!!), DataProviderHolder.infoProviderAccess.useCachedJson()))
                .andThen(Completable.fromRunnable { DataCaches.databaseCaches.markPostProcessFinished() })
                .subscribeOn(Schedulers.computation())

        // Does the same table lookup as getIdsAndLastUpdate but returns only the cached
        // last-update read. It throws at the assertion for endpoints without a cache.
        @JvmStatic
        fun getLastUpdate(apiEndpoint: APIEndpoint): Single<Long> {
            with(DataCaches.databaseCaches) {
                return fetch(cacheByEndpoint[apiEndpoint]!!).run {
                    val tableName = directory
                    val tableLastUpdate = DataProviderHolder.cachesAccess.observeLastUpdateDate(Optional.of(tableName)).cache()
                    tableLastUpdate
                }
            }
        }

        // Passes straight through to ParallelTaskRunner.loadAndPrepare, so callers can stay on
        // ApiManager's static API.
        @JvmStatic
        fun downloadFiles(
            downloadMode: DataRequirement,
            downloadCallback: ParallelTaskRunner.ProgressListener
        ): Pair<Long, Single<Boolean>> {
            return ParallelTaskRunner.loadAndPrepare(downloadMode, downloadCallback)
        }

        // Each removal payload yields its own deletion. flatMapCompletable subscribes to them
        // without a concurrency limit, so several payloads can delete at once. The returned
        // Completable ends when all of them have finished or when any one fails.
        @JvmStatic
        fun deleteRemoved(
            apiEndpoint: APIEndpoint,
            toRemoveData: Flowable<ValueMap>
        ): Completable {
            return with(DataCaches.databaseCaches) {
                val linkedCache = fetch(cacheByEndpoint[apiEndpoint]!!)

                toRemoveData.flatMapCompletable { removableContent: ValueMap ->
                    val ids = removableContent.getDecimalList("ids")
                        .map { obj: BigDecimal -> obj.toLong() }
                    val toRemove = Removable(ids)
                    val locallyStored = DataProviderHolder.cachesAccess
                    val baseCache = linkedCache as AbstractTable
                    // Tables with headers first run LinkedRowDeleter, whose output is buffered
                    // without limit, and only then delete their own rows. Tables without headers
                    // delete their rows directly.
                    val deleteFiles = if (baseCache.headers.isEmpty()) null else
                        Flowable
                            .create(
                                DatabaseCache.LinkedRowDeleter(
                                    locallyStored,
                                    toRemove,
                                    baseCache),
                                BackpressureStrategy.BUFFER)
                    // getFiles runs here, when the payload arrives, not when the stream is
                    // subscribed.
                    val removableIds = Flowable
                        .fromIterable(baseCache.getFiles(toRemove.ids))
                    val rowsDeleted = if (deleteFiles == null)
                        locallyStored.deleteRowsByIds(
                            baseCache.directory,
                            toRemove.ids)
                    else
                        deleteFiles.concatWith(
                            locallyStored.deleteRowsByIds(
                                baseCache.directory,
                                toRemove.ids))
                    // flush runs at this point, before any of the deletion streams built above are
                    // subscribed.
                    baseCache.flush()
                    // Row counts and file-deletion results are merged and summed only to wait for
                    // every source to finish; ignoreElement discards the total.
                    rowsDeleted
                        .startWith(0L)
                        .mergeWith(
                            removableIds.map(DatabaseCache.FileDeleter.FILE_DELETER))
                        .reduce(0L, DatabaseCache.LongSum.SUM)
                        .ignoreElement()
                }
            }
        }

        // A Runnable so that syncEndpoint can append it through Completable.fromRunnable after the
        // last initialization endpoint's writes.
        object DownloadFinishedMarker : Runnable {
            override fun run() {
                DataProviderHolder.cachesAccess.setCacheStateFlag("is_api_download_finished")
            }
        }

        // Fixes the pair order for Single.zip: the first source's list comes first, then the
        // second source's value.
        object PairCombiner : BiFunction<List<Long>, Long, Pair<List<Long>, Long>> {
            override fun apply(ids: List<Long>, lastUpdate: Long): Pair<List<Long>, Long> {
                return Pair(ids, lastUpdate)
            }
        }

        // Runs once when the companion is first used. It runs after the maps above are created, so
        // it must stay below their declarations. Every CacheType needs a case; an unmatched one
        // throws, the class fails to initialize, and every ApiManager call then fails.
        init {
            for (type in CacheType.values()) {
                when (type) {
                    CacheType.VERSION -> cacheByEndpoint[APIEndpoint.VERSION] = type
                    CacheType.ACCESSORIES -> cacheByEndpoint[APIEndpoint.ACCESSORIES] = type
                    CacheType.ASSEMBLY_CONFIGURATIONS -> cacheByEndpoint[APIEndpoint.ASSEMBLY_CONFIGURATIONS] = type
                    CacheType.ASSEMBLY_LINKS -> cacheByEndpoint[APIEndpoint.ASSEMBLY_LINKS] = type
                    CacheType.ASSEMBLY_LOCATIONS -> cacheByEndpoint[APIEndpoint.ASSEMBLY_LOCATIONS] = type
                    CacheType.ASSEMBLY_LOCATION_LINKS -> cacheByEndpoint[APIEndpoint.ASSEMBLY_LOCATION_LINKS] = type
                    CacheType.ASSEMBLY_THEMES -> cacheByEndpoint[APIEndpoint.ASSEMBLY_THEMES] = type
                    CacheType.ASSEMBLY_THEME_LINKS -> cacheByEndpoint[APIEndpoint.ASSEMBLY_THEME_LINKS] = type
                    CacheType.CATALOGS -> cacheByEndpoint[APIEndpoint.CATALOGS] = type
                    CacheType.CATALOG_LANG_LINKS -> cacheByEndpoint[APIEndpoint.CATALOG_LANG_LINKS] = type
                    // Several names differ between the two enums; for example,
                    // CATEGORY_CAPTURE_LINK maps to CATEGORY_CAPTURES_LINKS and OPTION maps to
                    // OPTIONS.
                    CacheType.CATEGORY_CAPTURE_LINK -> cacheByEndpoint[APIEndpoint.CATEGORY_CAPTURES_LINKS] = type
                    CacheType.CATEGORY_PREDEFINED_PROJECT_LINK -> cacheByEndpoint[APIEndpoint.CATEGORY_PREDEFINED_PROJECT_LINK] = type
                    CacheType.COLLECTIONS -> cacheByEndpoint[APIEndpoint.COLLECTIONS] = type
                    CacheType.COMMENTS -> cacheByEndpoint[APIEndpoint.COMMENTS] = type
                    CacheType.COMPANIES -> cacheByEndpoint[APIEndpoint.COMPANIES] = type
                    CacheType.DOCUMENTS -> cacheByEndpoint[APIEndpoint.DOCUMENTS] = type
                    CacheType.DRESSING_CONFIGURATION -> cacheByEndpoint[APIEndpoint.DRESSING_CONFIGURATION] = type
                    CacheType.DRESSING_SHADE_LINKS -> cacheByEndpoint[APIEndpoint.DRESSING_SHADE_LINKS] = type
                    CacheType.DYNAMIC_FIELD_LINK -> cacheByEndpoint[APIEndpoint.DYNAMIC_FIELD_LINKS] = type
                    CacheType.ECOLIX_CONFIGURATION_MATCHING -> cacheByEndpoint[APIEndpoint.ECOLIX_CONFIGURATION_MATCHING] = type
                    CacheType.ECOLIX_OPTIONS -> cacheByEndpoint[APIEndpoint.ECOLIX_OPTIONS] = type
                    CacheType.FURNITURES -> cacheByEndpoint[APIEndpoint.FURNITURES] = type
                    CacheType.FURNITURE_VARIANTS -> cacheByEndpoint[APIEndpoint.FURNITURE_VARIANTS] = type
                    CacheType.FURNITURE_VARIANT_LINKS -> cacheByEndpoint[APIEndpoint.FURNITURE_VARIANT_LINKS] = type
                    CacheType.HOMEPAGES -> cacheByEndpoint[APIEndpoint.HOMEPAGES] = type
                    CacheType.LANGS -> cacheByEndpoint[APIEndpoint.LANGS] = type
                    CacheType.OPTION -> cacheByEndpoint[APIEndpoint.OPTIONS] = type
                    CacheType.OPTION_ITEM -> cacheByEndpoint[APIEndpoint.OPTION_ITEM] = type
                    CacheType.POIS -> cacheByEndpoint[APIEndpoint.POIS] = type
                    CacheType.PPOIS -> cacheByEndpoint[APIEndpoint.PPOIS] = type
                    CacheType.PREDEFINED_PROJECT -> cacheByEndpoint[APIEndpoint.PREDEFINED_PROJECT] = type
                    CacheType.PRICE_CONFIGURATION -> cacheByEndpoint[APIEndpoint.PRICE_CONFIGURATION] = type
                    CacheType.PRICE_CONFIGURATION_LINK -> cacheByEndpoint[APIEndpoint.PRICE_CONFIGURATION_LINK] = type
                    CacheType.PRODUCT_SHEET_FIELD -> cacheByEndpoint[APIEndpoint.PRODUCT_SHEET_FIELDS] = type
                    CacheType.SERVER_CAPTURES -> cacheByEndpoint[APIEndpoint.SERVER_CAPTURES] = type
                    CacheType.SHADES -> cacheByEndpoint[APIEndpoint.SHADES] = type
                    CacheType.SHADE_CATEGORIES -> cacheByEndpoint[APIEndpoint.SHADE_CATEGORIES] = type
                    CacheType.SHADE_CATEGORY_LINKS -> cacheByEndpoint[APIEndpoint.SHADE_CATEGORY_LINKS] = type
                    CacheType.STRUCTURES -> cacheByEndpoint[APIEndpoint.STRUCTURES] = type
                    CacheType.TAGS -> cacheByEndpoint[APIEndpoint.TAGS] = type
                    CacheType.TAG_LINKS -> cacheByEndpoint[APIEndpoint.TAG_LINKS] = type
                    CacheType.THEMES -> cacheByEndpoint[APIEndpoint.THEMES] = type
                    CacheType.THEME_LINKS -> cacheByEndpoint[APIEndpoint.THEME_LINKS] = type
                    CacheType.TRENDS -> cacheByEndpoint[APIEndpoint.TRENDS] = type
                    CacheType.USER_INFOS -> cacheByEndpoint[APIEndpoint.USER_INFOS] = type
                    CacheType.ZONES -> cacheByEndpoint[APIEndpoint.ZONES] = type
                    CacheType.ZONE_LINKS -> cacheByEndpoint[APIEndpoint.ZONE_LINKS] = type
                    CacheType.CATEGORIES -> cacheByEndpoint[APIEndpoint.CATEGORIES] = type
                    else -> throw IllegalArgumentException("Unsupported cache : $type")
                }
            }

            // Built from the finished forward map, so both directions hold the same pairs.
            for ((key, value) in cacheByEndpoint) {
                endpointByCache[value] = key
            }
        }
    }
}
