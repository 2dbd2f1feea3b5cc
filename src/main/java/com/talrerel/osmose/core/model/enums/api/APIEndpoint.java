/*
 * Maps the server's endpoint paths to constants, each carrying four fixed flags: whether the UI
 * needs it before browsing, whether its parser yields a List or a single object, whether it
 * handles diff logic and whether it can be loaded from a cached JSON file. The flags are read
 * through the accessors; ApiType.isList defers to isList() when its own value comes from the
 * endpoint. requiredApisCount tallies the required flag over all constants, and from turns a path
 * string into a constant or null.
 */
package com.talrerel.osmose.core.model.enums.api;

/**
 * The various API endpoints.
 */
public enum APIEndpoint {

  /**
   * Arguments follow the constructor order: required, isList, diffCompatible, jsonCompatible; most
   * entries set all four to true.
   */
  ACCESSORIES(true, true, true, true),
  ASSEMBLY_CONFIGURATIONS(true, true, true, true),
  ASSEMBLY_LINKS(true, true, true, true),
  ASSEMBLY_LOCATIONS(true, true, true, true),
  ASSEMBLY_LOCATION_LINKS(true, true, true, true),
  ASSEMBLY_THEMES(true, true, true, true),
  ASSEMBLY_THEME_LINKS(true, true, true, true),
  CATALOGS(true, true, true, true),
  CATALOG_LANG_LINKS(true, true, true, true),
  CATEGORIES(true, true, true, true),
  CATEGORY_CAPTURES_LINKS(true, true, true, true),
  CATEGORY_PREDEFINED_PROJECT_LINK(true, true, true, true),
  COLLECTIONS(true, true, true, true),
  /**
   * COMMENTS is required and list-parsed but not diff-compatible, so it is the one required list
   * endpoint without diff handling.
   */
  COMMENTS(true, true, false, true),
  COMPANIES(true, true, true, true),
  DOCUMENTS(true, true, true, true),
  DRESSING_CONFIGURATION(true, true, true, true),
  DRESSING_SHADE_LINKS(true, true, true, true),
  DYNAMIC_FIELD_LINKS(true, true, true, true),
  ECOLIX_CONFIGURATION_MATCHING(true, true, true, true),
  ECOLIX_OPTIONS(true, true, true, true),
  FURNITURES(true, true, true, true),
  FURNITURE_VARIANTS(true, true, true, true),
  FURNITURE_VARIANT_LINKS(true, true, true, true),
  HOMEPAGES(true, true, true, true),
  /**
   * JSONS is parsed as a list but is neither required, diff-compatible nor loadable from cached
   * JSON; from has no path that returns it.
   */
  JSONS(false, true, false, false),
  LANGS(true, true, true, true),
  OPTIONS(true, true, true, true),
  OPTION_ITEM(true, true, true, true),
  POIS(true, true, true, true),
  PPOIS(true, true, true, true),
  PREDEFINED_PROJECT(true, true, true, true),
  PRICE_CONFIGURATION(true, true, true, true),
  PRICE_CONFIGURATION_LINK(true, true, true, true),
  PRODUCT_SHEET_FIELDS(true, true, true, true),
  /**
   * Endpoints with every flag false are skipped by requiredApisCount, parsed as a single object
   * and excluded from diff and cached-JSON loading; of these four, only USER_INFOS is reachable
   * through from.
   */
  QUOTE_CONNECTOR(false, false, false, false),
  SECURITY(false, false, false, false),
  SERVER_CAPTURES(true, true, true, true),
  SHADES(true, true, true, true),
  SHADE_CATEGORIES(true, true, true, true),
  SHADE_CATEGORY_LINKS(true, true, true, true),
  STRUCTURES(true, true, true, true),
  TAGS(true, true, true, true),
  TAG_LINKS(true, true, true, true),
  THEMES(true, true, true, true),
  THEME_LINKS(true, true, true, true),
  TIME(false, false, false, false),
  TRENDS(true, true, true, true),
  USER_INFOS(false, false, false, false),
  /**
   * VERSION is required yet parsed as a single object and not diff-compatible, while still
   * loadable from cached JSON.
   */
  VERSION(true, false, false, true),
  ZONES(true, true, true, true),
  ZONE_LINKS(true, true, true, true);

  /**
   * Set once per constant in the constructor and never changed, so each flag is the same for the
   * whole run.
   */
  private final boolean required;
  private final boolean isList;
  private final boolean diffCompatible;
  private final boolean jsonCompatible;

  /**
   * Constructor.
   *
   * @param required      Whether the endpoint is required to properly render the UI.
   * @param isList        Whether the endpoint parser returns a List instead of a POJO.
   * @param diffCompatible Whether the endpoint handles diff logic or not.
   * @param jsonCompatible Whether the endpoint can be loaded from a JSON file.
   */
  APIEndpoint(boolean required, boolean isList, boolean diffCompatible, boolean jsonCompatible) {
    this.required = required;
    this.isList = isList;
    this.diffCompatible = diffCompatible;
    this.jsonCompatible = jsonCompatible;
  }

