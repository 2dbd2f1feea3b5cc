/*
 * Gives the model layer a fixed platform, so prices, formats, texts and sorting come out the same
 * on every run. install registers it through Model.initialize and then clears the cached price
 * display and project sorting, so values read later come from this class. furniture builds a
 * Furniture from temporary data with fixed defaults.
 */
package com.talrerel.osmose.core.model;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.math.BigDecimal;

/** Test fixture: the platform side of the model (prices shown, coefficient 1.2, eco-tax to include). */
public final class TestModel implements ModelApp {
  /**
   * Static and mutable; projectSorting returns it, so after changing it call
   * ItemSorting.invalidateProjectSorting, as ProjectTest does.
   */
  public static ProjectSorting sorting = ProjectSorting.NAME;

  public static void install() {
    // The two other arguments are passed as null.
    Model.initialize(new TestModel(), null, null);
    Model.invalidatePriceDisplay();
    ItemSorting.invalidateProjectSorting();
  }

  /**
   * initAsEmpty runs first and only the fields set below are filled; the reference is "REF" + id.
   * price and ecotax are parsed as BigDecimal, so a non-numeric string throws
   * NumberFormatException.
   */
  public static Furniture furniture(long id, String name, String price, String ecotax) {
    final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
    data.initAsEmpty();
    data.id = id;
    data.name = name;
    data.reference = "REF" + id;
    data.displayPrice = true;
    data.isDisplayable = true;
    data.price = Optional.of(new BigDecimal(price));
    data.ecotax = Optional.of(new BigDecimal(ecotax));
    return new Furniture(data);
  }

  @Override public String formatText(FormatType format, String object) { return object; }
  /**
   * Plain string plus " EUR": the scale is kept, so a sum of 187.0 shows as "187.0 EUR".
   */
  @Override public String priceAsStringWithMoneySymbol(Catalog c, BigDecimal p) { return p.toPlainString() + " EUR"; }
  @Override public String ecotaxAsStringWithMoneySymbol(Catalog c, BigDecimal e) { return e.toPlainString() + " EUR"; }
  @Override public BigDecimal correctedPriceCoefficient(Catalog catalog) { return new BigDecimal("1.2"); }
  @Override public String correctedCurrency(Catalog catalog) { return "EUR"; }
  @Override public void setPriceDisplay(Catalog catalog, boolean newValue) { }
  @Override public boolean correctedPriceDisplay(Catalog catalog) { return true; }
  @Override public ProjectSorting projectSorting() { return sorting; }
  @Override public EcotaxMode ecotaxMode() { return EcotaxMode.TO_INCLUDE; }
  /**
   * Returns the constant's own name as the text.
   */
  @Override public String text(Strings strings) { return strings.name(); }
}
