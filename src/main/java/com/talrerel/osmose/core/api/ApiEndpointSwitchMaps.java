/*
 * Assigns each listed enum constant a small positive case number, stored at the index given by
 * that constant's ordinal, so branching code can test a plain int instead of the constant itself.
 * Both arrays are written once, inside the static block, when the class is first initialized, and
 * afterwards are only read. Indexing with ordinal() yields 1 to 48 for listed cache types, 1 to 52
 * for listed endpoints, and 0 for any constant that has no line here. The two numbering schemes
 * are independent of each other, even where constant names match.
 */
package com.talrerel.osmose.core.api;

import com.talrerel.osmose.core.cache.DatabaseCache;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;

// Ordinal lookup tables for switches over table kinds and API endpoints.
public final class ApiEndpointSwitchMaps {
    /**
     * Allocated in the field initializer, which runs before the static block below, so the
     * assignments there have an array to write into; its length is the number of
     * DatabaseCache.CacheType constants. Although the field name mentions a table type, every
     * index written is a CacheType ordinal. If CacheType had, say, 50 constants, the 48
     * assignments below would leave two slots at the default 0.
     */
    public static final int[] $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table = new int[DatabaseCache.CacheType.values().length];
    /**
     * Not set at its declaration; as a static final field it is assigned exactly once, in the
     * static block, and only after the whole cache-type table has been filled.
     */
    public static final int[] $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint;

