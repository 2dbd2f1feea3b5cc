/*
 * Caches catalog records from the server in a local SQL table named "catalogs" and reads them
 * back. During a sync, executeCall sends each incoming ValueMap through
 * CatalogMapper.toCatalogRow, which chooses translations, normalises enum-like strings and fills
 * one TypedContentValues per catalog. fetchCategories builds a query with QueryBuilder, optionally
 * joined to categories or filtered by catalog id, and reads the result through a positional list
 * of column types. The column order in createTable, the type list in fetchCategories and the keys
 * written by the mapper must be kept in step whenever a column changes.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Joiner
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.CategoryQueries
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs
import com.talrerel.osmose.core.model.objects.runtime.TranslationChoice
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.TranslationPossibilities
import com.talrerel.osmose.core.util.PhotoStyle
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import java.math.BigDecimal

/**
 * Table handler for catalogs, built on AbstractTable with the given cache manager and data layer
 * type, which also answers CategoryQueries lookups.
 */
class CatalogTable(cacheManager: DatabaseCache, type: DataLayer.DataLayerType?) : AbstractTable(cacheManager, type), CategoryQueries {

    /**
     * The schema has 72 columns. measurement_system is NOT NULL, so every insert must set it,
     * which the mapper does by falling back to METRIC. The option_number columns are TEXT, not
     * numeric.
     */
    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE catalogs (_id INTEGER PRIMARY KEY,name TEXT,short_name TEXT,description TEXT,furniture_description_tabs TEXT,visualization_mode TEXT,company_id INTEGER,catalog_photo_style TEXT,photo_style TEXT,accessories_photo_style TEXT,shades_photo_style TEXT,shade_categories_photo_style TEXT,x TEXT,y TEXT,z TEXT,currency TEXT,primary_category INTEGER,secondary_category INTEGER,datasheet BOOLEAN,extended_cells BOOLEAN,price_coefficient REAL,option_string_1 TEXT,option_string_2 TEXT,option_string_3 TEXT,option_string_4 TEXT,option_string_5 TEXT,option_number_1 TEXT,option_number_2 TEXT,option_number_3 TEXT,option_number_4 TEXT,option_number_5 TEXT,parametric_depth_default REAL,parametric_depth_max REAL,parametric_depth_min REAL,parametric_height_default REAL,parametric_height_max REAL,parametric_height_min REAL,parametric_width_default REAL,parametric_width_max REAL,parametric_width_min REAL,parametric_door_max_width REAL,parametric_door_min_width REAL,accessory_order TEXT,location_order TEXT,assembly_theme_order TEXT,capture_order TEXT,category_order TEXT,dressing_theme_order TEXT,furniture_order TEXT,furniture_variant_order TEXT,predefined_project_order TEXT,shade_order TEXT,shade_category_order TEXT,tag_order TEXT,zone_order TEXT,x_search_enabled BOOLEAN,x_search_name TEXT,y_search_enabled BOOLEAN,y_search_name TEXT,z_search_enabled BOOLEAN,z_search_name TEXT,name_search_enabled BOOLEAN,name_search_name TEXT,reference_search_enabled BOOLEAN,reference_search_name TEXT,collection_search_enabled BOOLEAN,collection_search_name TEXT,provider_search_enabled BOOLEAN,provider_search_name TEXT,measurement_system TEXT NOT NULL,language_preferred TEXT,language_fallback TEXT )")
        // Index used to look up catalogs by company without scanning the table.
        cacheManager.database.execute("CREATE INDEX catalogs_company_id_idx ON catalogs(company_id ASC)")
    }

    /**
     * In this method the table is only dropped through TableUtils, with ifExists passed along;
     * creating it again is left to createTable.
     */
    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(
            cacheManager.database,
            "catalogs",
            ifExists
        )
    }

    /**
     * Returns the same literal as the table name, "catalogs".
     */
    override val directory: String get() = "catalogs"

    /**
     * No extra headers. A new empty list is built on every access, so callers may change it
     * without affecting later reads.
     */
    override val headers: List<Pair<String, String>> get() = Lists.newArrayList()

    /**
     * The call argument is not used. Each emitted ValueMap becomes one TableInsert, lazily, as
     * items flow. An exception thrown by the mapper, such as a missing "id", ends the Flowable
     * with an error instead of skipping the item.
     */
    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> = content.map { CatalogMapper.toCatalogRow(it) }

    /**
     * With neither filter present, every catalog row is returned. The category filter and the
     * catalog id filter can be combined.
     */
    override fun fetchCategories(
        catalogId: Optional<Long>,
        foreignKeyId: Optional<Pair<CategoryQueries.CategoryScope, Long>>
    ): DataRow {
        // The query starts as a select of the catalogs columns from the catalogs table, and
        // filters are appended below before toString renders it.
        val queryBuilder = QueryBuilder.create(400)
            .selectColumns("catalogs", true)
            .from("catalogs")

        // The join is added only when a foreign key filter is given, so an unfiltered query keeps
        // catalogs that have no categories. Matching categories.catalog_id to catalogs._id yields
        // the catalog that owns the given category. For example, category 42 with catalog_id 7
        // returns the row for catalog 7.
        if (foreignKeyId.isPresent) {
            queryBuilder.innerJoin(
                QueryBuilder.Join(
                    "categories",
                    "catalog_id",
                    "catalogs",
                    "_id"
                )
            )
            val foreignKey = foreignKeyId.get()
            // CATEGORIES is the only scope handled. Any other scope throws
            // IllegalArgumentException before the query runs.
            when (foreignKey.first) {
                CategoryQueries.CategoryScope.CATEGORIES -> queryBuilder.whereLong(
                    "categories",
                    "_id",
                    foreignKey.second
                )
                else -> throw IllegalArgumentException("Unknow catalog foreign key type !")
            }
        }

        // Applied in addition to any category filter, so the row must satisfy both conditions.
        if (catalogId.isPresent) {
            queryBuilder.whereLong("catalogs", "_id", catalogId.get())
        }

        // The column types are read by position: 72 entries in the same order as the createTable
        // schema. Adding, removing or reordering a column means changing this list as well.
        // company_id is read as INT even though it is written with putLong, and the REAL columns
        // are read as BIG_DECIMAL.
        return this.cacheManager.database.query(
            queryBuilder.toString(),
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.INT,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING
        )
    }

    /**
     * A stateless converter from a server ValueMap to the insert for one catalogs row.
     */
    object CatalogMapper {

        /**
         * Works in three stages: it picks a translation choice, builds a helper for translated
         * fields, then writes every column. Enum-like strings go through safeFromValue and back
         * through serverValue, so only canonical values are stored.
         */
        fun toCatalogRow(catalog: ValueMap): TableInsert {
            val typedMapper = TypedContentValues()

            val rows = ArrayList<TypedContentValues>()
            // The id is mandatory. When it is absent, !! throws NullPointerException and no row is
            // produced.
            val id = catalog.getLong("id")!!
            // default_lang_id is optional. When it is missing, preferredLang stays null and the
            // language is chosen only from the available languages.
            val preferredId: Long? = catalog.getLong("default_lang_id")
            val preferredLang: String? =
                preferredId?.let { DataLayer.Accessors.langs().loadName(it) }
            // Combines the preferred language name with the languages available for this catalog
            // id.
            val possibilities = TranslationPossibilities(
                preferredLang,
                DataLayer.Accessors.langs().loadAvailableLanguages(id)
            )
            // The choice is driven by the user's language code, or by an empty string when none is
            // set.
            val translationChoice: TranslationChoice = possibilities.chooseTranslation(
                DataLayer.Accessors.userInfos().languageCode.or("")
            )
            // The helper resolves translated keys on this catalog according to the chosen
            // languages. It also holds keyToSearch state that is used later for currency and price
            // coefficient.
            val helper: AbstractTable.TranslatedItem =
                AbstractTable.forItem(
                    catalog,
                    translationChoice
                )
            // Any exception while reading or parsing the measurement system falls back to METRIC.
            // The column is NOT NULL, so a value must always be written.
            val measurementSystem: MeasurementSystem = try {
                MeasurementSystem.safeFromValue(
                    helper.getTranslation("measurement_system")
                )
            } catch (e: Exception) {
                MeasurementSystem.METRIC
            }

            typedMapper.putLong("_id", id)
            typedMapper.putString(
                "name",
                helper.findTranslation("name")
            )
            typedMapper.putString(
                "short_name",
                helper.findTranslation("short_name")
            )
            typedMapper.putString(
                "description",
                helper.findTranslation("description")
            )
            // Unknown tab values are dropped silently by catching IllegalArgumentException, and
            // the rest are joined with commas. For example, if three tabs arrive and the second is
            // rejected, "first,third" is stored. An empty list stores an empty string.
            val tabs = Lists.newArrayList<String>()
            for (serverFormat in catalog.getStringList("furniture_description_tabs")) {
                try {
                    tabs.add(FurnitureDescTabs.ServerTabs.safeFromValue(serverFormat).serverValue())
                } catch (e: IllegalArgumentException) {
                }
            }
            typedMapper.putString(
                "furniture_description_tabs",
                Joiner.on(",").join(tabs)
            )
            // When visualization_mode is missing, USE_COMPANY_VALUE is used. The value is parsed
            // and written back to store its canonical server form.
            val defaultMode: String = Mode3d.USE_COMPANY_VALUE.serverValue()
            typedMapper.putString(
                "visualization_mode",
                Mode3d.safeFromValue(
                    catalog.getStringOrDefault(
                        "visualization_mode",
                        defaultMode
                    )
                ).serverValue()
            )
            typedMapper.putLong(
                "company_id",
                catalog.getLong("company_id")
            )
            // The server value carries a "catalog_" prefix that is removed before parsing, so
            // "catalog_X" is parsed as "X". replace removes every occurrence, not only a leading
            // one.
            typedMapper.putString(
                "catalog_photo_style",
                PhotoStyle.safeFromValue(
                    catalog.getStringOrDefault("catalog_photo_scale_policy")
                        .replace("catalog_", "")
                ).serverValue()
            )
            // This policy has no prefix, so it is parsed as received.
            typedMapper.putString(
                "photo_style",
                PhotoStyle.safeFromValue(
                    catalog.getStringOrDefault("photo_scale_policy")
                ).serverValue()
            )
            // Same scheme as the catalog photo style, with the "shades_" prefix removed.
            typedMapper.putString(
                "shades_photo_style",
                PhotoStyle.safeFromValue(
                    catalog.getStringOrDefault("shades_photo_scale_policy")
                        .replace("shades_", "")
                ).serverValue()
            )
            typedMapper.putString(
                "accessories_photo_style",
                PhotoStyle.safeFromValue(
                    catalog.getStringOrDefault("accessories_photo_scale_policy")
                        .replace("accessories_", "")
                ).serverValue()
            )
            // The prefix removed here is the singular "shade_category_", while the key and column
            // use "shade_categories".
            typedMapper.putString(
                "shade_categories_photo_style",
                PhotoStyle.safeFromValue(
                    catalog.getStringOrDefault("shade_categories_photo_scale_policy")
                        .replace("shade_category_", "")
                ).serverValue()
            )
            // The axis labels x, y and z are translated texts resolved through the helper.
            typedMapper.putString(
                "x",
                helper.findTranslation("x")
            )
            typedMapper.putString(
                "y",
                helper.findTranslation("y")
            )
            typedMapper.putString(
                "z",
                helper.findTranslation("z")
            )
            // Currency and price coefficient use a two-step lookup: set helper.keyToSearch, then
            // selectSource returns the translated source that should hold that key, or null. If
            // there is no source, or its value is null, the default currency text from Model is
            // stored.
            val defaultCurrency = Model.instance().text(Strings.CURRENCY_DEFAULT)
            helper.keyToSearch = "currency"
            val currencyLocale = helper.selectSource()
            val currency =
                if (currencyLocale != null) currencyLocale.getStringOrDefault(
                    helper.keyToSearch,
                    defaultCurrency
                ) ?: defaultCurrency else defaultCurrency
            typedMapper.putString("currency", currency)
            typedMapper.putLong(
                "primary_category",
                catalog.getLong("primary_category_id")
            )
            typedMapper.putLong(
                "secondary_category",
                catalog.getLong("secondary_category_id")
            )
            // The flags default to false when the key is absent.
            typedMapper.putBoolean(
                "datasheet",
                catalog.getBoolean("datasheet", false)
            )
            typedMapper.putBoolean(
                "extended_cells",
                catalog.getBoolean("extended_cells", false)
            )
            // keyToSearch is set again before selectSource, because the helper still holds
            // "currency" from the previous lookup. When no source exists, the coefficient is 1.0.
            val defaultPriceCoefficient = BigDecimal.ONE
            helper.keyToSearch = "price_coefficient"
            val priceCoefficientLocale = helper.selectSource()
            val priceCoefficient =
                if (priceCoefficientLocale != null) priceCoefficientLocale.getDoubleOrDefault(
                    helper.keyToSearch,
                    defaultPriceCoefficient
                ) else defaultPriceCoefficient.toDouble()
            typedMapper.putDouble("price_coefficient", priceCoefficient)

            // The five option strings are copied as they are and may be null. The option numbers
            // below are also copied as strings, to match their TEXT columns.
            for (i in 1..5) {
                typedMapper.putString(
                    "option_string_$i",
                    catalog.getString("option_string_$i")
                )
            }
            for (i in 1..5) {
                typedMapper.putString(
                    "option_number_$i",
                    catalog.getString("option_number_$i")
                )
            }

            // The parametric limits are copied as doubles with no checks between min, default and
            // max, and are read back as BIG_DECIMAL.
            typedMapper.putDouble(
                "parametric_depth_default",
                (catalog.getDouble("parametric_depth_default"))
            )
            typedMapper.putDouble(
                "parametric_depth_max",
                (catalog.getDouble("parametric_depth_max"))
            )
            typedMapper.putDouble(
                "parametric_depth_min",
                (catalog.getDouble("parametric_depth_min"))
            )
            typedMapper.putDouble(
                "parametric_height_default",
                (catalog.getDouble("parametric_height_default"))
            )
            typedMapper.putDouble(
                "parametric_height_max",
                (catalog.getDouble("parametric_height_max"))
            )
            typedMapper.putDouble(
                "parametric_height_min",
                (catalog.getDouble("parametric_height_min"))
            )
            typedMapper.putDouble(
                "parametric_width_default",
                (catalog.getDouble("parametric_width_default"))
            )
            typedMapper.putDouble(
                "parametric_width_max",
                (catalog.getDouble("parametric_width_max"))
            )
            typedMapper.putDouble(
                "parametric_width_min",
                (catalog.getDouble("parametric_width_min"))
            )
            typedMapper.putDouble(
                "parametric_door_max_width",
                (catalog.getDouble("parametric_door_max_width"))
            )
            typedMapper.putDouble(
                "parametric_door_min_width",
                (catalog.getDouble("parametric_door_min_width"))
            )
            // Each sort order is parsed through SortingOrder and stored in its server form, so
            // every order column holds a canonical value.
            typedMapper.putString(
                "accessory_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("accessory_order")
                ).serverValue()
            )
            typedMapper.putString(
                "location_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("location_order")
                ).serverValue()
            )
            typedMapper.putString(
                "assembly_theme_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("assembly_theme_order")
                ).serverValue()
            )
            typedMapper.putString(
                "capture_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("capture_order")
                ).serverValue()
            )
            typedMapper.putString(
                "category_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("category_order")
                ).serverValue()
            )
            typedMapper.putString(
                "dressing_theme_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("dressing_theme_order")
                ).serverValue()
            )
            typedMapper.putString(
                "furniture_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("furniture_order")
                ).serverValue()
            )
            typedMapper.putString(
                "furniture_variant_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("furniture_variant_order")
                ).serverValue()
            )
            typedMapper.putString(
                "predefined_project_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("predefined_project_order")
                ).serverValue()
            )
            typedMapper.putString(
                "shade_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("shade_order")
                ).serverValue()
            )
            typedMapper.putString(
                "shade_category_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("shade_category_order")
                ).serverValue()
            )
            typedMapper.putString(
                "tag_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("tag_order")
                ).serverValue()
            )
            typedMapper.putString(
                "zone_order",
                SortingOrder.safeFromValue(
                    catalog.getStringOrDefault("zone_order")
                ).serverValue()
            )
            // The search flags use getBoolean without an explicit default, unlike datasheet and
            // extended_cells. Each label is resolved through the translation helper.
            typedMapper.putBoolean(
                "x_search_enabled",
                catalog.getBoolean("x_search_enabled")
            )
            typedMapper.putString(
                "x_search_name",
                helper.findTranslation("x_search_name")
            )
            typedMapper.putBoolean(
                "y_search_enabled",
                catalog.getBoolean("y_search_enabled")
            )
            typedMapper.putString(
                "y_search_name",
                helper.findTranslation("y_search_name")
            )
            typedMapper.putBoolean(
                "z_search_enabled",
                catalog.getBoolean("z_search_enabled")
            )
            typedMapper.putString(
                "z_search_name",
                helper.findTranslation("z_search_name")
            )
            typedMapper.putBoolean(
                "name_search_enabled",
                catalog.getBoolean("name_search_enabled")
            )
            typedMapper.putString(
                "name_search_name",
                helper.findTranslation("name_search_name")
            )
            typedMapper.putBoolean(
                "reference_search_enabled",
                catalog.getBoolean("reference_search_enabled")
            )
            typedMapper.putString(
                "reference_search_name",
                helper.findTranslation("reference_search_name")
            )
            typedMapper.putBoolean(
                "collection_search_enabled",
                catalog.getBoolean("collection_search_enabled")
            )
            typedMapper.putString(
                "collection_search_name",
                helper.findTranslation("collection_search_name")
            )
            typedMapper.putBoolean(
                "provider_search_enabled",
                catalog.getBoolean("provider_search_enabled")
            )
            typedMapper.putString(
                "provider_search_name",
                helper.findTranslation("provider_search_name")
            )
            // The value written is the one already resolved above, so a bad server value ends up
            // stored as the METRIC server value.
            typedMapper.putString(
                "measurement_system",
                measurementSystem.serverValue()
            )
            // Stores which preferred and fallback languages the translated texts were drawn from.
            typedMapper.putString(
                "language_preferred",
                translationChoice.preferredLanguage()
            )
            typedMapper.putString(
                "language_fallback",
                translationChoice.fallbackLanguage()
            )
            // The list holds exactly one entry, the single row for this catalog.
            rows.add(typedMapper)

            // The insert targets the "catalogs" table, matching the name used in createTable and
            // fetchCategories.
            return TableInsert("catalogs", rows)
        }
    }
}
