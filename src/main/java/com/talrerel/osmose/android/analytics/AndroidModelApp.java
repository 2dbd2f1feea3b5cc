/*
 * Supplies the core model with Android-backed texts, HTML formatting, project sorting, the ecotax
 * mode, and currency and price settings, all read through the Context given at construction. text
 * maps each Strings constant to a string resource, and formatText wraps text in HTML bold or
 * italic tags. The remaining methods read per-catalog preferences or delegate to ResourceUtils.
 * Price display for a catalog is written and read under the same preference key, so
 * setPriceDisplay followed by correctedPriceDisplay returns the value just stored.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ProjectSortingDefaults;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

final class AndroidModelApp implements ModelApp {

  /**
   * Used for every resource and preference lookup in this class.
   */
  private final Context context;

  AndroidModelApp(final Context context) {
    this.context = context;
  }

  @Override
  public final String text(final Strings type) {
    // Each constant has its own case, but several share one resource: both model errors use
    // error_model, both not-enough-space errors use no_space_left_on_device, and three headers use
    // shades. A constant without a case reaches the default and throws, so any new Strings
    // constant needs a case here.
    switch (type) {
      case AUTOLOG:
        return context.getString(R.string.default_login);
      case BAD_VERSION:
        return context.getString(R.string.bad_version);
      case BULLET_SYMBOL:
        return context.getString(R.string.bullet_symbol);
      case CART_EMAIL_CONTACT:
        return context.getString(R.string.cart_email_contact);
      case CART_EMAIL_CONFIG_HEADER:
        return context.getString(R.string.item);
      case CART_EMAIL_COURTESY:
        return context.getString(R.string.cart_email_courtesy);
      case CART_EMAIL_INTRODUCTION:
        return context.getString(R.string.cart_email_introduction);
      case CART_EMAIL_INTRODUCTION_BIS:
        return context.getString(R.string.cart_email_introduction_bis);
      case CART_EMAIL_PARAMETRIC_TITLE:
        return context.getString(R.string.dimensions_colon);
      case CART_EMAIL_PARAMETRIC_DEPTH:
        return context.getString(R.string.depth);
      case CART_EMAIL_PARAMETRIC_DOOR_COUNT:
        return context.getString(R.string.door_count);
      case CART_EMAIL_PARAMETRIC_HEIGHT:
        return context.getString(R.string.height);
      case CART_EMAIL_PARAMETRIC_UNITS:
        return context.getString(R.string.millimetters);
      case CART_EMAIL_PARAMETRIC_WIDTH:
        return context.getString(R.string.width);
      case CART_EMAIL_PRICE_INDICATIVE:
        return context.getString(R.string.indicative_price);
      case CART_EMAIL_PRICE_TOTAL:
        return context.getString(R.string.total_price_colon);
      case CART_EMAIL_PRICE_WITH_ACCESSORIES:
        return context.getString(R.string.cart_email_content_price_withacc);
      case CART_EMAIL_QUANTITY:
        return context.getString(R.string.cart_email_content_quantity);
      case CART_EMAIL_SUBJECT:
        return context.getString(R.string.cart_email_subject);
      case CATALOG_DEFAULT_DIMENSION_X:
        return context.getString(R.string.length);
      case CATALOG_DEFAULT_DIMENSION_Y:
        return context.getString(R.string.depth);
      case CATALOG_DEFAULT_DIMENSION_Z:
        return context.getString(R.string.height);
      case CONFIGURATOR_BANNER_CATEGORIES_WITH_CHOOSER:
        return context.getString(R.string.configurator_banner_chooser_categories);
      case CONFIGURATOR_BANNER_CHOOSER_TITLE:
        return context.getString(R.string.material);
      case CONFIGURATOR_N_PRODUCTS:
        return context.getString(R.string.n_products);
      case CONFIGURATOR_SELECTION_MULTIPLE:
        return context.getString(R.string.x_products_selected);
      case CURRENCY_DEFAULT:
        return context.getString(R.string.money_symbol);
      case ELLIPSIZE_SYMBOL:
        return context.getString(R.string.ellipsize_symbol);
      case ERROR_WHITE_PAGE_DETECTION:
        return context.getString(R.string.error_white_page_detection);
      case ERROR_WHITE_PAGE_DETECTION_AMBIGUOUS:
        return context.getString(R.string.error_white_page_detection_ambiguous);
      case ERROR_SCREENSHOT_CREATION:
        return context.getString(R.string.error_screenshot_creation);
      case ERROR_MASK_CREATION:
        return context.getString(R.string.error_mask_creation);
      case ERROR_ERASER_CORRECTION:
        return context.getString(R.string.error_eraser_correction);
      case ERROR_EXPOSURE_CORRECTION:
        return context.getString(R.string.error_exposure_correction);
      case ERROR_WEB_LINK_MISSING:
        return context.getString(R.string.no_web_link);
      case ERROR_CAPTURE_CREATION:
        return context.getString(R.string.error_capture_creation);
      case ERROR_NO_MODEL:
        return context.getString(R.string.error_model);
      case ERROR_NO_MARKER:
        return context.getString(R.string.error_no_marker);
      case ERROR_GENERIC:
        return context.getString(R.string.error_generic);
      case ERROR_ON_ACCESSORY:
        return context.getString(R.string.error_accessory);
      case ERROR_ON_ACCESSORY_NO_ROOM:
        return context.getString(R.string.error_accessory_no_room);
      case ERROR_ON_ELEMENT:
        return context.getString(R.string.error_element);
      case ERROR_ON_ELEMENT_DOWNLOAD:
        return context.getString(R.string.error_element_download);
      case ERROR_ON_ELEMENT_NOT_ENOUGH_SPACE:
        return context.getString(R.string.no_space_left_on_device);
      case ERROR_ON_MODEL_REMOVE:
        return context.getString(R.string.error_model_remove);
      case ERROR_ON_MODEL:
        return context.getString(R.string.error_model);
      case ERROR_ON_MODEL_DOWNLOAD:
        return context.getString(R.string.error_model_download);
      case ERROR_ON_MODEL_NOT_ENOUGH_SPACE:
        return context.getString(R.string.no_space_left_on_device);
      case ERROR_ON_MODEL_NO_ROOM:
        return context.getString(R.string.error_model_no_room);
      case ERROR_PROJECT_VERSION_UNREADABLE:
        return context.getString(R.string.error_project_version_unreadable);
      case ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE:
        return context.getString(R.string.error_project_version_update_app);
      case ERROR_PROJECT_DELETED:
        return context.getString(R.string.error_project_deleted);
      case ERROR_PROJECT_INVALID:
        return context.getString(R.string.error_project_invalid);
      case FURNITURE_WEIGHT_UNIT_KG:
        return context.getString(R.string.kg);
      case FURNITURE_WEIGHT_UNIT_LB:
        return context.getString(R.string.lbs);
      case FURNITURE_DIMENSION_UNIT_CM:
        return context.getString(R.string.centimeter);
      case FURNITURE_DIMENSION_UNIT_INCH:
        return context.getString(R.string.inch);
      case FURNITURE_MAX_LOAD_TITLE_KG:
        return context.getString(R.string.max_load_short_kg);
      case FURNITURE_MAX_LOAD_TITLE_LB:
        return context.getString(R.string.max_load_short_lb);
      case FURNITURE_VOLUME_UNIT:
        return context.getString(R.string.liter);
      case LANGUAGE_CODE:
        return context.getString(R.string.language_code);
      // The only value not read from resources: an HTML line break, matching the HTML tags that
      // formatText emits.
      case NEWLINE:
        return "<br/>";
      case NO_POI_TTLE:
        return context.getString(R.string.no_poi_title);
      case NO_POI_DESCRIPTION:
        return context.getString(R.string.no_poi_description);
      case PART_CHOOSER_DEFAULT_CATEGORY:
        return context.getString(R.string.default_category);
      case PART_CHOOSER_THEME_TITLE:
        return context.getString(R.string.shades);
      case PROJECT_DEFAULT_NAME:
        return context.getString(R.string.project_default_name);
      case RECAP_BASE_PRICE:
        return context.getString(R.string.price_colon);
      case RECAP_SHORT_REFERENCE:
        return context.getString(R.string.reference_short);
      case RECAP_REFERENCE:
        return context.getString(R.string.reference);
      case RECAP_ON:
        return context.getString(R.string.on_colon);
      case RECAP_ROTATED:
        return context.getString(R.string.rotated_90);
      case RECAP_MULTIPLIER:
        return context.getString(R.string.multiplier_x);
      case RECAP_OPAQUE:
        return context.getString(R.string.doubled);
      case RECAP_SHADE_HEADER:
        return context.getString(R.string.shades);
      case RECAP_THEME_HEADER:
        return context.getString(R.string.shades);
      case RECAP_ASSEMBLY_THEME_HEADER:
        return context.getString(R.string.accessories);
      case RECAP_ACCESSORY_HEADER:
        return context.getString(R.string.accessories);
      case SCREENSHOT_OVERLAY:
        return context.getString(R.string.screenshot_text_overlay);
      // Joins the label, the colon resource and a trailing space, ready for a value to follow. If
      // customer resolved to Customer and colon to a colon, the result would be Customer: followed
      // by a space.
      case SCREENSHOT_PROJECT_CUSTOMER:
        return context.getString(R.string.customer) + context.getString(R.string.colon) + " ";
      case SCREENSHOT_PROJECT_LOGIN:
        return context.getString(R.string.seller) + context.getString(R.string.colon) + " ";
      case SEARCH_ITEM_ALL:
        return context.getString(R.string.all);
      case SEARCH_STRING_LABEL:
        return context.getString(R.string.name_reference);
      default:
        throw new IllegalArgumentException("String type not handled : " + type);
    }
  }

  @Override
  public final String formatText(final FormatType type, final String o) {
    // The extra 8 characters cover the seven of either tag pair, so a 10-character text fits its
    // 17-character result without the builder growing. A null text fails here on length.
    final StringBuilder result = new StringBuilder(o.length() + 8);
    switch (type) {
      // The email variants produce exactly the same markup as the plain ones.
      case BOLD_EMAIL:
      case BOLD:
        result.append("<b>");
        result.append(o);
        result.append("</b>");
        break;
      case ITALIC:
      case ITALIC_EMAIL:
        result.append("<i>");
        result.append(o);
        result.append("</i>");
        break;
      // Format types without a case throw rather than returning the text unformatted.
      default:
        throw new IllegalArgumentException("Format type not handled : " + type);
    }
    return result.toString();
  }

  @Override
  public final ProjectSorting projectSorting() {
    // The preference holds the ordinal of a ProjectSorting constant.
    final int resource = Preferences.getInt(context, "PROJECT_SORTING");
    // An index at or past the end of the enum falls back to the default sorting instead of
    // indexing out of range; with 5 constants, a stored 5 gives the default.
    return ProjectSorting.values().length <= resource
        ? ProjectSortingDefaults.DEFAULT_SORTING
        : ProjectSorting.values()[resource];
  }

  @Override
  public final EcotaxMode ecotaxMode() {
    // The ecotax_mode_value id is resolved to another resource id, which is then compared with the
    // to-include id.
    final int ecotaxMode = ResourceUtils.resolveResourceId(context, R.id.ecotax_mode_value);
    // Only ecotax_mode_to_include gives TO_INCLUDE; any other resolved id gives ALREADY_INCLUDED.
    return ecotaxMode == R.id.ecotax_mode_to_include
        ? EcotaxMode.TO_INCLUDE
        : EcotaxMode.ALREADY_INCLUDED;
  }

  @Override
  public final String correctedCurrency(final Catalog catalog) {
    // The boolean stored under the catalog's default-currency key chooses the app money symbol
    // when true and the catalog's own safe currency when false.
    return (Preferences.getBoolean(context, Preferences.getCatalogDefaultCurrency(catalog)))
        ? Preferences.getMoneySymbol()
        : catalog.safeCurrency();
  }

  @Override
  public final boolean correctedPriceDisplay(final Catalog catalog) {
    return Preferences.getBoolean(context, Preferences.getCatalogPriceDisplay(catalog));
  }

  @Override
  public final void setPriceDisplay(final Catalog catalog, final boolean isHT) {
    Preferences.setBoolean(context, Preferences.getCatalogPriceDisplay(catalog), isHT);
  }

  @Override
  public final BigDecimal correctedPriceCoefficient(final Catalog catalog) {
    // The coefficient comes from ResourceUtils for this catalog and context, with no adjustment
    // made here.
    return ResourceUtils.getPriceCoefficient(context, catalog);
  }

  @Override
  public final String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal price) {
    // Unlike the ecotax variant, this formatting takes only the catalog and the price, not the
    // context.
    return ResourceUtils.formatPrice(catalog, price);
  }

  @Override
  public final String ecotaxAsStringWithMoneySymbol(
      final Catalog catalog, final BigDecimal ecotax) {
    // Formatting goes through ResourceUtils with the context, the catalog and the ecotax amount.
    return ResourceUtils.formatPriceWithEcotax(context, catalog, ecotax);
  }
}