    static {
        // VERSION takes case 1 and the remaining cache types follow in the order written, so each
        // value from 1 to 48 goes to exactly one constant. A reader can therefore tell every
        // listed constant apart, and a lookup returning 0 means the constant has no line here.
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.VERSION.ordinal()] = 1;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ACCESSORIES.ordinal()] = 2;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_CONFIGURATIONS.ordinal()] = 3;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_LINKS.ordinal()] = 4;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_LOCATIONS.ordinal()] = 5;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_LOCATION_LINKS.ordinal()] = 6;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_THEMES.ordinal()] = 7;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ASSEMBLY_THEME_LINKS.ordinal()] = 8;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.CATALOGS.ordinal()] = 9;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.CATALOG_LANG_LINKS.ordinal()] = 10;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.CATEGORY_CAPTURE_LINK.ordinal()] = 11;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.CATEGORY_PREDEFINED_PROJECT_LINK.ordinal()] = 12;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.COLLECTIONS.ordinal()] = 13;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.COMMENTS.ordinal()] = 14;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.COMPANIES.ordinal()] = 15;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.DOCUMENTS.ordinal()] = 16;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.DRESSING_CONFIGURATION.ordinal()] = 17;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.DRESSING_SHADE_LINKS.ordinal()] = 18;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.DYNAMIC_FIELD_LINK.ordinal()] = 19;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ECOLIX_CONFIGURATION_MATCHING.ordinal()] = 20;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ECOLIX_OPTIONS.ordinal()] = 21;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.FURNITURES.ordinal()] = 22;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.FURNITURE_VARIANTS.ordinal()] = 23;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.FURNITURE_VARIANT_LINKS.ordinal()] = 24;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.HOMEPAGES.ordinal()] = 25;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.LANGS.ordinal()] = 26;
        // OPTION and OPTION_ITEM take 27 and 28 in this table, but their endpoint counterparts
        // OPTIONS and OPTION_ITEM take 31 and 32, because the endpoint list places POIS and PPOIS
        // ahead of them.
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.OPTION.ordinal()] = 27;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.OPTION_ITEM.ordinal()] = 28;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.POIS.ordinal()] = 29;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.PPOIS.ordinal()] = 30;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.PREDEFINED_PROJECT.ordinal()] = 31;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.PRICE_CONFIGURATION.ordinal()] = 32;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.PRICE_CONFIGURATION_LINK.ordinal()] = 33;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.PRODUCT_SHEET_FIELD.ordinal()] = 34;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.SERVER_CAPTURES.ordinal()] = 35;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.SHADES.ordinal()] = 36;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.SHADE_CATEGORIES.ordinal()] = 37;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.SHADE_CATEGORY_LINKS.ordinal()] = 38;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.STRUCTURES.ordinal()] = 39;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.TAGS.ordinal()] = 40;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.TAG_LINKS.ordinal()] = 41;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.THEMES.ordinal()] = 42;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.THEME_LINKS.ordinal()] = 43;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.TRENDS.ordinal()] = 44;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.USER_INFOS.ordinal()] = 45;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ZONES.ordinal()] = 46;
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.ZONE_LINKS.ordinal()] = 47;
        // CATEGORIES is listed last with 48 rather than in alphabetical position, so case numbers
        // cannot be inferred from enum names. A newly added CacheType constant simply reads 0,
        // while removing or renaming a constant named in this block breaks the block.
        $SwitchMap$com$talrerel$osmose$core$database$sync$tables$DatabaseTables$Table[DatabaseCache.CacheType.CATEGORIES.ordinal()] = 48;
        // Allocated only after all cache-type entries are written, with a length taken from
        // APIEndpoint.values(), so any endpoint without a line below reads 0.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint = new int[APIEndpoint.values().length];
        // Endpoint numbering restarts at 1 and is separate from the cache-type numbering above,
        // even for matching names. ACCESSORIES is 1 here but 2 in the first table, and VERSION is
        // 50 here but 1 there, so a number read from one array cannot be compared with a number
        // read from the other.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ACCESSORIES.ordinal()] = 1;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_CONFIGURATIONS.ordinal()] = 2;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_LINKS.ordinal()] = 3;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_LOCATIONS.ordinal()] = 4;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_LOCATION_LINKS.ordinal()] = 5;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_THEMES.ordinal()] = 6;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ASSEMBLY_THEME_LINKS.ordinal()] = 7;
        // QUOTE_CONNECTOR sits between the assembly and catalog entries and has no similarly named
        // entry in the first table. JSONS, SECURITY and TIME below are likewise endpoint-only,
        // which is why this table numbers 52 constants against 48 there.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.QUOTE_CONNECTOR.ordinal()] = 8;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATALOGS.ordinal()] = 9;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATALOG_LANG_LINKS.ordinal()] = 10;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATEGORIES.ordinal()] = 11;
        // Several endpoints are spelled differently from the cache type they parallel, such as
        // CATEGORY_CAPTURES_LINKS versus CATEGORY_CAPTURE_LINK, DYNAMIC_FIELD_LINKS versus
        // DYNAMIC_FIELD_LINK, OPTIONS versus OPTION and PRODUCT_SHEET_FIELDS versus
        // PRODUCT_SHEET_FIELD, so matching the two enums by exact name would miss them.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATEGORY_CAPTURES_LINKS.ordinal()] = 12;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.CATEGORY_PREDEFINED_PROJECT_LINK.ordinal()] = 13;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.COLLECTIONS.ordinal()] = 14;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.COMMENTS.ordinal()] = 15;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.COMPANIES.ordinal()] = 16;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.DOCUMENTS.ordinal()] = 17;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.DRESSING_CONFIGURATION.ordinal()] = 18;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.DRESSING_SHADE_LINKS.ordinal()] = 19;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.DYNAMIC_FIELD_LINKS.ordinal()] = 20;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ECOLIX_CONFIGURATION_MATCHING.ordinal()] = 21;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ECOLIX_OPTIONS.ordinal()] = 22;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.FURNITURES.ordinal()] = 23;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.FURNITURE_VARIANTS.ordinal()] = 24;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.FURNITURE_VARIANT_LINKS.ordinal()] = 25;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.HOMEPAGES.ordinal()] = 26;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.JSONS.ordinal()] = 27;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.LANGS.ordinal()] = 28;
        // Listing order alone decides each number: inserting a line above PPOIS would shift PPOIS
        // through ZONE_LINKS up by one, from 30..52 to 31..53, and raise the largest value in the
        // table beyond 52.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.POIS.ordinal()] = 29;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.PPOIS.ordinal()] = 30;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.OPTIONS.ordinal()] = 31;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.OPTION_ITEM.ordinal()] = 32;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.PREDEFINED_PROJECT.ordinal()] = 33;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.PRICE_CONFIGURATION.ordinal()] = 34;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.PRICE_CONFIGURATION_LINK.ordinal()] = 35;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.PRODUCT_SHEET_FIELDS.ordinal()] = 36;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.SECURITY.ordinal()] = 37;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.SERVER_CAPTURES.ordinal()] = 38;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.SHADES.ordinal()] = 39;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.SHADE_CATEGORIES.ordinal()] = 40;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.SHADE_CATEGORY_LINKS.ordinal()] = 41;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.STRUCTURES.ordinal()] = 42;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.TAGS.ordinal()] = 43;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.TAG_LINKS.ordinal()] = 44;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.THEMES.ordinal()] = 45;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.THEME_LINKS.ordinal()] = 46;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.TIME.ordinal()] = 47;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.TRENDS.ordinal()] = 48;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.USER_INFOS.ordinal()] = 49;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.VERSION.ordinal()] = 50;
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ZONES.ordinal()] = 51;
        // ZONE_LINKS closes the list at 52. Like ZONES at 51, it sits 5 higher than in the
        // cache-type table, where they are 46 and 47. The gap comes from the four endpoint-only
        // entries plus CATEGORIES, which is listed earlier here rather than last.
        $SwitchMap$com$talrerel$osmose$core$model$enums$api$APIEndpoint[APIEndpoint.ZONE_LINKS.ordinal()] = 52;
    }
}
