package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * All the data about the list ordering.
 */
public final class ItemSorting implements Serializable {
  /**
   * Private cache to prevent multiple objects being created for every items.
   */
  private static ProjectSorting projectSorting;

  /**
   * Constructor copying the sortings of the given data into final fields.
   * @param initializer the sortings to copy.
   */
  public ItemSorting(final ItemSortingTempData initializer) {
    // Values are copied by reference, so later changes to the initializer do not affect this
    // object.
    this.accessories = initializer.accessories;
    this.assemblyLocations = initializer.assemblyLocations;
    this.assemblyThemes = initializer.assemblyThemes;
    this.categories = initializer.categories;
    this.dressingThemes = initializer.dressingThemes;
    this.furnitures = initializer.furnitures;
    this.furnitureVariants = initializer.furnitureVariants;
    this.predefinedProjects = initializer.predefinedProjects;
    this.serverCaptures = initializer.serverCaptures;
    this.shades = initializer.shades;
    this.shadeCategories = initializer.shadeCategories;
    this.tags = initializer.tags;
    this.zones = initializer.zones;
  }

  /**
   * Helper to trigger the {@link #compareInternal} method.
   * @param lhs First {@link Sortable} to compare.
   * @param rhs Second {@link Sortable} to compare.
   * @param sorting to apply.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
   */
  public static int compare(final Sortable lhs, final Sortable rhs, final SortingOrder sorting) {
    return compareInternal(lhs, rhs, sorting, Optional.<SortingOrder>absent());
  }
  /**
   * Helper to trigger the {@link #compareInternal} method.
   * @param lhs First {@link Sortable} to compare.
   * @param rhs Second {@link Sortable} to compare.
   * @param sorting to apply.
   * @param mandatorySorting sorting that overrides {@code sorting} unless it is {@link SortingOrder#DEFAULT}.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
   */
  public static int compare(final Sortable lhs, final Sortable rhs, final SortingOrder sorting, final SortingOrder mandatorySorting) {
    return compareInternal(lhs, rhs, sorting, Optional.fromNullable(mandatorySorting));
  }

  /**
   * compare a lhs object with a rhs one.
   * @param lhs First {@link Sortable} to compare.
   * @param rhs Second {@link Sortable} to compare.
   * @param sorting to apply.
   * @param mandatorySorting sorting that overrides {@code sorting} when present and not {@link SortingOrder#DEFAULT}.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
   */
  private static int compareInternal(final Sortable lhs, final Sortable rhs, final SortingOrder sorting, final Optional<SortingOrder> mandatorySorting) {
    SortingOrder ruling;
    // A mandatory sorting wins unless it is DEFAULT, in which case the normal sorting applies.
    if (mandatorySorting.isPresent() && !mandatorySorting.get().equals(SortingOrder.DEFAULT)) {
      ruling = mandatorySorting.get();
    } else {
      ruling = sorting;
    }
    // DEFAULT and any other value not listed here throw, so the caller must resolve DEFAULT to a
    // real order first.
    switch (ruling) {
      // Sorting by position.
      case POSITION: {
        return CommonUtils.compareNullable(
          lhs.sortingPosition(),
          rhs.sortingPosition()
        );
      }
      case FAMILY_ASC: {
        // Family order falls back to name order for items of the same family.
        int result = CommonUtils.compareStrings(
          lhs.sortingFamily(),
          rhs.sortingFamily()
        );
        if (result == 0) {
          result = CommonUtils.compareStrings(
            lhs.sortingName(),
            rhs.sortingName()
          );
        }
        return result;
      }
      case FAMILY_DSC: {
        // Descending order swaps the arguments rather than negating the result.
        int result = CommonUtils.compareStrings(
          rhs.sortingFamily(),
          lhs.sortingFamily()
        );
        if (result == 0) {
          result = CommonUtils.compareStrings(
            rhs.sortingName(),
            lhs.sortingName()
          );
        }
        return result;
      }
      case NAME_ASC: {
        return CommonUtils.compareStrings(
          lhs.sortingName(),
          rhs.sortingName()
        );
      }
      case NAME_DSC: {
        return CommonUtils.compareStrings(
          rhs.sortingName(),
          lhs.sortingName()
        );
      }
      // Ascending price sorting.
      case PRICE_ASC: {
        return CommonUtils.compareNullable(
          lhs.sortingPrice(),
          rhs.sortingPrice()
        );
      }
      // Descending price sorting, so reversing lhs and rhs.
      case PRICE_DSC: {
        return CommonUtils.compareNullable(
          rhs.sortingPrice(),
          lhs.sortingPrice()
        );
      }
      // The sorting name reaches this message, which helps when an order value is added without a
      // case here.
      default : throw new IllegalArgumentException("Unsupported sorting : " + ruling);
    }
  }

