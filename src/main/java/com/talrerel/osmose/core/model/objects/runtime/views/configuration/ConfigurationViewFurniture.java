/*
 * View item for the configuration's furniture. It supplies the furniture name with its variant,
 * prices, the reference, a description of the parametric dimensions, a short description, the
 * variant choice, the datasheet and the photo. Text methods take a Usage: EMAIL builds HTML with
 * line breaks and email bold, while CART and other usages use plain bold formatting. selectVariant
 * writes to the held furniture object, so later calls to name and availableVariants see the new
 * variant. Equality, hashing and ordering all rest on that furniture.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewFurniture extends _ConfigurationViewItem {
  /**
   * Taken from the configuration at construction; selectVariant acts on this object.
   */
  private final Furniture furniture;

  public ConfigurationViewFurniture(
        final _ConfigurationViewUsage usage, final Configuration configuration) {
    super(_ConfigurationViewType.FURNITURE, usage, configuration);
    this.furniture = configuration.furniture();
  }

  public String name() {
    final com.google.common.base.Optional<String> variant;
    final Optional<FurnitureVariant> instance = furniture.currentVariant();
    if (instance.isPresent()) {
      if (instance.get().name() != null && !instance.get().name().isEmpty()) {
        variant = com.google.common.base.Optional.of(instance.get().name());
      } else {
        variant = com.google.common.base.Optional.absent();
      }
    } else {
      variant = com.google.common.base.Optional.absent();
    }
    // A furniture named "Desk" with variant "Oak" gives "Desk (Oak)"; with no variant, or a
    // variant whose name is null or empty, it gives "Desk".
    final StringBuilder name = new StringBuilder(furniture.name());
    if (variant.isPresent()) {
      name.append(" (").append(variant.get()).append(")");
    }
    return name.toString();
  }

  public String price() {
    // Only the global hide flag applies here; displayPriceInternal is not consulted.
    if (ModelConfiguration.hidePriceDetails) return "";
    return configuration.prices().furniture().priceAsString();
  }

  public boolean hasConfigurationPrice() {
    // True only when prices may be shown and the total is not equal to BigDecimal.ZERO by equals.
    return displayPriceInternal()
        && !configurationPriceAsNumber().equals(BigDecimal.ZERO);
  }

  public BigDecimal configurationPriceAsNumber() {
    return configuration.prices().total();
  }

  /**
   * Email gives the label, the total, the ecotax when it is non-empty, and a trailing line break;
   * any other usage gives the total alone.
   */
  public String configurationPrice(final Usage usage) {
    switch (usage) {
      case EMAIL:
        StringBuilder string =
            new StringBuilder(
                Model.instance().text(Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES)
            )
                .append(" ")
                .append(configuration.prices().totalAsString());
        final String ecotax = configuration.prices().totalEcotaxAsString();
        if (!ecotax.isEmpty()) string.append(" ").append(ecotax);
        string.append("<br/>");
        return string.toString();
      default:
        return configuration.prices().totalAsString();
    }
  }

  public boolean hasReference() {
    return !configuration.reference().isEmpty();
  }

  /**
   * Email wraps an email-bold label and the reference in italics with a line break; the cart uses
   * the full label and other usages the short label, both in plain bold.
   */
  public String reference(final Usage usage) {
    switch (usage) {
      case EMAIL:
        return "<i>" + Model.instance().formatText(
                FormatType.BOLD_EMAIL,
                Model.instance().text(Strings.RECAP_REFERENCE)
        ) + " " + configuration.reference() + "</i><br/>";
      case CART:
        return new StringBuilder(
            Model.instance()
                .formatText(
                    FormatType.BOLD,
                    Model.instance().text(Strings.RECAP_REFERENCE)
                )
        ).append(" ").append(configuration.reference()).toString();
      default:
        return new StringBuilder(
            Model.instance()
                .formatText(
                    FormatType.BOLD,
                    Model.instance().text(Strings.RECAP_SHORT_REFERENCE)
                )
        ).append(" ").append(configuration.reference()).toString();
    }
  }


  public boolean hasDescription() {
    return configuration.hasParametricInformation();
  }

  /**
   * Empty when the configuration has no parametric information. For EMAIL with width 120, height
   * 80, depth 0 and 2 doors, the output is the title, a break, bullet width : 120 plus units, a
   * break, bullet height : 80 plus units, then a break with bold door count : 2, and a final
   * break.
   */
  public String description(final Usage usage) {
    if (!hasDescription()) return "";
    final ParametricInformation parametrics = configuration.parametricInformation();
    final StringBuilder description = new StringBuilder(150);
    switch (usage) {
      case EMAIL:
        description.append("<br/>").
            append(
                Model.instance().formatText(
                    FormatType.BOLD_EMAIL,
                    Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_TITLE)
                )
            );
        break;
      default:
        description.append(
            Model.instance().formatText(
                FormatType.BOLD,
                Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_TITLE)
            )
        );
        break;
    }
    description.append(" ");

    final boolean isEmail = usage.equals(Usage.EMAIL);
    final String separator = isEmail ? "<br/>" : ", ";

    // Email puts the dimension list on its own line below the title.
    if (isEmail) description.append(separator);
    final Optional<String> units =
        Optional.of(
            Model.instance()
                .text(
                    Strings.CART_EMAIL_PARAMETRIC_UNITS
                )
        );
    addDimension(description, parametrics.width,
        Strings.CART_EMAIL_PARAMETRIC_WIDTH, usage, units, true);
    description.append(separator);
    addDimension(description, parametrics.height,
        Strings.CART_EMAIL_PARAMETRIC_HEIGHT, usage, units, true);
    // Depth is left out when it is zero or negative, along with the separator before it.
    if (parametrics.depth > 0.0f) {
      description.append(separator);
      addDimension(description, parametrics.depth,
          Strings.CART_EMAIL_PARAMETRIC_DEPTH, usage, units, true);
    }
    // No separator is appended here, because addDimension with useCarriageReturn false starts with
    // its own line break in every usage; the door count is widened to float, and
    // formattedDimension prints 2 as "2".
    addDimension(description, parametrics.doorPanelCount,
        Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT, usage,
            Optional.<String>absent(), false);
    if (isEmail) description.append(separator);
    return description.toString();
  }

  public boolean hasShortDescription() {
    return furniture.shortDescription().isPresent();
  }

  public String shortDescription(final Usage usage) {
    if (!hasShortDescription()) return "";
    final String data = furniture.shortDescription().get();
    final StringBuilder description = new StringBuilder(data.length());
    switch (usage) {
      case EMAIL:
        description.append(data);
        description.append("<br/>");
        break;
      default:
        description.append(data);
        break;
    }
    return description.toString();
  }

  /**
   * Round the value to two decimals.
   */
  private static String formattedDimension(final float f) {
    // The float is rounded half-even to two decimals and stripped of trailing zeros; toPlainString
    // then keeps 120f as "120" instead of "1.2E+2", and 12.5f gives "12.5".
    return new BigDecimal(f).setScale(2, BigDecimal.ROUND_HALF_EVEN).stripTrailingZeros().toPlainString();
  }

  /**
   * Adds a value to the string builder.
   *
   * @param title Value name, e.g. "width"
   */
  private static void addDimension(final StringBuilder builder,
                                   final float float_,
                                   final Strings title,
                                   final Usage usage,
                                   final Optional<String> units,
                                   final boolean useCarriageReturn) {
    final boolean isEmail = usage.equals(Usage.EMAIL);
    // The bullet is added only for email entries in the line-by-line style.
    if (isEmail && useCarriageReturn) {
      builder.append(Model.instance().text(Strings.BULLET_SYMBOL))
          .append("&nbsp;");
    }
    String title_ = Model.instance().text(title) + " : ";
    // The same flag also selects the other style: a leading line break and a bold title.
    if (!useCarriageReturn) {
      title_ =
          new StringBuilder("<br/>")
              .append(
                  Model.instance()
                      .formatText(
                          isEmail
                              ? FormatType.BOLD_EMAIL : FormatType.BOLD,
                          title_
                      )
              ).toString();
    }
    builder.append(title_)
        .append(formattedDimension(float_));
    // Units follow the number directly, with no space.
    if (units.isPresent()) builder.append(units.get());
  }

  public boolean hasVariants() {
    return furniture.hasMultipleVariants();
  }

  /**
   * The selected variant is the current one, else the first available, else null; with no current
   * variant and variants [A, B], the pair is (A, [A, B]).
   */
  public Pair<FurnitureVariant, List<FurnitureVariant>> availableVariants() {
    final List<FurnitureVariant> variants = furniture.availableVariants();
    final FurnitureVariant NONE =
        variants.isEmpty() ? null : variants.iterator().next();
    return new Pair<>(
        furniture.currentVariant().or(Optional.fromNullable(NONE)).orNull(), variants
    );
  }

  public void selectVariant(final FurnitureVariant furnitureVariant) {
    // Guava's Optional.of throws NullPointerException on a null variant.
    furniture.setCurrentVariant(
        com.google.common.base.Optional.of(furnitureVariant)
    );
  }

  public boolean hasDatasheet() {
    return furniture.hasDatasheet();
  }

  public Configuration configurationForDatasheet() {
    return configuration;
  }

  public boolean isDisplayable() {
    return furniture.isDisplayable();
  }

  public boolean hasPhoto() {
    return furniture.mainPhoto().isPresent();
  }

  public com.google.common.base.Optional<String> photo() {
    return furniture.mainPhoto();
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    // The cast assumes the other item is also a furniture item.
    return CommonUtils.objectsEqual(furniture, ((ConfigurationViewFurniture)other).furniture);
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(
        super.hashCode(),
        furniture
    );
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem other) {
    // Ordering follows Furniture's own compareTo.
    return furniture.compareTo(((ConfigurationViewFurniture)other).furniture);
  }
}
