/*
 * Declares what core business objects ask of the platform: text formatting and localized strings,
 * money formatting, per-catalog price corrections and display settings, project sorting and the
 * ecotax mode. Model reaches the implementation through Model.instance().
 */
package com.talrerel.osmose.core.model.application;

import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

/**
 * Interfaces the core business objects with the underlying platform mechanisms they may use.
 */
public interface ModelApp {
  String formatText(final FormatType format, String object);

  String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal price);

  String ecotaxAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal ecotax);

  BigDecimal correctedPriceCoefficient(final Catalog catalog);

  String correctedCurrency(final Catalog catalog);

  /**
   * Model.togglePriceDisplay passes here the negation of the flag it has cached from
   * correctedPriceDisplay, then clears its cache.
   */
  void setPriceDisplay(final Catalog catalog, final boolean newValue);

  boolean correctedPriceDisplay(final Catalog catalog);

  ProjectSorting projectSorting();

  /**
   * Model.ecotaxMode calls this once and keeps the result.
   */
  EcotaxMode ecotaxMode();

  String text(Strings strings);
}
