/*
 * Checks how search fields are split and activated. For furniture, a catalog search configuration
 * with only name and height search enabled is turned into fields. These split into one simple
 * field and two advanced ones, and saving or clearing values turns the predefined fields on and
 * off. For projects, a text field and a min-max price field are given values, and the price bounds
 * are tested.
 */
package com.talrerel.osmose.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureFields;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.model.objects.server.CatalogSearchConfiguration;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SearchTest {

  @Test
  public void appliesFurnitureSearchFilters() {
    final CatalogSearchConfiguration.CatalogSearchConfigurationTemp temp =
        new CatalogSearchConfiguration.CatalogSearchConfigurationTemp();
    // initAsEmpty gives a blank configuration; only name and z search are switched on after it.
    temp.initAsEmpty();
    temp.nameSearchEnabled = true;
    temp.zSearchEnabled = true;
    final CatalogSearchConfiguration configuration = new CatalogSearchConfiguration(temp);
    final List<FurnitureField> list = new ArrayList<>();
    // The three fields become FurnitureFields, which put one in the simple group and two in the
    // advanced group.
    for (ProductSheetField field : Arrays.asList(configuration.nameItem, configuration.zItem,
        configuration.simpleSearch)) {
      list.add(FurnitureField.from(field));
    }
    final FurnitureFields fields = new FurnitureFields(list);
    assertEquals(1, fields.simpleFields().size());
    assertEquals(2, fields.advancedFields().size());

    final FurnitureSearch search = new FurnitureSearch();
    search.addAll(list);
    // The fields are added, but nothing is saved yet, so the search is not activated.
    assertFalse(search.isActivated());
    // Index 1 of the advanced fields is the height; the DIMENSION_Z assert below confirms it.
    final FurnitureField height = fields.advancedFields().get(1);
    // A minimum of "80" with an empty maximum: only the lower bound is set, and numericMinValue
    // becomes 80.
    search.saveValue(height, "80", "");
    search.saveValue(fields.simpleFields().get(0), "oak");
    assertEquals(SearchField.DIMENSION_Z, height.predefined.get());
    assertEquals(0, new BigDecimal(80).compareTo(height.numericMinValue.get()));
    // Both the height and the simple text field now count as activated predefined fields.
    assertEquals(2, search.activatedPredefinedFields().size());

    // Clearing both bounds deactivates the height and leaves the text field.
    search.saveValue(height, "", "");
    assertEquals(1, search.activatedPredefinedFields().size());
    // reset clears the text value as well, so nothing stays activated.
    search.reset();
    assertFalse(search.isActivated());
  }

  @Test
  public void appliesProjectSearchFilters() {
    final ProjectField name = ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, 0,
        Optional.of(com.talrerel.osmose.core.model.enums.project.SearchField.NAME));
    final ProjectField price = ProjectField.from(FieldType.NUMERIC, FieldSearchType.MINMAX, 1,
        Optional.of(com.talrerel.osmose.core.model.enums.project.SearchField.PRICE));
    final ProjectSearch search = new ProjectSearch();
    search.addAll(Arrays.asList(name, price));
    search.saveValue(name, "kitchen");
    search.saveValue(price, "100", "500");
    assertTrue(search.isActivated());
    // The bounds are 100 and 500: 100 itself is valid and 501 is not.
    assertTrue(price.isValid(new BigDecimal(100)));
    assertFalse(price.isValid(new BigDecimal(501)));
    assertEquals("kitchen", name.textMainValue.get());
  }
}