  /**
   * Returns the project sorting, loading it from the model the first time.
   * @return the cached {@link ProjectSorting}.
   */
  public static ProjectSorting projectSorting() {
    // The lazy load is not synchronized; two threads may both call the model on the first use.
    if (projectSorting == null) {
      projectSorting = Model.instance().projectSorting();
    }
    return projectSorting;
  }

  /**
   * Clears the cached project sorting.
   */
  public static void invalidateProjectSorting() {
    projectSorting = null;
  }

  /**
   * An item that can be sorted by family, name, position or price.
   */
  public static interface Sortable {

    /**
     * Helper to extract the sorting name of an object.
     * Used for alphabetical sorting.
     * @return The sorting name of that object.
     */
    public String sortingName();

    /**
     * Helper to extract the sorting family of an object.
     * Used for family sorting.
     * @return The sorting family of that object.
     */
    public String sortingFamily();

    /**
     * Helper to extract the sorting position of an object.
     * Used for position sorting.
     * @return The sorting position of that object.
     */
    public long sortingPosition();

    /**
     * Helper to extract the sorting price of an object.
     * Used for price sorting.
     * @return The sorting price of that object.
     */
    public BigDecimal sortingPrice();
  }

  /**
   * Mutable data used to build an {@link ItemSorting}.
   */
  public static final class ItemSortingTempData {

    /**
     * Sorting for Accessory.
     */
    public SortingOrder accessories;

    /**
     * Sorting for AssemblyLocation.
     */
    public SortingOrder assemblyLocations;

    /**
     * Sorting for AssemblyTheme.
     */
    public SortingOrder assemblyThemes;

    /**
     * Sorting for Category.
     */
    public SortingOrder categories;

    /**
     * Sorting for DressingTheme.
     */
    public SortingOrder dressingThemes;

    /**
     * Sorting for Furniture.
     */
    public SortingOrder furnitures;

    /**
     * Sorting for FurnitureVariant.
     */
    public SortingOrder furnitureVariants;

    /**
     * Sorting for PredefinedProject.
     */
    public SortingOrder predefinedProjects;

    /**
     * Sorting for ServerCapture.
     */
    public SortingOrder serverCaptures;

    /**
     * Sorting for Shade.
     */
    public SortingOrder shades;

    /**
     * Sorting for ShadeCategory.
     */
    public SortingOrder shadeCategories;

    /**
     * Sorting for Tag.
     */
    public SortingOrder tags;

    /**
     * Sorting for Zone.
     */
    public SortingOrder zones;

    /**
     * Sets every sorting to ascending name order.
     */
    public final void initAsEmpty() {
      // Despite the name, this does not clear anything: every category gets ascending name order.
      this.accessories = SortingOrder.NAME_ASC;
      this.assemblyLocations = SortingOrder.NAME_ASC;
      this.assemblyThemes = SortingOrder.NAME_ASC;
      this.categories = SortingOrder.NAME_ASC;
      this.dressingThemes = SortingOrder.NAME_ASC;
      this.furnitures = SortingOrder.NAME_ASC;
      this.furnitureVariants = SortingOrder.NAME_ASC;
      this.predefinedProjects = SortingOrder.NAME_ASC;
      this.serverCaptures = SortingOrder.NAME_ASC;
      this.shades = SortingOrder.NAME_ASC;
      this.shadeCategories = SortingOrder.NAME_ASC;
      this.tags = SortingOrder.NAME_ASC;
      this.zones = SortingOrder.NAME_ASC;
    }
  }

  /**
   * Sorting for Accessory.
   */
  public final SortingOrder accessories;

  /**
   * Sorting for AssemblyLocation.
   */
  public final SortingOrder assemblyLocations;

  /**
   * Sorting for AssemblyTheme.
   */
  public final SortingOrder assemblyThemes;

  /**
   * Sorting for Category.
   */
  public final SortingOrder categories;

  /**
   * Sorting for DressingTheme.
   */
  public final SortingOrder dressingThemes;

  /**
   * Sorting for Furniture.
   */
  public final SortingOrder furnitures;

  /**
   * Sorting for FurnitureVariant.
   */
  public final SortingOrder furnitureVariants;

  /**
   * Sorting for PredefinedProject.
   */
  public final SortingOrder predefinedProjects;

  /**
   * Sorting for ServerCapture.
   */
  public final SortingOrder serverCaptures;

  /**
   * Sorting for Shade.
   */
  public final SortingOrder shades;

  /**
   * Sorting for ShadeCategory.
   */
  public final SortingOrder shadeCategories;

  /**
   * Sorting for Tag.
   */
  public final SortingOrder tags;

  /**
   * Sorting for Zone.
   */
  public final SortingOrder zones;
}
