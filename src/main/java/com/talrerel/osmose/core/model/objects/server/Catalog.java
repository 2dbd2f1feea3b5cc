/*
 * Holds one catalog's settings, which arrive as a mutable CatalogTempData and are copied by the
 * Catalog constructor into fields that are final, apart from the photo and the symbols font, which
 * have setters. During that copy, missing dimension names and a missing currency get localized
 * defaults, and AR mode falls back to the viewer when AR is unavailable. The constructor also
 * builds the search, parametric and sorting configurations from the temp's own sub-parts. Option
 * strings are parsed into OptionConfiguration, which keeps string and number field rules by
 * position, plus every extra action they name. Catalogs compare, hash and test equal by id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.TranslationChoice;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Identity is the id alone: equals, hashCode and compareTo all read getId only. Two instances with
 * the same id but different contents are therefore interchangeable in sets, maps and sorted
 * collections.
 */
public class Catalog implements PhotoableSingle, Serializable, Comparable<Catalog> {
  private final long id;
  public final TranslationChoice translationChoice;
  private final String name;
  private final String shortName;
  private final String description;
  private final List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs;
  private final Mode3d visualizationMode;
  private final int companyId;
  private final PhotoStyle catalogThumbnailPhotoStyle;
  private final PhotoStyle categoryPhotoStyle;
  private final PhotoStyle accessoriesPhotoStyle;
  private final PhotoStyle shadesPhotoStyle;
  private final PhotoStyle shadeCategoriesPhotoStyle;
  private final String xDimensionName;
  private final String yDimensionName;
  private final String zDimensionName;
  private final String currency;
  private final long primaryCategoryId;
  private final long secondaryCategoryId;
  private final boolean displayDatasheet;
  private final boolean displayExtendedCells;
  private final BigDecimal defaultPriceCoefficient;
  /**
   * Filled only by the constructor's ten add calls, which use positions 1 to 5 in each of the
   * string and number maps.
   */
  private final OptionConfiguration optionConfiguration = new OptionConfiguration();
  private final MeasurementSystem measurementSystem;
  private final CatalogSearchConfiguration searchConfiguration;
  private final ParametricConfiguration parametricConfiguration;
  private final ItemSorting itemSorting;
  /**
   * Not set by the constructor, so it stays absent until setSymbolsFontUrl is called.
   */
  private Optional<String> symbolsFont = Optional.absent();

