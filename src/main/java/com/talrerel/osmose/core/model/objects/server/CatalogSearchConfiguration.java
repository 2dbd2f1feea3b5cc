/*
 * Builds a catalog's search fields: seven predefined ProductSheetFields for name, reference,
 * collection, provider and the three dimensions, followed by a simple-search field. All of them
 * are made from one temp object that is changed between constructions. Text fields search with
 * CONTAINS and dimension fields with MINMAX when enabled; otherwise they are DISABLED. The generic
 * fields come ready-made from the temp data and only count toward whether any search is enabled.
 * That result switches both the simple-search field and isSearchEnabled on or off.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;

import java.io.Serializable;
import java.util.List;

public final class CatalogSearchConfiguration implements Serializable {
  public final ProductSheetField nameItem;
  public final ProductSheetField referenceItem;
  public final ProductSheetField collectionItem;
  public final ProductSheetField providerItem;
  public final ProductSheetField xItem;
  public final ProductSheetField yItem;
  public final ProductSheetField zItem;
  public final List<ProductSheetField> genericItems;
  public final ProductSheetField simpleSearch;
  private final boolean isSearchEnabled;

  /**
   * Builds the predefined search fields from the temp data.
   */
  public CatalogSearchConfiguration(final CatalogSearchConfigurationTemp temp) {
    // The defaults set here carry over to every field built below, because only the values changed
    // before each construction differ. Icon and units stay absent for all fields, and name stays
    // "".
    final ProductSheetField.ProductSheetFieldTempData fieldTemp = new ProductSheetField.ProductSheetFieldTempData();
    fieldTemp.type = FieldType.TEXT;
    fieldTemp.name = "";
    fieldTemp.icon = Optional.absent();
    fieldTemp.units = Optional.absent();
    // The predefined items use hardcoded negative ids and positions, starting at -7.
    boolean isAnySearchEnabled = false;
    fieldTemp.searchType = temp.nameSearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.nameSearchName;
    // Ids and positions run -7 for name, -6 reference, -5 collection, -4 provider, -3 X, -2 Y, -1
    // Z, and 0 for the simple search.
    fieldTemp.id = -7;
    fieldTemp.position = -7;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.NAME);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.nameItem = new ProductSheetField(fieldTemp);

    fieldTemp.searchType = temp.referenceSearchEnabled
        ? FieldSearchType.CONTAINS
        : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.referenceSearchName;
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.REFERENCE);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.referenceItem = new ProductSheetField(fieldTemp);

    fieldTemp.searchType = temp.collectionSearchEnabled
        ? FieldSearchType.CONTAINS
        : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.collectionSearchName;
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.COLLECTION);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.collectionItem = new ProductSheetField(fieldTemp);

    fieldTemp.searchType = temp.providerSearchEnabled
        ? FieldSearchType.CONTAINS
        : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.providerSearchName;
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.PROVIDER);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.providerItem = new ProductSheetField(fieldTemp);

    fieldTemp.id++;
    // From here the type stays NUMERIC for X, Y and Z, until it is set back to TEXT before the
    // simple search.
    fieldTemp.type = FieldType.NUMERIC;
    fieldTemp.position++;
    fieldTemp.searchType = temp.xSearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.xSearchName;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.DIMENSION_X);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.xItem = new ProductSheetField(fieldTemp);

    fieldTemp.searchType = temp.ySearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.ySearchName;
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.DIMENSION_Y);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.yItem = new ProductSheetField(fieldTemp);

    fieldTemp.searchType = temp.zSearchEnabled ? FieldSearchType.MINMAX : FieldSearchType.DISABLED;
    fieldTemp.searchName = temp.zSearchName;
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.DIMENSION_Z);
    isAnySearchEnabled |= fieldTemp.searchType.isEnabled();
    this.zItem = new ProductSheetField(fieldTemp);

    this.genericItems = temp.genericItems;
    // A generic field with search enabled also turns on the simple search, even when every
    // predefined field is disabled.
    for (final ProductSheetField generic : this.genericItems) {
      isAnySearchEnabled |= generic.searchType().isEnabled();
    }

    fieldTemp.type = FieldType.TEXT;
    // The simple search has no search name and is enabled only if at least one predefined or
    // generic field is searchable. For example, with every flag false and no generic fields, both
    // it and isSearchEnabled are off.
    fieldTemp.searchType = isAnySearchEnabled ? FieldSearchType.CONTAINS : FieldSearchType.DISABLED;
    fieldTemp.searchName = Optional.absent();
    fieldTemp.id++;
    fieldTemp.position++;
    fieldTemp.predefinedSearchField = Optional.of(SearchField.SIMPLE_SEARCH);
    this.simpleSearch = new ProductSheetField(fieldTemp);

    this.isSearchEnabled = isAnySearchEnabled;
  }

  public final boolean isSearchEnabled() {
    return this.isSearchEnabled;
  }

  public static final class CatalogSearchConfigurationTemp {
    public boolean nameSearchEnabled, referenceSearchEnabled, collectionSearchEnabled,
        providerSearchEnabled, xSearchEnabled, ySearchEnabled, zSearchEnabled;
    public Optional<String> nameSearchName,
        referenceSearchName,
        collectionSearchName,
        providerSearchName,
        xSearchName,
        ySearchName,
        zSearchName;
    /**
     * Starts as an empty list, so a temp with no generic fields still passes through the
     * constructor loop without adding anything.
     */
    public List<ProductSheetField> genericItems = Lists.newArrayList();

    /**
     * Resets all search names to absent.
     */
    public final void initAsEmpty() {
      this.providerSearchName = Optional.absent();
      this.collectionSearchName = Optional.absent();
      this.referenceSearchName = Optional.absent();
      this.nameSearchName = Optional.absent();
      this.zSearchName = Optional.absent();
      this.ySearchName = Optional.absent();
      this.xSearchName = Optional.absent();
    }
  }
}