  public final boolean isList() {
    return isList;
  }

  public final boolean isRequired() {
    return required;
  }

  public final boolean isDiffCompatible() {
    return diffCompatible;
  }

  /**
   * The accessor name differs from the field: it reports jsonCompatible, the fourth constructor
   * argument.
   */
  public final boolean isCachedJsonCompatible() {
    return jsonCompatible;
  }

  /**
   * @return how many APIs are strictly required before allowing the user to browse his app.
   */
  public static int requiredApisCount() {
    // Recomputed on every call by walking values(); with the 52 constants here, the 5 whose
    // required flag is false (JSONS, QUOTE_CONNECTOR, SECURITY, TIME, USER_INFOS) are skipped,
    // giving 47.
    int requiredApisCount = 0;
    for (APIEndpoint endpoint : values()) {
      requiredApisCount += endpoint.required ? 1 : 0;
    }
    return requiredApisCount;
  }

  /**
   * @param endpoint Which endpoint to convert to its enum value ?
   * @return A enum value for given enpoint.
   */
  public static APIEndpoint from(String endpoint) {
    // A switch on a String throws NullPointerException when endpoint is null, and matching is
    // exact and case-sensitive, so "Zones" falls to the default.
    switch (endpoint) {
      case "accessories":
        return ACCESSORIES;
      case "accessorization/assembly_configurations":
        return ASSEMBLY_CONFIGURATIONS;
      case "accessorization/assembly_links":
        return ASSEMBLY_LINKS;
      case "accessorization/locations":
        return ASSEMBLY_LOCATIONS;
      case "accessorization/location_links":
        return ASSEMBLY_LOCATION_LINKS;
      case "accessorization/themes":
        return ASSEMBLY_THEMES;
      case "accessorization/theme_links":
        return ASSEMBLY_THEME_LINKS;
      case "catalogs":
        return CATALOGS;
      case "catalog_lang_links":
        return CATALOG_LANG_LINKS;
      case "categories":
        return CATEGORIES;
      case "category_capture_links":
        return CATEGORY_CAPTURES_LINKS;
      case "category_predefined_project_links":
        return CATEGORY_PREDEFINED_PROJECT_LINK;
      case "collections":
        return COLLECTIONS;
      case "comments":
        return COMMENTS;
      case "companies":
        return COMPANIES;
      case "homepages":
        return HOMEPAGES;
      case "langs":
        return LANGS;
      case "furnitures":
        return FURNITURES;
      case "furniture_variants":
        return FURNITURE_VARIANTS;
      case "furniture_variant_links":
        return FURNITURE_VARIANT_LINKS;
      // Several paths differ from the constant names: "dynamic_fields" gives DYNAMIC_FIELD_LINKS,
      // "captures" gives SERVER_CAPTURES and "dressing_links" gives DRESSING_SHADE_LINKS.
      case "dynamic_fields":
        return DYNAMIC_FIELD_LINKS;
      case "option_items":
        return OPTION_ITEM;
      case "options":
        return OPTIONS;
      case "predefined_projects":
        return PREDEFINED_PROJECT;
      // The "photo_" prefix separates PPOIS from POIS below; both strings end in
      // "point_of_informations", so each must be matched whole.
      case "photo_point_of_informations":
        return PPOIS;
      case "point_of_informations":
        return POIS;
      case "structures":
        return STRUCTURES;
      case "tags":
        return TAGS;
      case "tag_links":
        return TAG_LINKS;
      case "trends":
        return TRENDS;
      case "documents":
        return DOCUMENTS;
      case "version":
        return VERSION;
      case "themes":
        return THEMES;
      case "zones":
        return ZONES;
      case "theme_links":
        return THEME_LINKS;
      case "zone_links":
        return ZONE_LINKS;
      case "shades":
        return SHADES;
      case "shade_categories":
        return SHADE_CATEGORIES;
      case "shade_category_links":
        return SHADE_CATEGORY_LINKS;
      case "captures":
        return SERVER_CAPTURES;
      case "price_configurations":
        return PRICE_CONFIGURATION;
      case "price_configuration_links":
        return PRICE_CONFIGURATION_LINK;
      case "product_sheet_fields":
        return PRODUCT_SHEET_FIELDS;
      case "dressing_configurations":
        return DRESSING_CONFIGURATION;
      case "dressing_links":
        return DRESSING_SHADE_LINKS;
      case "user_infos":
        return USER_INFOS;
      case "ecolix/configuration_matchings":
        return ECOLIX_CONFIGURATION_MATCHING;
      case "ecolix/options":
        return ECOLIX_OPTIONS;
      // Unrecognized paths yield null rather than an exception, so callers must check the result
      // before reading its flags.
      default:
        return null;
    }
  }
}
