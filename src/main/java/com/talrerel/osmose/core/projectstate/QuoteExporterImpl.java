/*
 * Implements quote export for lists of project recap views. isExportable requires every view's
 * configuration theme instance to have a theme. exportQuote reads the quote style from the
 * configurator options. For configuration references, it builds a Quote from the views and the
 * optional references, attaches the account credentials and returns the quote as a simple map.
 * buildWebFormParams takes exactly one view and turns its furniture, shades and references into a
 * URL-encoded query string plus display names.
 */
package com.talrerel.osmose.core.projectstate;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.lifecycle.BaseManagedComponent;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.upload.Quote;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuoteExporterImpl extends BaseManagedComponent implements QuoteExporter {

  @Override
  public final boolean isExportable(final List<ProjectRecapView> viewsToBeQuoted) {
    // An empty list has nothing to reject, so it returns true.
    for (final ProjectRecapView toBeQuoted : viewsToBeQuoted) {
      if (!toBeQuoted.getConfiguration().themeInstance().theme().isPresent()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final Map<String, Object> exportQuote(
      final List<ProjectRecapView> viewsToBeQuoted,
      final Optional<String> productAndColorReferences,
      final String ecolixLogin,
      final String ecolixPassword,
      final String ecolixKey) {
    // Any style other than CONFIGURATION_REFERENCE falls out of the switch and ends in the
    // exception below.
    switch (ConfiguratorController.getOptions().getProjectState()) {
      case CONFIGURATION_REFERENCE:
        // Absent references are passed on as null.
        final Quote quote = Quote.quoteByReferences(viewsToBeQuoted, productAndColorReferences.orNull());
        quote.setEcolixAccountInfo(ecolixLogin, ecolixPassword, ecolixKey);
        return quote.toSimpleMap();
    }
    throw new IllegalArgumentException(
        "Unsuported quote style : " + ConfiguratorController.getOptions().getProjectState());
  }

  @Override
  public final WebFormParams buildWebFormParams(final List<ProjectRecapView> viewsToBeQuoted) {
    // Both an empty list and a list of several views are rejected.
    if (viewsToBeQuoted.size() != 1) {
      throw new IllegalArgumentException(
          "Cannot generate web form parameters for " + viewsToBeQuoted.size() + " items");
    }
    final Configuration configuration = viewsToBeQuoted.get(0).getConfiguration();
    String furnitureName = "";
    if (configuration.hasFurniture()) {
      furnitureName = configuration.furniture().name();
    }
    // Sets remove duplicates, so two shades with the same name are listed once. HashSet order also
    // makes the joined order unspecified.
    final Set<String> shadeNames = Sets.newHashSet();
    final Set<String> shadeNamesAndReferences = Sets.newHashSet();
    for (final Shade shade : configuration.shades().values()) {
      shadeNames.add(shade.name());
      // For example, name "Blanc" with reference "B01" gives "Blanc - B01"; an empty name gives
      // just "B01".
      final StringBuilder shadeNameAndReference = new StringBuilder(shade.name());
      if (!shade.reference().isEmpty()) {
        if (shadeNameAndReference.length() > 0) {
          shadeNameAndReference.append(" - ");
        }
        shadeNameAndReference.append(shade.reference());
      }
      shadeNamesAndReferences.add(shadeNameAndReference.toString());
    }
    String colorRef = Joiner.on(", ").join(shadeNamesAndReferences);
    // The product reference joins the short description, the configuration reference and the
    // furniture name with " - ", skipping empty parts, for example "Desc - REF1 - Table".
    final StringBuilder productRefBuilder = new StringBuilder(50);
    if (configuration.hasFurniture() && configuration.furniture().shortDescription().isPresent()) {
      productRefBuilder.append(configuration.furniture().shortDescription().get());
    }
    if (!configuration.reference().isEmpty()) {
      if (productRefBuilder.length() > 0) {
        productRefBuilder.append(" - ");
      }
      productRefBuilder.append(configuration.reference());
    }
    if (!furnitureName.isEmpty()) {
      if (productRefBuilder.length() > 0) {
        productRefBuilder.append(" - ");
      }
      productRefBuilder.append(furnitureName);
    }
    String productRef = productRefBuilder.toString();
    try {
      // URLEncoder turns spaces into '+', so "A - B" becomes "A+-+B".
      productRef = URLEncoder.encode(productRef, "UTF-8");
      colorRef = URLEncoder.encode(colorRef, "UTF-8");
    } catch (final UnsupportedEncodingException unsupportedEncoding) {
      // UTF-8 is a charset every Java platform must support. If this branch runs anyway, the
      // failure is reported silently and any value not yet encoded stays raw.
      ConfiguratorController.getOptions().onReport(ErrorReport.silent(unsupportedEncoding).report);
    }
    // Builds "?product_ref=…&color_ref=…". The shade names given for display are joined without
    // references and are not encoded.
    return new WebFormParams(
        "?product_ref=" + productRef + "&color_ref=" + colorRef,
        furnitureName,
        Joiner.on(", ").join(shadeNames));
  }
}