  /**
   * Reads every value from the temp object in one pass. At the end it builds the search,
   * parametric and sorting configurations from the temp's searchTempData, parametricTempData and
   * sortingTempData, so those must be filled before this call.
   */
  public Catalog(final CatalogTempData catalogTempData) {
    this.id = catalogTempData.id;
    this.translationChoice = catalogTempData.translationChoice;
    this.name = catalogTempData.name;
    this.shortName = catalogTempData.shortName;
    this.description = catalogTempData.description;
    this.furnitureDescriptionTabs = catalogTempData.furnitureDescriptionTabs;
    // AR is requested but the configuration says it is unavailable, so the mode is downgraded to
    // VIEWER. The downgrade is written into the temp object too, so the caller's temp also reads
    // VIEWER afterwards.
    if (catalogTempData.visualizationMode == Mode3d.AR
        && !ModelConfiguration.isARAvailable) {
      catalogTempData.visualizationMode = Mode3d.VIEWER;
    }
    this.visualizationMode = catalogTempData.visualizationMode;
    this.companyId = catalogTempData.companyId;
    this.catalogThumbnailPhotoStyle = catalogTempData.catalogThumbnailPhotoStyle;
    this.categoryPhotoStyle = catalogTempData.categoryPhotoStyle;
    this.accessoriesPhotoStyle = catalogTempData.accessoriesPhotoStyle;
    this.shadesPhotoStyle = catalogTempData.shadesPhotoStyle;
    this.shadeCategoriesPhotoStyle = catalogTempData.shadeCategoriesPhotoStyle;
    // A null or empty name takes the localized default from Strings. The null test comes first so
    // isEmpty is never called on null. For example, after initAsEmpty the name is "" and the
    // default X label is used.
    this.xDimensionName =
        catalogTempData.xDimensionName == null || catalogTempData.xDimensionName.isEmpty()
            ? Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_X)
            : catalogTempData.xDimensionName;
    this.yDimensionName =
        catalogTempData.yDimensionName == null || catalogTempData.yDimensionName.isEmpty()
            ? Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_Y)
            : catalogTempData.yDimensionName;
    this.zDimensionName =
        catalogTempData.zDimensionName == null || catalogTempData.zDimensionName.isEmpty()
            ? Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_Z)
            : catalogTempData.zDimensionName;
    // Same fallback for the currency, which is why safeCurrency can return this field without
    // checking it again.
    this.currency =
        catalogTempData.currency == null || catalogTempData.currency.isEmpty()
            ? Model.instance().text(Strings.CURRENCY_DEFAULT)
            : catalogTempData.currency;
    this.primaryCategoryId = catalogTempData.primaryCategoryId;
    this.secondaryCategoryId = catalogTempData.secondaryCategoryId;
    this.displayDatasheet = catalogTempData.displayDatasheet;
    this.displayExtendedCells = catalogTempData.displayExtendedCells;
    this.defaultPriceCoefficient = catalogTempData.defaultPriceCoefficient;

    // Each option slot is parsed on its own. A slot that is null, malformed or unrecognized is
    // simply missing from the map, and the other slots still load. After initAsEmpty every slot is
    // "", which splits into a single element and is skipped.
    this.optionConfiguration.addStringConfiguration(catalogTempData.optionString1, 1);
    this.optionConfiguration.addStringConfiguration(catalogTempData.optionString2, 2);
    this.optionConfiguration.addStringConfiguration(catalogTempData.optionString3, 3);
    this.optionConfiguration.addStringConfiguration(catalogTempData.optionString4, 4);
    this.optionConfiguration.addStringConfiguration(catalogTempData.optionString5, 5);
    this.optionConfiguration.addNumberConfiguration(catalogTempData.optionNumber1, 1);
    this.optionConfiguration.addNumberConfiguration(catalogTempData.optionNumber2, 2);
    this.optionConfiguration.addNumberConfiguration(catalogTempData.optionNumber3, 3);
    this.optionConfiguration.addNumberConfiguration(catalogTempData.optionNumber4, 4);
    this.optionConfiguration.addNumberConfiguration(catalogTempData.optionNumber5, 5);

    this.measurementSystem = catalogTempData.measurementSystem;

    this.searchConfiguration = new CatalogSearchConfiguration(catalogTempData.searchTempData);
    this.parametricConfiguration =
        new ParametricConfiguration(catalogTempData.parametricTempData);
    this.itemSorting = new ItemSorting(catalogTempData.sortingTempData);
  }

  /* Getters */

  public String getName() {
    return this.name;
  }

  public String getShortName() {
    return this.shortName;
  }

  public String getDescription() {
    return this.description;
  }

  /**
   * Absent until setPhoto is called; the constructor does not set it.
   */
  private Optional<Photo> photo = Optional.absent();

  @Override
  public Optional<Photo> photo() {
    return this.photo;
  }

  @Override
  public void setPhoto(final Optional<Photo> photo) {
    this.photo = photo;
  }

  /**
   * Pairs the fixed type key "catalog" with the id, for example ("catalog", 12) for catalog 12.
   */
  @Override
  public Pair<String, Long> getFileableInfo() {
    return new Pair<>("catalog", this.getId());
  }

  public List<FurnitureDescTabs.ServerTabs> getFurnitureDescriptionTabs() {
    return this.furnitureDescriptionTabs;
  }

  public Mode3d getVisualizationMode() {
    return this.visualizationMode;
  }

  public PhotoStyle catalogThumbnailPhotoStyle() {
    return this.catalogThumbnailPhotoStyle;
  }

  public PhotoStyle categoryPhotoStyle() {
    return this.categoryPhotoStyle;
  }

  public PhotoStyle accessoriesPhotoStyle() {
    return this.accessoriesPhotoStyle;
  }

  public PhotoStyle shadesPhotoStyle() {
    return this.shadesPhotoStyle;
  }

  public PhotoStyle shadeCategoriesPhotoStyle() {
    return this.shadeCategoriesPhotoStyle;
  }

  public long getId() {
    return this.id;
  }

  public int getCompanyId() {
    return this.companyId;
  }

  public String xDimensionName() {
    return this.xDimensionName;
  }

  public String yDimensionName() {
    return this.yDimensionName;
  }

  public String zDimensionName() {
    return this.zDimensionName;
  }

  public final MeasurementSystem measurementSystem() {
    return this.measurementSystem;
  }

  public CatalogSearchConfiguration searchConfiguration() {
    return this.searchConfiguration;
  }

  public ParametricConfiguration parametricConfiguration() {
    return this.parametricConfiguration;
  }

  public ItemSorting sorting() {
    return this.itemSorting;
  }

  /**
   * Methode sécurisé contre les currency vides et {@code null}.
   *
   * <p>Dans {@link Strings}, la currency par défaut.
   *
   * @return currency non vide
   */
  public String safeCurrency() {
    return this.currency;
  }

  /**
   * {@link Model#correctedCurrency(Catalog)}
   */
  public String currency() {
    // Unlike safeCurrency, this is not read from the field; Model computes it from this catalog on
    // each call.
    return Model.instance().correctedCurrency(this);
  }

  public final long primaryBinding() {
    return this.primaryCategoryId;
  }

  public final boolean hasPrimaryBinding() {
    // Ids of zero or below count as no binding. initAsEmpty sets -1, so an empty catalog has no
    // binding.
    return this.primaryCategoryId > 0;
  }

  public final long secondaryBinding() {
    return this.secondaryCategoryId;
  }

  public final boolean hasSecondaryBinding() {
    // Same rule as the primary binding: only ids above zero count.
    return this.secondaryCategoryId > 0;
  }

  public final boolean datasheet() {
    return this.displayDatasheet;
  }

  public final boolean extendedCells() {
    return this.displayExtendedCells;
  }

  public BigDecimal priceCoefficient() {
    // A null coefficient is treated as 1, so multiplying a price by the result leaves the price
    // unchanged.
    if (this.defaultPriceCoefficient == null) {
      return BigDecimal.ONE;
    }
    return this.defaultPriceCoefficient;
  }

  public OptionConfiguration optionConfiguration() {
    return this.optionConfiguration;
  }

  public Optional<String> symbolsFontUrl() {
    // An empty URL is treated like an absent one, so callers get either a non-empty value or
    // absent.
    return this.symbolsFont.isPresent() && !this.symbolsFont.get().isEmpty()
        ? this.symbolsFont
        : Optional.absent();
  }

  public void setSymbolsFontUrl(final Optional<String> symbolsUrl) {
    this.symbolsFont = symbolsUrl;
  }

  @Override
  public boolean equals(final Object o) {
    // Compares the exact runtime class, so an instance of a subclass never equals a Catalog, even
    // with the same id.
    return o != null
        && o.getClass() == Catalog.class
        && ((Catalog) o).getId() == this.getId();
  }

  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits of the id. Distinct ids may share a hash, but equal ids
    // always hash the same, which matches equals.
    return (int) this.getId();
  }

  @Override
  public int compareTo(final Catalog o) {
    // Orders catalogs by ascending id and returns -1, 0 or 1; for example, id 3 compared with id 8
    // gives -1. Comparing the longs directly avoids the overflow that subtracting them and casting
    // to int could cause.
    final long rh = this.getId();
    final long lh = o.getId();
    return rh < lh ? -1 : rh == lh ? 0 : 1;
  }

  /**
   * Temporary value object to store all catalog information at construction.
   */
  public static final class CatalogTempData {
    public long id;
    public TranslationChoice translationChoice;
    public String name;
    public String shortName;
    public String description;
    public List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs;
    public Mode3d visualizationMode;
    public PhotoStyle catalogThumbnailPhotoStyle, categoryPhotoStyle, accessoriesPhotoStyle, shadesPhotoStyle,
        shadeCategoriesPhotoStyle;
    public int companyId;
    public String xDimensionName;
    public String yDimensionName;
    public String zDimensionName;
    public String currency;
    public long primaryCategoryId;
    public long secondaryCategoryId;
    public boolean displayDatasheet;
    public boolean displayExtendedCells;
    public BigDecimal defaultPriceCoefficient;
    public String optionString1;
    public String optionString2;
    public String optionString3;
    public String optionString4;
    public String optionString5;
    public String optionNumber1;
    public String optionNumber2;
    public String optionNumber3;
    public String optionNumber4;
    public String optionNumber5;
    public MeasurementSystem measurementSystem;

    // Sub configurations
    public final CatalogSearchConfiguration.CatalogSearchConfigurationTemp searchTempData =
        new CatalogSearchConfiguration.CatalogSearchConfigurationTemp();
    public final ParametricConfiguration.ParametricTempData parametricTempData =
        new ParametricConfiguration.ParametricTempData();
    public final ItemSorting.ItemSortingTempData sortingTempData =
        new ItemSorting.ItemSortingTempData();

    /**
     * Resets all values to empty defaults.
     */
    public final void initAsEmpty() {
      // An id of -1 marks no catalog, -1 for the company marks no company, and -1 for both
      // category ids makes hasPrimaryBinding and hasSecondaryBinding return false.
      this.id = -1;
      this.translationChoice = new TranslationChoice(null, null);
      this.name = "";
      this.shortName = "";
      this.description = "";
      this.furnitureDescriptionTabs = Lists.newArrayList();
      this.visualizationMode = Mode3d.VIEWER;
      this.catalogThumbnailPhotoStyle = PhotoStyle.FIT_CENTER;
      this.categoryPhotoStyle = PhotoStyle.FIT_CENTER;
      this.accessoriesPhotoStyle = PhotoStyle.FIT_CENTER;
      this.shadesPhotoStyle = PhotoStyle.FIT_CENTER;
      this.shadeCategoriesPhotoStyle = PhotoStyle.FIT_CENTER;
      this.companyId = -1;
      // Empty dimension names and currency make the Catalog constructor substitute the localized
      // defaults.
      this.xDimensionName = "";
      this.yDimensionName = "";
      this.zDimensionName = "";
      this.currency = "";
      this.primaryCategoryId = -1;
      this.secondaryCategoryId = -1;
      this.displayDatasheet = true;
      this.defaultPriceCoefficient = BigDecimal.ONE;
      // Empty option strings are skipped by the option parser, so an empty catalog has no field
      // configurations.
      this.optionString1 = "";
      this.optionString2 = "";
      this.optionString3 = "";
      this.optionString4 = "";
      this.optionString5 = "";
      this.optionNumber1 = "";
      this.optionNumber2 = "";
      this.optionNumber3 = "";
      this.optionNumber4 = "";
      this.optionNumber5 = "";
      this.measurementSystem = MeasurementSystem.METRIC;
      this.searchTempData.initAsEmpty();
      this.sortingTempData.initAsEmpty();
    }
  }

  /**
   * Maps option slot positions to parsed field rules. stringConfiguration and numberConfiguration
   * return null for a position whose slot was empty or failed to parse. extraActions collects the
   * action of every slot that named one, in the order strings 1 to 5 then numbers 1 to 5, so the
   * same action can appear more than once.
   */
  public static final class OptionConfiguration implements Serializable {
    private final Map<Integer, StringFieldConfiguration> stringConfigurations =
        Maps.newHashMap();
    private final Map<Integer, NumberFieldConfiguration> numberConfigurations =
        Maps.newHashMap();
    private final List<ExtraAction> extraActions = Lists.newArrayList();

    public final List<ExtraAction> allExtraActions() {
      return this.extraActions;
    }

    public final StringFieldConfiguration stringConfiguration(
        final int position) {
      return this.stringConfigurations.get(position);
    }

    public final Collection<StringFieldConfiguration> stringConfigurations() {
      return this.stringConfigurations.values();
    }

    public final NumberFieldConfiguration numberConfiguration(
        final int position) {
      return this.numberConfigurations.get(position);
    }

    public final Collection<NumberFieldConfiguration> numberConfigurations() {
      return this.numberConfigurations.values();
    }

    /**
     * Expects "operator;content" or "operator;content;action", split on semicolons with no
     * trimming, so surrounding spaces make a lookup fail. For example,
     * "StartsWith;Furniture_Reference" fails, because the operator token lowercases to
     * "startswith" only when written without the underscore; "startswith;furniture_reference"
     * gives STARTS_WITH and FURNITURE_REFERENCE with no action. Trailing empty parts are dropped
     * by split, so "contains;shade_categories;" has two parts. Four or more parts are accepted,
     * but everything after the second part is ignored.
     */
    private void addStringConfiguration(
        final String value,
        final int position) {
      if (value == null) {
        return;
      }
      final String[] splits = value.split(";");
      if (splits.length < 2) {
        return;
      }
      try {
        // If any of the lookups throws, control reaches the catch before anything is stored, so a
        // bad slot adds neither a configuration nor an action.
        final Operator operator = Operator.fromValue(splits[0]);
        final StringFieldContent content = StringFieldContent.fromValue(splits[1]);
        final Optional<ExtraAction> action;
        if (splits.length == 3) {
          action = Optional.of(ExtraAction.fromValue(splits[2]));
          // The action is recorded in the shared list as well as in this slot's configuration.
          this.extraActions.add(action.get());
        } else {
          action = Optional.absent();
        }
        this.stringConfigurations.put(
            position, new StringFieldConfiguration(operator, content, action));
      } catch (IllegalArgumentException exc) {
        // The error is printed and the slot is left empty; the constructor goes on to parse the
        // remaining slots.
        exc.printStackTrace();
      }
    }

    /**
     * Same format and rules as addStringConfiguration, except the content is looked up in
     * NumberFieldContent.
     */
    private void addNumberConfiguration(
        final String value,
        final int position) {
      if (value == null) {
        return;
      }
      final String[] splits = value.split(";");
      if (splits.length < 2) {
        return;
      }
      try {
        final Operator operator = Operator.fromValue(splits[0]);
        final NumberFieldContent content = NumberFieldContent.fromValue(splits[1]);
        final Optional<ExtraAction> action;
        if (splits.length == 3) {
          action = Optional.of(ExtraAction.fromValue(splits[2]));
          this.extraActions.add(action.get());
        } else {
          action = Optional.absent();
        }
        this.numberConfigurations.put(
            position, new NumberFieldConfiguration(operator, content, action));
      } catch (IllegalArgumentException exc) {
        exc.printStackTrace();
      }
    }

    /**
     * Maps server tokens to comparison operators. isClassic is true only for "=", "<=" and ">=",
     * and chooseHighestPrice is true only for "contains_withhighestprice".
     */
    public enum Operator {
      CONTAINS("contains", false, false),
      CONTAINS_WITH_HIGHEST_PRICE("contains_withhighestprice", false, true),
      EQUALS("=", true, false),
      LESS_OR_EQUALS("<=", true, false),
      MORE_OR_EQUALS(">=", true, false),
      STARTS_WITH("startswith", false, false);

      private final String serverValue;
      private final boolean isClassic;
      private final boolean chooseHighestPrice;

      private Operator(
          final String serverValue,
          final boolean isClassic,
          final boolean chooseHighestPrice) {
        this.serverValue = serverValue;
        this.isClassic = isClassic;
        this.chooseHighestPrice = chooseHighestPrice;
      }

      public final boolean isClassic() {
        return this.isClassic;
      }

      public final boolean chooseHighestPrice() {
        return this.chooseHighestPrice;
      }

      /**
       * Lowercases with Locale.ENGLISH so matching does not depend on the device locale, then
       * scans all constants. For example, ">=" gives MORE_OR_EQUALS and "CONTAINS" gives CONTAINS.
       * An unknown token throws IllegalArgumentException, which the option parser catches.
       */
      public static Operator fromValue(final String value) {
        final String clean = value.toLowerCase(Locale.ENGLISH);
        for (final Operator operator : values()) {
          if (operator.serverValue.equals(clean)) {
            return operator;
          }
        }
        throw new IllegalArgumentException("Unrecognized operator : " + clean);
      }
    }

    public enum ExtraAction {
      CHATEAUDAX_PRICE_MODIFIER("chateaudax_price_modifier");

      private final String serverValue;

      private ExtraAction(final String serverValue) {
        this.serverValue = serverValue;
      }

      /**
       * Same case-insensitive lookup as Operator.fromValue; the only token accepted is the one
       * held by the single constant.
       */
      public static ExtraAction fromValue(final String value) {
        final String clean = value.toLowerCase(Locale.ENGLISH);
        for (final ExtraAction action : values()) {
          if (action.serverValue.equals(clean)) {
            return action;
          }
        }
        throw new IllegalArgumentException("Unrecognized extra action : " + clean);
      }
    }

    /**
     * One parsed string slot. extraAction is present only when the slot had exactly three parts.
     */
    public static final class StringFieldConfiguration implements Serializable {
      public final Operator operator;
      public final StringFieldContent stringContent;
      public final Optional<ExtraAction> extraAction;

      private StringFieldConfiguration(
          final Operator operator,
          final StringFieldContent stringContent,
          final Optional<ExtraAction> extraAction) {
        this.operator = operator;
        this.stringContent = stringContent;
        this.extraAction = extraAction;
      }
    }

    public enum StringFieldContent {
      ALL_ACCESSORIES_REFERENCES("all_accessories_references"),
      ALL_SHADE_CATEGORIES("all_shade_categories"),
      ALL_SHADE_FAMILY("all_shade_family"),
      EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES(
          "everything_without_candidates_shade_categories"),
      FURNITURE_REFERENCE("furniture_reference"),
      STRUCTURE_SHADE_CATEGORIES("structure_shade_categories"),
      SHADE_CATEGORIES("shade_categories"),
      TARGET_REFERENCE("target_reference");

      private final String serverValue;

      private StringFieldContent(final String serverValue) {
        this.serverValue = serverValue;
      }

      /**
       * Same case-insensitive lookup; for example, "Shade_Categories" gives SHADE_CATEGORIES.
       */
      public static StringFieldContent fromValue(final String value) {
        final String clean = value.toLowerCase(Locale.ENGLISH);
        for (final StringFieldContent content : values()) {
          if (content.serverValue.equals(clean)) {
            return content;
          }
        }
        throw new IllegalArgumentException("Unrecognized string content : " + clean);
      }
    }

    public static final class NumberFieldConfiguration implements Serializable {
      public final Operator operator;
      public final NumberFieldContent numberContent;
      public final Optional<ExtraAction> extraAction;

      private NumberFieldConfiguration(
          final Operator operator,
          final NumberFieldContent numberContent,
          final Optional<ExtraAction> extraAction) {
        this.operator = operator;
        this.numberContent = numberContent;
        this.extraAction = extraAction;
      }
    }

    public enum NumberFieldContent {
      DOOR_HEIGHT("door_height"),
      DOOR_WIDTH("door_width");

      private final String serverValue;

      private NumberFieldContent(final String serverValue) {
        this.serverValue = serverValue;
      }

      /**
       * For example, "door_width" gives DOOR_WIDTH; any other token throws
       * IllegalArgumentException.
       */
      public static NumberFieldContent fromValue(final String value) {
        final String clean = value.toLowerCase(Locale.ENGLISH);
        for (final NumberFieldContent content : values()) {
          if (content.serverValue.equals(clean)) {
            return content;
          }
        }
        throw new IllegalArgumentException("Unrecognized number field content : " + clean);
      }
    }
  }
}
