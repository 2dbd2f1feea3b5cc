/*
 * Chooses which catalog Option applies to an optionable item by matching a list of candidates
 * against values derived from the item and its configuration. initialize stores the candidates and
 * runs refreshSelectionInternal, which gathers theme items from the relevant optionables, turns
 * them and other item data into up to five string and five number field values as the catalog's
 * option configuration directs, and tests each candidate's variant, shade references and fields
 * against them. One option is then chosen: the first match, or a price-based pick under a
 * highest-price operator. The catalog's extra actions may then rescale that option's price and
 * ecotax. optionMatching runs the same matching on a copy of a configuration to preview the
 * furniture option a shade would produce, and the shared DEFAULT_OPTION sentinel stands for "no
 * match".
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Option;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class OptionManager implements Serializable {
  /**
   * Shared sentinel with id -1 and no other data, returned by selected() when no candidate
   * matches; optionMatching recognises it by identity (==), so an equal but distinct instance
   * would not be treated as "no match".
   */
  private static final Option DEFAULT_OPTION =
      new Option(-1L, Optional.absent(), Optional.absent(), Optional.absent());
  /**
   * Both counts must stay at 5: field indexes run from 1 to the count, and getCandidateStringValue
   * and getCandidateNumberValue throw for any index above 5.
   */
  private static final int STRING_FIELD_COUNT = 5;
  private static final int NUMBER_FIELD_COUNT = 5;

  /**
   * The item whose data is matched; its catalog supplies the field configurations and the
   * operators used to test them.
   */
  private final Optionable optionable;

  /**
   * Set only by initialize or carried over by copyIn; refreshSelection does not check it.
   */
  private boolean isInitialized;
  /**
   * Each candidate pairs an Option with the OptionParams it requires; list order decides the
   * winner when the highest-price rule is off.
   */
  private List<Candidate> candidates = Lists.newArrayList();
  /**
   * Reset to DEFAULT_OPTION at the start of every refresh, before any matching.
   */
  private Option selectedOption = DEFAULT_OPTION;

  public OptionManager(Optionable optionable) {
    this.optionable = optionable;
  }

  /**
   * Copies this manager's state into the argument: the candidate references go into the target's
   * existing list, and the selection and initialized flag are carried over without running a
   * refresh.
   */
  public final void copyIn(OptionManager to) {
    to.candidates.clear();
    to.candidates.addAll(candidates);
    to.selectedOption = selectedOption;
    to.isInitialized = isInitialized;
  }

  public final boolean isInitialized() {
    return isInitialized;
  }

  /**
   * The given list is stored as is rather than copied, so later changes the caller makes to it
   * affect matching; the selection is computed immediately.
   */
  public final void initialize(List<Candidate> candidates) {
    this.candidates = candidates;
    isInitialized = true;
    refreshSelection();
  }

  public final Option selected() {
    return selectedOption;
  }

  public final boolean hasCandidates() {
    return !candidates.isEmpty();
  }

  /**
   * Previews the furniture option a shade part would produce, working on configuration.copy().
   * Returns absent when the linking flag is off, there is no furniture or it has no candidates,
   * the part is not a shade, no furniture string field is fed from shade categories or families,
   * the shade has no parent target, or the result is the default sentinel. updateFurniture limits
   * the furniture's theme items to the one with the part's id.
   */
  public static Optional<Option> optionMatching(
      Configuration configuration, BasePart part, boolean updateFurniture) {
    if (!ModelConfiguration.linkShadePriceToFurnitureOption
        || !configuration.hasFurniture()
        || !configuration.furniture().optionManager().hasCandidates()) {
      return Optional.absent();
    }

    {
      // Stays true unless the part is a shade and at least one furniture string field uses a
      // shade-category or shade-family content; other part types can never turn it false.
      boolean all_categories_have_been_ignored = true;
      for (Catalog.OptionConfiguration.StringFieldConfiguration config :
          configuration.furniture().catalog().optionConfiguration().stringConfigurations()) {
        switch (config.stringContent) {
          case SHADE_CATEGORIES:
          case ALL_SHADE_CATEGORIES:
          case STRUCTURE_SHADE_CATEGORIES:
          case ALL_SHADE_FAMILY:
          case EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES:
            if (part.partType().equals(ModelType.shade)) {
              all_categories_have_been_ignored = false;
            }
            break;
        }
      }
      if (all_categories_have_been_ignored) {
        return Optional.absent();
      }
    }

    // Every later change is made on this copy, and only the copy's furniture manager is refreshed.
    final Configuration copy = configuration.copy();
    switch (part.partType()) {
      case shade:
        {
          Optional<? extends Modifiable> parentTarget = part.parentTarget();
          if (!parentTarget.isPresent()) {
            return Optional.absent();
          }

          // When the target applies its shade everywhere, every shade already on the same target
          // id is removed from the copy, so the new shade takes their place instead of sitting
          // beside them.
          if (((BaseTarget) parentTarget.get()).autoApplyEverywhere()) {
            long targetId = part.relationship().compatibility().targetId;
            List<Shade> shadesToDelete = Lists.newArrayList();
            // Find all shades applied on the same target as the part.
            for (Shade dispShade : copy.shades().values()) {
              if (dispShade.relationship().compatibility().targetId == targetId) {
                shadesToDelete.add(dispShade);
              }
            }

            // And remove these shades from the configuration.
            for (Shade dispShade : shadesToDelete) {
              copy.removeShade(dispShade);
            }
          }
          copy.storeDisplayedShade(((Shade) part).copy());

          // Passing the part id keeps only theme items with that id: part id 42 leaves just the
          // item with id 42 in every field value. The plain refresh uses all items of the copied
          // furniture.
          if (updateFurniture) {
            // refresh using only the theme items of this part
            copy.furniture().optionManager().refreshSelectionInternal(part.id());
          } else {
            copy.furniture().optionManager().refreshSelection();
          }

          Option matched = copy.furniture().optionManager().selected();
          // Identity check against the sentinel, so only a real match is returned.
          return matched == DEFAULT_OPTION
              ? Optional.<Option>absent()
              : Optional.fromNullable(matched);
        }
      default:
        return Optional.absent();
    }
  }

  /**
   * Recomputes the selection over all theme items, with no id filter.
   */
  public final void refreshSelection() {
    refreshSelectionInternal();
  }

  /**
   * Steps run in a fixed order: gather items, decide which data sets the catalog needs, compute
   * field values, filter candidates, choose one, then apply extra actions. Item ids, when given,
   * restrict every gathered theme item set to items with those ids.
   */
  private void refreshSelectionInternal(Long... itemIdsToReplace) {
    // Collects every matching option; with the highest-price rule off, the loop stops at the first
    // match, so the set holds at most one entry.
    Set<Option> results = Sets.newHashSet();

    // Pour trouver la nouvelle option, on ajoute, à la liste d'options en cours, celles où les
    // paramètres de recherche liés au furniture sont les mêmes
    selectedOption = DEFAULT_OPTION;

    // References are sorted before joining so item order does not matter: references {B, A} give
    // "A|B". With no items, the joined value is null.
    Set<BaseThemeInstance.ThemeItem> myThemeItems =
        OptionManager.themeItemsOf(optionable, itemIdsToReplace);
    SortedSet<String> usedShadeReferences = Sets.newTreeSet();
    for (final BaseThemeInstance.ThemeItem item : myThemeItems) {
      usedShadeReferences.add(item.reference());
    }
    final String usedShadeReferencesJoined = joinSortedStrings(usedShadeReferences);

    // Find what category can be used depending on what fields are used
    Set<DataToProcess> dataToProcess = Sets.newHashSet();
    boolean choose_highest_price = false;
    // Without a catalog, no data set is requested and choose_highest_price stays false; both value
    // maps then come back empty.
    if (optionable.catalog() != null) {
    for (Catalog.OptionConfiguration.StringFieldConfiguration configuration :
        optionable.catalog().optionConfiguration().stringConfigurations()) {
      switch (configuration.stringContent) {
        case SHADE_CATEGORIES:
          dataToProcess.add(DataToProcess.MY_THEME_ITEMS);
          break;
        case ALL_SHADE_CATEGORIES:
        case ALL_SHADE_FAMILY:
          dataToProcess.add(DataToProcess.ALL_THEME_ITEMS);
          break;
        case STRUCTURE_SHADE_CATEGORIES:
          dataToProcess.add(DataToProcess.STRUCTURE_THEME_ITEMS);
          break;
        case EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES:
          dataToProcess.add(DataToProcess.NO_CANDIDATES_THEME_ITEMS);
          break;
      }
      // A single field with a highest-price operator switches the whole selection to the
      // price-based pick.
      if (configuration.operator.chooseHighestPrice()) {
        choose_highest_price = true;
      }
    }
    }

    // Compute what we can
    ProcessedData processedData = new ProcessedData();
    // Only the sets some field needs are computed. computeStringValues reads them back from
    // processedData and depends on this loop having stored every set its fields use.
    for (DataToProcess data : dataToProcess) {
      switch (data) {
        case MY_THEME_ITEMS:
          processedData.put(data, myThemeItems);
          break;
        case STRUCTURE_THEME_ITEMS:
          processedData.put(
              data,
              OptionManager.themeItemsOf(optionable.linkedFurniture(), itemIdsToReplace));
          break;
        case ALL_THEME_ITEMS:
          {
            // For a furniture item the set spans every optionable in its configuration; for any
            // other item, only the item itself.
            Set<Optionable> optionables =
                optionable.optionableType().equals(ModelType.furniture)
                    ? optionable.optionablesInConfig()
                    : Sets.newHashSet(optionable);
            Set<BaseThemeInstance.ThemeItem> themeItems = Sets.newHashSet();
            for (Optionable opt : optionables) {
              themeItems.addAll(OptionManager.themeItemsOf(opt, itemIdsToReplace));
            }
            processedData.put(data, themeItems);
          }
          break;
        case NO_CANDIDATES_THEME_ITEMS:
          {
            Set<Optionable> optionables =
                optionable.optionableType().equals(ModelType.furniture)
                    ? optionable.optionablesInConfig()
                    : Sets.newHashSet(optionable);
            Set<BaseThemeInstance.ThemeItem> themeItems = Sets.newHashSet();
            for (Optionable opt : optionables) {
              // The item itself always contributes; other optionables contribute only when their
              // own candidate list is empty.
              if (opt == optionable || opt.optionManager().candidates.isEmpty()) {
                themeItems.addAll(OptionManager.themeItemsOf(opt, itemIdsToReplace));
              }
            }
            processedData.put(data, themeItems);
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported data to process " + dataToProcess);
      }
    }

    final Optional<FurnitureVariant> furnitureVariant = optionable.furnitureVariant();
    final String referenceFurnitureVariant =
        furnitureVariant.isPresent() ? furnitureVariant.get().reference() : null;
    // Both maps are keyed by field index 1..5 and hold only indexes the catalog configures; their
    // values may be null.
    Map<Integer, String> stringValues = computeStringValues(optionable, processedData);
    Map<Integer, Double> numberValues = computeNumberValues(optionable);

    // For all the candidates, we have to find ones matching the data.
    for (Candidate candidate : candidates) {
      // Verify variant
      if (candidate.params.variant != null
          && !candidate.params.variant.equals(referenceFurnitureVariant)) {
        // A candidate naming a variant is skipped unless it equals the item's furniture variant
        // reference; with no variant present, every candidate that names one is skipped.
        continue;
      }
      // Verify shades
      if (candidate.params.shadeReferences != null
          && !candidate.params.shadeReferences.equals(usedShadeReferencesJoined)) {
        // Shade references must equal the joined string exactly: a candidate naming "A|B" fails
        // for items {A} or {A, B, C}, and fails whenever no shades were found.
        continue;
      }

      // A candidate field left null is not checked; a field that is set needs a value and must
      // pass the field's operator.
      if (areStringFieldsValid(candidate.params, stringValues)
          && areNumberFieldsValid(candidate.params, numberValues)) {
        results.add(candidate.option);

        // Without the highest price rule, the first matching candidate wins.
        if (!choose_highest_price) {
          // This makes list order meaningful: the earliest passing candidate is selected.
          break;
        }
      }
    }

    // Because selectedOption was reset above, an empty result leaves DEFAULT_OPTION selected.
    selectedOption = selectOption(results, selectedOption, choose_highest_price);

    // Modifications are cleared on every refresh, the shared DEFAULT_OPTION included, before the
    // extra actions below apply their own.
    selectedOption.resetModifications();

    // handle exceptional use cases
    if (selectedOption != DEFAULT_OPTION && optionable.catalog() != null) {
      // Extra actions run only when a real option was chosen and the item has a catalog.
      for (Catalog.OptionConfiguration.ExtraAction extraAction :
          optionable.catalog().optionConfiguration().allExtraActions()) {
        Optional<BigDecimal> basePrice = selectedOption.price(Optional.absent());
        Optional<BigDecimal> baseEcotax = selectedOption.ecotax(Optional.absent());

        switch (extraAction) {
          case CHATEAUDAX_PRICE_MODIFIER:
            // split the price between the shades of the parent item that have candidates
            if (basePrice.isPresent()) {
              Optional<? extends Modifiable> parent = optionable.parentItem();
              if (parent.isPresent() && parent.get() instanceof Optionable) {
                Optionable fur = (Optionable) parent.get();
                int selectedShades = 0;
                for (Shade shade : fur.shadesOnItem()) {
                  if (shade.optionManager().hasCandidates()) {
                    selectedShades += 1;
                  }
                }
                // Price and ecotax are divided by the number of the parent's shades that have
                // candidates, at scale 6 with HALF_EVEN rounding: a price of 100 with 3 such
                // shades gives 33.333333. With no such shade, or no optionable parent, the price
                // is left unchanged.
                if (selectedShades > 0) {
                  BigDecimal priceModifier = BigDecimal.valueOf(selectedShades);
                  selectedOption.modifyPrice(
                      Optional.of(basePrice.get().divide(priceModifier, 6, RoundingMode.HALF_EVEN)));
                  if (baseEcotax.isPresent()) {
                    selectedOption.modifyEcotax(
                        Optional.of(
                            baseEcotax.get().divide(priceModifier, 6, RoundingMode.HALF_EVEN)));
                  }
                }
              }
            }
            break;
          default:
            // Every ExtraAction value other than the price split throws, so a catalog that lists
            // another action makes each refresh fail.
            throw new IllegalArgumentException("Unsupported extra action : " + extraAction);
        }
      }
    }
  }

  /**
   * previousSelectedOption is the fallback for an empty set. With the highest-price rule off, or
   * with one match, the first element in iteration order is returned.
   */
  private static Option selectOption(
      Set<Option> options, Option previousSelectedOption, boolean highestPrice) {
    if (!options.isEmpty()) {
      if (!highestPrice || options.size() <= 1) {
        return options.iterator().next();
      } else {
        // The kept option is replaced whenever CommonUtils.compareOptionals returns exactly -1 for
        // (kept price, next price); on ties, whichever came first in the hash set's iteration
        // order stays.
        Option minimalOption = null;
        for (Option option : options) {
          if (minimalOption == null
              || CommonUtils.compareOptionals(
                      minimalOption.price(Optional.absent()),
                      option.price(Optional.absent()))
                  == -1) {
            minimalOption = option;
          }
        }
        if (minimalOption != null) {
          return minimalOption;
        } else {
          return previousSelectedOption;
        }
      }
    } else {
      return previousSelectedOption;
    }
  }

  // Folded functions related to string_fields
  private Map<Integer, String> computeStringValues(
      Optionable optionable, ProcessedData processedData) {
    // Builds the item's value for each configured string field: category or family strings from
    // the matching theme item set, the sorted raw references of the linked furniture's
    // accessories, the linked furniture's reference, or the parent item's raw reference. An index
    // with no configuration gets no entry. Accessories add no entry when the linked furniture has
    // no configuration, and a missing parent yields an empty string rather than null.
    final Catalog catalog = optionable.catalog();
    if (catalog == null) {
      return Collections.emptyMap();
    }
    final Map<Integer, String> map = Maps.newHashMapWithExpectedSize(STRING_FIELD_COUNT);
    for (int index = 1; index <= STRING_FIELD_COUNT; ++index) {
      Catalog.OptionConfiguration.StringFieldConfiguration config =
          catalog.optionConfiguration().stringConfiguration(index);
      if (config != null) {
        switch (config.stringContent) {
          case SHADE_CATEGORIES:
            map.put(
                index, shadeCategoriesOf(processedData.asThemeItems(DataToProcess.MY_THEME_ITEMS)));
            break;
          case ALL_SHADE_CATEGORIES:
            map.put(
                index,
                shadeCategoriesOf(processedData.asThemeItems(DataToProcess.ALL_THEME_ITEMS)));
            break;
          case STRUCTURE_SHADE_CATEGORIES:
            map.put(
                index,
                shadeCategoriesOf(
                    processedData.asThemeItems(DataToProcess.STRUCTURE_THEME_ITEMS)));
            break;
          case ALL_ACCESSORIES_REFERENCES:
            if (optionable.linkedFurniture().configuration() != null) {
              Collection<Accessory> accessories =
                  optionable.linkedFurniture().configuration().accessories().values();
              SortedSet<String> refs = Sets.newTreeSet();
              for (Accessory accessory : accessories) {
                refs.add(accessory.rawReference());
              }
              map.put(index, joinSortedStrings(refs));
            }
            break;
          case FURNITURE_REFERENCE:
            map.put(index, optionable.linkedFurniture().reference());
            break;
          case TARGET_REFERENCE:
            Optional<? extends Modifiable> target = optionable.parentItem();
            if (target.isPresent()) {
              map.put(index, target.get().rawReference());
            } else {
              map.put(index, "");
            }
            break;
          case ALL_SHADE_FAMILY:
            map.put(
                index, shadeFamiliesOf(processedData.asThemeItems(DataToProcess.ALL_THEME_ITEMS)));
            break;
          case EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES:
            map.put(
                index,
                shadeCategoriesOf(
                    processedData.asThemeItems(DataToProcess.NO_CANDIDATES_THEME_ITEMS)));
            break;
          // Any content not listed throws, so a new content type needs its own case here.
          default:
            throw new IllegalArgumentException(
                "Unsupported string content : " + config.stringContent);
        }
      }
    }

    return map;
  }

  private boolean areStringFieldsValid(OptionParams candidate, Map<Integer, String> values) {
    return areStringFieldsValid(candidate, values, -1);
  }

  /**
   * A non-negative specificIndexToCheck limits the check to that one field; -1 checks all five. A
   * missing or null value fails the candidate before the catalog configuration for that index is
   * read, which also covers items without a catalog, whose map is empty.
   */
  private boolean areStringFieldsValid(
      OptionParams candidate, Map<Integer, String> values, int specificIndexToCheck) {

    for (int index = 1; index <= STRING_FIELD_COUNT; ++index) {
      if (specificIndexToCheck >= 0 && specificIndexToCheck != index) {
        continue;
      }

      // Get the candidate value associated with this field.
      String candidateValue = getCandidateStringValue(index, candidate);

      if (candidateValue != null) {
        String value = values.get(index);
        if (value == null) {
          return false;
        }

        if (!operatorResult(
            candidateValue,
            value,
            optionable.catalog().optionConfiguration().stringConfiguration(index).operator)) {
          return false;
        }
      }
    }

    return true;
  }

  private String getCandidateStringValue(int index, OptionParams candidate) {
    switch (index) {
      case 1:
        return candidate.string1;
      case 2:
        return candidate.string2;
      case 3:
        return candidate.string3;
      case 4:
        return candidate.string4;
      case 5:
        return candidate.string5;
      default:
        throw new IllegalArgumentException("Unsupported string field id : " + index);
    }
  }
  // end folded functions related to string_fields

  // Number fields
  private Map<Integer, Double> computeNumberValues(Optionable optionable) {
    // Number fields read the door height or the computed individual door width from the parametric
    // information; without that information the configured index maps to null, which fails any
    // candidate that sets that number.
    final Catalog catalog = optionable.catalog();
    if (catalog == null) {
      return Collections.emptyMap();
    }

    final Map<Integer, Double> map = Maps.newHashMapWithExpectedSize(NUMBER_FIELD_COUNT);
    final Optional<ParametricInformation> parametricInformation = optionable.parametricInformation();

    for (int index = 1; index <= NUMBER_FIELD_COUNT; ++index) {
      final Catalog.OptionConfiguration.NumberFieldConfiguration config =
          catalog.optionConfiguration().numberConfiguration(index);
      if (config != null) {
        switch (config.numberContent) {
          case DOOR_HEIGHT:
            if (parametricInformation.isPresent()) {
              map.put(index, (double) parametricInformation.get().height);
            } else {
              map.put(index, null);
            }
            break;
          case DOOR_WIDTH:
            if (parametricInformation.isPresent()) {
              map.put(index, (double) parametricInformation.get().computedIndividualDoorWidth);
            } else {
              map.put(index, null);
            }
            break;
          default:
            throw new IllegalArgumentException("Unsupported number content : " + config.numberContent);
        }
      }
    }

    return map;
  }

  /**
   * Same rule as the string check: null candidate numbers are ignored, and a set one needs a value
   * that passes the field's operator. A number field configured with CONTAINS or STARTS_WITH
   * throws, since its values are Double.
   */
  private boolean areNumberFieldsValid(OptionParams candidate, Map<Integer, Double> values) {

    for (int index = 1; index <= NUMBER_FIELD_COUNT; ++index) {
      Double candidateValue = getCandidateNumberValue(index, candidate);
      if (candidateValue != null) {
        Double value = values.get(index);
        if (value == null) {
          return false;
        }

        if (!operatorResult(
            candidateValue,
            value,
            optionable.catalog().optionConfiguration().numberConfiguration(index).operator)) {
          return false;
        }
      }
    }

    return true;
  }

  private Double getCandidateNumberValue(int index, OptionParams candidate) {
    switch (index) {
      case 1:
        return candidate.number1;
      case 2:
        return candidate.number2;
      case 3:
        return candidate.number3;
      case 4:
        return candidate.number4;
      case 5:
        return candidate.number5;
      default:
        throw new IllegalArgumentException("Unsupported number field id : " + index);
    }
  }
  // end number fields

  // Unfolded operator functions
  private static <T extends Comparable<T>> boolean operatorResult(
      T candidateValue, T value, Catalog.OptionConfiguration.Operator operator) {
    // Classic operators compare through compareTo. The others work only on strings and test
    // whether the item's value contains or starts with the candidate's: candidate "B" against
    // value "A|B|C" passes CONTAINS but fails STARTS_WITH.
    if (operator.isClassic()) {
      return classicOperatorResult(candidateValue, value, operator);
    }
    switch (operator) {
      case CONTAINS:
      case CONTAINS_WITH_HIGHEST_PRICE:
        if (!candidateValue.getClass().equals(String.class)) {
          throw new IllegalArgumentException(
              "\"contains (with highest price)\" operator requires a string input, received "
                  + candidateValue.getClass().getSimpleName());
        }

        return ((String) value).contains((String) candidateValue);
      case STARTS_WITH:
        if (!candidateValue.getClass().equals(String.class)) {
          throw new IllegalArgumentException(
              "\"starts with\" operator requires a string input, received "
                  + candidateValue.getClass().getSimpleName());
        }

        return ((String) value).startsWith((String) candidateValue);
      default:
        throw new IllegalArgumentException("Unsupported operator : " + operator.name());
    }
  }

  private static <T extends Comparable<T>> boolean classicOperatorResult(
      T candidateValue, T value, Catalog.OptionConfiguration.Operator operator) {
    // The result is candidate compared to value, so LESS_OR_EQUALS passes when the item's value is
    // at most the candidate's and MORE_OR_EQUALS when it is at least: candidate 2100 with value
    // 2000 passes LESS_OR_EQUALS and fails MORE_OR_EQUALS. Strings compare lexicographically.
    final int compareResult = candidateValue.compareTo(value);
    switch (operator) {
      case EQUALS:
        if (compareResult != 0) return false;
        break;
      case LESS_OR_EQUALS:
        if (compareResult < 0) return false;
        break;
      case MORE_OR_EQUALS:
        if (compareResult > 0) return false;
        break;
      default:
        throw new IllegalArgumentException("Unsupported operator : " + operator.name());
    }
    return true;
  }
  // end unfolded operator functions

  // All my shade categories.
  private static String shadeCategoriesOf(Set<BaseThemeInstance.ThemeItem> items) {
    // Unions the categories of all items into a sorted set. Returns null when there are no items
    // or no categories, which fails every candidate that sets this field.
    if (items.isEmpty()) {
      return null;
    }

    final SortedSet<String> results = new TreeSet<>();
    for (BaseThemeInstance.ThemeItem item : items) {
      results.addAll(item.categories());
    }
    return joinSortedStrings(results);
  }

  /**
   * Works like shadeCategoriesOf but takes one family per item and skips empty ones.
   */
  private static String shadeFamiliesOf(Set<BaseThemeInstance.ThemeItem> items) {
    if (items.isEmpty()) {
      return null;
    }

    final SortedSet<String> results = new TreeSet<>();
    for (BaseThemeInstance.ThemeItem item : items) {
      if (!item.family().isEmpty()) results.add(item.family());
    }
    return joinSortedStrings(results);
  }

  /**
   * Items in a configuration, and shades themselves, give one theme item per shade on the item;
   * other items read the theme item on each zone from their theme instance, skipping empty
   * references. A null optionable gives an empty set. When ids are given, only items with one of
   * those ids are kept: ids {7} drop every item whose id is not 7.
   */
  private static Set<BaseThemeInstance.ThemeItem> themeItemsOf(
      Optionable optionable, Long... itemIdsToReplace) {
    final Set<BaseThemeInstance.ThemeItem> result = Sets.newHashSet();
    if (optionable != null) {
      if (optionable.isInConfiguration() || optionable.optionableType().equals(ModelType.shade)) {
        for (Shade shade : optionable.shadesOnItem()) {
          result.add(BaseThemeInstance.ThemeItem.of(shade));
        }
      } else {
        final Optional<ThemeInstance> themeInstance = optionable.themeInstance();
        if (themeInstance.isPresent()) {
          for (Zone zone : optionable.zones()) {
            final Optional<BaseThemeInstance.ThemeItem> themeItem =
                themeInstance.get().itemOnTarget(zone.id());
            if (themeItem.isPresent() && !themeItem.get().reference().isEmpty()) {
              result.add(themeItem.get());
            }
          }
        }
      }
    }

    if (itemIdsToReplace.length > 0) {
      List<Long> itemIdsToReplaceAsList = Lists.newArrayList(itemIdsToReplace);
      Iterator<BaseThemeInstance.ThemeItem> iterator = result.iterator();
      while (iterator.hasNext()) {
        if (!itemIdsToReplaceAsList.contains(iterator.next().id())) {
          iterator.remove();
        }
      }
    }
    return result;
  }

  /**
   * Returns null for an empty set, so "no data" never equals a candidate string; {"b", "a"}
   * becomes "a|b".
   */
  private static String joinSortedStrings(SortedSet<String> strings) {
    if (strings.isEmpty()) {
      return null;
    }
    return Joiner.on('|').join(strings);
  }

  // Used to represent any collection of data that one can process.
  private enum DataToProcess {
    // The items of all the optionables of the configuration.
    ALL_THEME_ITEMS,
    // The items in my own theme instance.
    MY_THEME_ITEMS,
    // The items of the linked furniture.
    STRUCTURE_THEME_ITEMS,
    // The items of the optionables without candidates, plus my own.
    NO_CANDIDATES_THEME_ITEMS,
  }

  /**
   * Untyped holder for the data sets computed in one refresh; asThemeItems casts back and returns
   * null for a set that was not stored.
   */
  private static class ProcessedData {
    private final Map<DataToProcess, Object> processedData = Maps.newHashMap();

    private void put(DataToProcess dataToProcess, Object value) {
      processedData.put(dataToProcess, value);
    }

    @SuppressWarnings("unchecked")
    private Set<BaseThemeInstance.ThemeItem> asThemeItems(DataToProcess dataToProcess) {
      return (Set<BaseThemeInstance.ThemeItem>) processedData.get(dataToProcess);
    }
  }

  /**
   * Requirements a candidate places on the item. The fields are public and mutable, but hashCode
   * caches its first result in cachedHashcode, so the fields must not change after the object has
   * been hashed, for example after it is placed in a hash set.
   */
  public static class OptionParams implements Serializable, Comparable<OptionParams> {
    public final long itemId;

    public String shadeReferences; // joined references of the shades to match

    // Field 1 to 5. Null means the field is not checked
    public String string1, string2, string3, string4, string5;
    public Double number1, number2, number3, number4, number5;
    public String variant;
    public Integer cachedHashcode;

    public OptionParams(long itemId) {
      this.itemId = itemId;
    }

    /**
     * The cached hashes are compared first as a quick reject, then each field in turn;
     * cachedHashcode itself is not compared.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null || o.getClass() != getClass()) return false;
      OptionParams that = (OptionParams) o;
      if (!CommonUtils.objectsEqual(hashCode(), that.hashCode())) return false;
      if (!CommonUtils.objectsEqual(itemId, that.itemId)) return false;
      if (!CommonUtils.objectsEqual(variant, that.variant)) return false;
      if (!CommonUtils.objectsEqual(shadeReferences, that.shadeReferences)) return false;
      if (!CommonUtils.objectsEqual(string1, that.string1)) return false;
      if (!CommonUtils.objectsEqual(string2, that.string2)) return false;
      if (!CommonUtils.objectsEqual(string3, that.string3)) return false;
      if (!CommonUtils.objectsEqual(string4, that.string4)) return false;
      if (!CommonUtils.objectsEqual(string5, that.string5)) return false;
      if (!CommonUtils.objectsEqual(number1, that.number1)) return false;
      if (!CommonUtils.objectsEqual(number2, that.number2)) return false;
      if (!CommonUtils.objectsEqual(number3, that.number3)) return false;
      if (!CommonUtils.objectsEqual(number4, that.number4)) return false;
      return CommonUtils.objectsEqual(number5, that.number5);
    }

    @Override
    public int hashCode() {
      if (cachedHashcode == null) {
        int result = 0;
        result = CommonUtils.combineHash(result, itemId);
        result = CommonUtils.combineHash(result, variant);
        result = CommonUtils.combineHash(result, shadeReferences);

        result = CommonUtils.combineHash(result, string1);
        result = CommonUtils.combineHash(result, string2);
        result = CommonUtils.combineHash(result, string3);
        result = CommonUtils.combineHash(result, string4);
        result = CommonUtils.combineHash(result, string5);

        result = CommonUtils.combineHash(result, number1);
        result = CommonUtils.combineHash(result, number2);
        result = CommonUtils.combineHash(result, number3);
        result = CommonUtils.combineHash(result, number4);
        result = CommonUtils.combineHash(result, number5);
        cachedHashcode = result;
      }
      return cachedHashcode;
    }

    /**
     * Orders by the same fields equals uses: item id, variant, shade references, the strings, then
     * the numbers.
     */
    @Override
    public int compareTo(OptionParams o) {
      int cmp = CommonUtils.compareNullable(itemId, o.itemId);
      if (cmp == 0) cmp = CommonUtils.compareStrings(variant, o.variant);
      if (cmp == 0) cmp = CommonUtils.compareStrings(shadeReferences, o.shadeReferences);
      if (cmp == 0) cmp = CommonUtils.compareStrings(string1, o.string1);
      if (cmp == 0) cmp = CommonUtils.compareStrings(string2, o.string2);
      if (cmp == 0) cmp = CommonUtils.compareStrings(string3, o.string3);
      if (cmp == 0) cmp = CommonUtils.compareStrings(string4, o.string4);
      if (cmp == 0) cmp = CommonUtils.compareStrings(string5, o.string5);
      if (cmp == 0) cmp = CommonUtils.compareNullable(number1, o.number1);
      if (cmp == 0) cmp = CommonUtils.compareNullable(number2, o.number2);
      if (cmp == 0) cmp = CommonUtils.compareNullable(number3, o.number3);
      if (cmp == 0) cmp = CommonUtils.compareNullable(number4, o.number4);
      if (cmp == 0) cmp = CommonUtils.compareNullable(number5, o.number5);
      return cmp;
    }
  }

  /**
   * Pairs an Option with the OptionParams under which it is selected; equality, hashing and
   * ordering all use params first, then option.
   */
  public static final class Candidate implements Serializable, Comparable<Candidate> {
    public final OptionParams params;
    public final Option option;

    public Candidate(Option option, OptionParams params) {
      this.option = option;
      this.params = params;
    }

    @Override
    public final boolean equals(Object o) {
      if (o == null || o.getClass() != getClass()) return false;
      Candidate candidate = (Candidate) o;
      if (!CommonUtils.objectsEqual(params, candidate.params)) return false;
      return CommonUtils.objectsEqual(option, candidate.option);
    }

    @Override
    public final int hashCode() {
      int result = 0;
      result = CommonUtils.combineHash(result, params);
      result = CommonUtils.combineHash(result, option);
      return result;
    }

    @Override
    public final int compareTo(Candidate candidate) {
      int cmp = params.compareTo(candidate.params);
      if (cmp == 0) cmp = option.compareTo(candidate.option);
      return cmp;
    }
  }
}
