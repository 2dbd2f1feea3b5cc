/*
 * Builds one recap line for a furniture part, either a shade or an accessory, and renders its
 * name, quantity, reference, unit details, price, description and photo as text whose markup
 * depends on the Usage value: EMAIL output carries HTML tags and non-breaking spaces, while CART
 * and other values get plain or lightly formatted text. Copies of the same part can be folded into
 * one line: canBeMergedWith decides whether two views match, and addCount then raises the quantity
 * and records the extra parent description. Those parent descriptions, together with the optional
 * user-chosen state, feed hasDescription and description. Price display depends on a global flag,
 * on the base class check and on whether a priced theme covers the part.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.TextUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConfigurationViewPart extends _ConfigurationViewItem {
    /** The part represented by this view. */
    public final FurniturePart part;

    /** The optional user-choosen state for the part. May be absent. */
    final Optional<InstanceState> userChoosenState;

    /** Parents to which this part is added. */
    private final Set<String> parents = new HashSet<String>();

    /** Number of times this part exists in the configuration. */
    private int quantity = 1;

    // Constructors --------------------------------------------------------

    public ConfigurationViewPart(
            _ConfigurationViewUsage parameters, FurniturePart part, Configuration configuration,
            Optional<InstanceState> userChoosenState, Optional<? extends FurniturePart> parent) {
        // Shades get the SHADE type and every other part type gets ACCESSORY; the rest of the
        // class relies on this and casts the part to Shade whenever the type is SHADE.
        super(
                part.partType().equals(ModelType.shade)
                        ? _ConfigurationViewType.SHADE
                        : _ConfigurationViewType.ACCESSORY,
                parameters, configuration);

        this.part = part;
        this.userChoosenState = userChoosenState;

        // The first parent description is recorded here and further ones come from addCount;
        // because parents is a set, identical descriptions are kept once while quantity still
        // counts each copy.
        this.addParent(this, parent);
    }

    public ConfigurationViewPart(
            _ConfigurationViewUsage parameters, FurniturePart part, Configuration configuration,
            Optional<? extends FurniturePart> parent) {
        // Delegates with an absent user-chosen state, so hasDescription and description can only
        // draw on the parents and the part's own description.
        this(parameters, part, configuration, Optional.<InstanceState>absent(), parent);
    }

    // Getters -------------------------------------------------------------

    public final List<_ConfigurationViewItem> createShadeExtraView(
            List<ShadeCategory> shadeCategories,
            Optional<ShadeCategory> selectedShadeCategory) {
        // Only shades have extra views; accessories get the immutable empty list from Collections.
        if (getType() != _ConfigurationViewType.SHADE) {
            return Collections.emptyList();
        }

        List<_ConfigurationViewItem> extraViews = Lists.newArrayList();
        Shade shade = (Shade) part;

        // Shade category view.
        if (this.usage.displayShadeCategories && (!shade.shadeCategories().isEmpty())) {
            // ConfigurationViewShadeCategory throws on a shade without categories, so the
            // non-empty check just above must stay in front of this call.
            extraViews.add(new ConfigurationViewShadeCategory(usage, shade, configuration));
        }

        // Category chooser view.
        if (this.usage.displayShadeCategoryChooser) {
            ShadeCategory mainCategory = null;
            ShadeCategory subCategory = null;
            // Walks the shade's categories including their ancestors; as soon as one of them
            // appears in shadeCategories, the main and sub category are read from the first and
            // second positions of that list, and the chooser is added only when both are non-null.
            for (ShadeCategory shadeCategory : shade.shadeCategoriesWithAllParents()) {
                if (shadeCategories.contains(shadeCategory)) {
                    mainCategory = shadeCategories.get(0);
                    subCategory = shadeCategories.get(1);
                    break;
                }
            }

            if ((mainCategory != null) && (subCategory != null)) {
                // When no category is selected, the main category is passed as the selection.
                extraViews.add(new ConfigurationViewCategoryChooser(
                        usage, configuration, shade, mainCategory, subCategory,
                        selectedShadeCategory.or(mainCategory)));
            }
        }

        return extraViews;
    }

    public final boolean displayPrice() {
        // The global hidePriceDetails flag takes precedence over every other check.
        if (ModelConfiguration.hidePriceDetails) {
            return false;
        }

        boolean hideBecauseUsingTheme = false;
        // Each type checks a different theme instance: accessories check the assembly theme and
        // shades check the shade theme, and a theme with its own price hides the per-part price.
        switch (this.getType()) {
            case ACCESSORY:
                hideBecauseUsingTheme = this.configuration.assemblyThemeInstance().hasThemeWithPrice();
                break;

            case SHADE:
                hideBecauseUsingTheme = this.configuration.themeInstance().hasThemeWithPrice();
                break;
        }

        // Both conditions must hold: the base class rule allows prices and no priced theme
        // applies.
        return super.displayPriceInternal() && !hideBecauseUsingTheme;
    }
    // Part Management -----------------------------------------------------

    /**
     * Adds the parent description of the given view to the parents of this line.
     */
    private void addParent(ConfigurationViewPart viewToAdd,
            Optional<? extends FurniturePart> parent) {
        StringBuilder parentLine = new StringBuilder(20);

        if (parent.isPresent()) {
            // Parent part name.
            String familyName = parent.get().name();
            if (familyName != null && !familyName.isEmpty()) {
                parentLine.append(familyName);
            }
        }

        // Parent target name.
        Optional<? extends BaseTarget> parentTarget = viewToAdd.part.parentTarget();
        // The target is taken from the part of the view being merged in, not from this view's own
        // part, so each merged copy can add its own target.
        if (parentTarget.isPresent() && (!parentTarget.get().name().isEmpty())) {
            // Example: parent name Wardrobe and target Left door give "Wardrobe (Left door)"; with
            // no parent or an empty parent name the line is just "Left door"; with neither name,
            // nothing is added to parents.
            boolean parentInParenthesis = (parentLine.length() > 0);
            if (parentInParenthesis) {
                parentLine.append(" (");
            }

            parentLine.append(parentTarget.get().name());

            if (parentInParenthesis) {
                parentLine.append(')');
            }
        }

        if (parentLine.length() > 0) {
            this.parents.add(parentLine.toString());
        }
    }

    // Text Fields ---------------------------------------------------------

    /**
     * Name of the part.
     */
    public String name(Usage textType) {
        switch (textType) {
            case EMAIL:
                // EMAIL appends a non-breaking space entity after the name.
                return new StringBuilder(this.part.name()).append("&nbsp;").toString();

            case CART:
            default:
                return this.part.name();
        }
    }

    /**
     * Title for this line: the name of the part's parent target, or an empty string.
     */
    public String title() {
        StringBuilder title = new StringBuilder();

        // With no parent target the result is an empty string rather than null.
        if (this.part.parentTarget().isPresent()) {
            title.append(this.part.parentTarget().get().name());
        }

        return title.toString();
    }

    /**
     * Family to displays before the title.
     */
    public String family() {
        StringBuilder familyLine = new StringBuilder(30);

        // An absent family and an empty family both yield an empty string.
        if (this.part.family().isPresent() && (!this.part.family().get().isEmpty())) {
            familyLine.append(this.part.family().or(""));
        }

        return familyLine.toString();
    }

    /**
     * Check if the view has a quantity to display.
     *
     * @return <code>true</code> if the quantity is greater than one.
     */
    public boolean hasQuantity() {
        // Quantity starts at 1 and only addCount raises it, so a single copy shows no quantity.
        return this.quantity > 1;
    }

    /**
     * Return the quantity associated to this line.
     */
    public String quantity(Usage textType) {
        StringBuilder quantityLine = new StringBuilder(20);

        // Example with quantity 3: CART gives a space, "(", the multiplier text, "3" and ")" in
        // bold; EMAIL gives the multiplier text and 3 with bold-email formatting; other usages
        // give the same text unformatted.
        switch (textType) {
            case EMAIL:
                quantityLine.append(Model.instance().text(Strings.RECAP_MULTIPLIER))
                        .append(this.quantity);

                return Model.instance().formatText(FormatType.BOLD_EMAIL, quantityLine.toString());

            case CART:
                quantityLine.append(" (").append(Model.instance()
                        .text(Strings.RECAP_MULTIPLIER)).append(this.quantity)
                        .append(")");

                return Model.instance().formatText(FormatType.BOLD, quantityLine.toString());

            default:
                quantityLine.append(Model.instance().text(Strings.RECAP_MULTIPLIER))
                        .append(this.quantity);

                return quantityLine.toString();
        }
    }

    /**
     * Increment a duplicate part.
     *
     * @param viewToAdd The duplicate.
     */
    public void addCount(ConfigurationViewPart viewToAdd, Optional<? extends FurniturePart> parent) {
        // The parent description is built the same way as in the constructor, from the given
        // parent and the target of viewToAdd's part.
        this.quantity++;
        this.addParent(viewToAdd, parent);
    }

    /**
     * Check if the view has a reference to display.
     *
     * @return <code>true</code> if the reference part is not empty.
     */
    public boolean hasReference() {
        // A null reference and an empty reference both count as no reference.
        if ((this.part.reference() != null) && (!this.part.reference().isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieve the formatted reference for the part.
     */
    public String reference(Usage textType) {
        switch (textType) {
            case EMAIL:
                // EMAIL puts the reference on a new line in italics, after a non-breaking space
                // and the bold long reference label; CART and other usages use the bold short
                // label instead.
                return "<br/>"
                        + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;"
                        + Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_REFERENCE))
                        + " " + this.part.reference());


            case CART:
            default:
                return new StringBuilder(Model.instance()
                        .formatText(FormatType.BOLD, Model.instance().text(Strings.RECAP_SHORT_REFERENCE)))
                        .append(" ")
                        .append(this.part.reference()).toString();
        }
    }

    /**
     * Check if the view has unit details to display.
     *
     * @return {@code true} if there are unit details to display, {@code false} otherwise.
     */
    public boolean hasUnitDetails() {
        if (!this.part.partType().equals(ModelType.shade)) {
            return false;
        } else {
            // The cast is valid here because the branch is reached only for parts whose type is
            // shade.
            return ((Shade) this.part).hasUnitDetails(true);
        }
    }

    /**
     * Retrieve the unit details for the part, depending if the price is displayed.
     */
    public String unitDetails(Usage textType) {
        // Parts details
        String unitDetails = this.part.configuration().prices().parts()
                .numberOfUnitsDetails((Shade) this.part, this.displayPrice()).get();

        // The cast above requires a shade part, which hasUnitDetails guarantees whenever it
        // returns true; Guava's Optional.get throws IllegalStateException if no details are
        // returned, and the detail text depends on whether displayPrice allows prices.
        switch (textType) {
            case EMAIL:
                return "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;" + unitDetails);

            default:
                return unitDetails;
        }
    }

    /**
     * Check if the view has a price to display.
     *
     * @return {@code true} if the price has to be displayed, {@code false}
     *         otherwise.
     */
    public boolean displayPartPrice() {
        // Adds the condition that the part actually carries a price, on top of the flag and theme
        // checks in displayPrice.
        return this.displayPrice() && this.part.hasPrice();
    }

    /**
     * Retrieve the formatted price for the part.
     */
    public String price(Usage textType) {
        // The price comes from the prices of the part's own configuration, not from this view's
        // configuration field.
        BigDecimal price = this.part.configuration().prices().parts().price(this.part);

        switch (textType) {
            case EMAIL:
                StringBuilder priceLine = new StringBuilder(
                        Model.instance().formatText(FormatType.ITALIC_EMAIL, Model.instance().priceAsStringWithMoneySymbol(this.catalog(), price)));

                // EMAIL appends the ecotax text, separated by a space, only when that text is
                // non-empty.
                String ecotax = this.part.configuration().prices().parts().ecotaxAsString(this.part);
                if (!ecotax.isEmpty()) {
                    priceLine.append(" ");
                    priceLine.append(ecotax);
                }

                return priceLine.toString();

            case CART:
                return Model.instance().formatText(FormatType.ITALIC, Model.instance().priceAsStringWithMoneySymbol(this.catalog(), price));

            default:
                return Model.instance().priceAsStringWithMoneySymbol(this.catalog(), price);
        }
    }

    /**
     * Check if the view has a description to display.
     *
     * @return <code>true</code> if we can display some text for this part.
     */
    public boolean hasDescription() {
        // Must stay in step with description: each of its three sources, an opaque or rotated
        // state, the parents, and the part's own description, makes this return true.
        if (this.userChoosenState.isPresent()) {
            if (this.userChoosenState.get().isOpaque()) {
                return true;
            } else if (this.userChoosenState.get().isRotated()) {
                return true;
            }
        }

        // Parents count only when the controller does not force part targets to be hidden.
        if ((!Model.controller().forceHidePartsTargets()) && (!this.parents.isEmpty())) {
            return true;
        }

        if ((this.part.description() != null) && (!this.part.description().isEmpty())) {
            return true;
        }

        return false;
    }

    /**
     * Retrieve the description for this part, built from:
     * <ul>
     * <li>the user-chosen state (opaque/rotated), if any;</li>
     * <li>the parents of the part, unless part targets are hidden;</li>
     * <li>the part's own description, if any.</li>
     * </ul>
     */
    public String description(Usage textType) {
        StringBuilder description = new StringBuilder(50);

        if (this.userChoosenState.isPresent()) {
            if (this.userChoosenState.get().isOpaque()) {
                description.append(Model.instance().text(Strings.RECAP_OPAQUE));
            }

            if (this.userChoosenState.get().isRotated()) {
                // Separators go only between non-empty pieces: a comma between the two state
                // words, and between sections a line break that is <br/> for EMAIL and the NEWLINE
                // text otherwise.
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(Model.instance().text(Strings.RECAP_ROTATED));
            }
        }

        if ((!Model.controller().forceHidePartsTargets()) && (!this.parents.isEmpty())) {
            if (description.length() > 0) {
                if (textType == Usage.EMAIL) {
                    description.append("<br/>");
                } else {
                    description.append(Model.instance().text(Strings.NEWLINE));
                }
            }

            String truncatedParents = null;

            // EMAIL puts each parent on its own indented, dash-prefixed line; other usages join
            // the parents with commas and pass the result to truncateWithSuffix with the ellipsis
            // text and 80 as the limit. A HashSet has no defined iteration order, so parents can
            // appear in any order.
            switch (textType) {
                case EMAIL:
                    truncatedParents = "<br/>&nbsp;&nbsp;- "
                            + Joiner.on("<br/>&nbsp;&nbsp;- ").join(this.parents);
                    break;

                case CART:
                default:
                    truncatedParents = TextUtils.truncateWithSuffix(Joiner.on(", ").join(this.parents),
                            Model.instance().text(Strings.ELLIPSIZE_SYMBOL), 80).toString();
                    break;

            }

            description.append(Model.instance().text(Strings.RECAP_ON));
            description.append(" ");
            description.append(truncatedParents);
        }

        if ((this.part.description() != null) && (!this.part.description().isEmpty())) {
            if (description.length() > 0) {
                if (textType == Usage.EMAIL) {
                    description.append("<br/>");
                } else {
                    description.append(Model.instance().text(Strings.NEWLINE));
                }
            }

            description.append(this.part.description());
        }

        switch (textType) {
            case EMAIL:
                // EMAIL wraps the whole description in italics on a new line, and does so even
                // when the description is empty.
                return "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;" + description);

            case CART:
            default:
                return description.toString();
        }
    }

    /**
     * Check if the part has a photo to display.
     */
    public boolean hasPhoto() {
        return this.part.photo().isPresent();
    }

    /**
     * Return the photo for the part, to be added later in the container.
     */
    public Optional<Photo> photo() {
        return this.part.photo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean equalsInternal(_ConfigurationViewItem otherViewAsConfig) {
        // Throws ClassCastException if the other item is not a ConfigurationViewPart.
        ConfigurationViewPart otherView = (ConfigurationViewPart) otherViewAsConfig;

        if (!CommonUtils.objectsEqual(this.part, otherView.part)) {
            return false;
        }

        if (!CommonUtils.objectsEqual(this.userChoosenState, otherView.userChoosenState)) {
            return false;
        }

        // Quantity is part of both equality and hashCode, so both results change after addCount.
        if (!CommonUtils.objectsEqual(this.quantity, otherView.quantity)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return CommonUtils.combineHash(
                CommonUtils.combineHash(
                        CommonUtils.combineHash(
                                0, this.part),
                        this.userChoosenState),
                this.quantity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int compareToInternal(_ConfigurationViewItem otherViewAsConfig) {
        return comparePartsAndCategories(usage, this, otherViewAsConfig);
    }

    public boolean canBeMergedWith(ConfigurationViewPart otherView) {
        // Views merge only when they share the type, part id, computed price and user-chosen
        // state; parents are not compared, so lines with different targets can still be merged.
        if (otherView.getType() != this.getType()) {
            return false;
        }

        if (!CommonUtils.objectsEqual(this.part.id(), otherView.part.id())) {
            return false;
        }

        if (!CommonUtils.objectsEqual(this.configuration.prices().parts().price(this.part), otherView.configuration.prices().parts().price(otherView.part))) {
            return false;
        }

        if (!CommonUtils.objectsEqual(this.userChoosenState, otherView.userChoosenState)) {
            return false;
        }

        if (this.getType() == _ConfigurationViewType.ACCESSORY) {
            return true;
        }

        // Shades also need an equal surfaceToFill; because the constructor only produces SHADE or
        // ACCESSORY, the final false is returned only for other types.
        if (this.getType() == _ConfigurationViewType.SHADE) {
            boolean surface = CommonUtils.objectsEqual(((Shade) this.part).surfaceToFill(),
                    ((Shade) otherView.part).surfaceToFill());

            if (!surface) {
                return false;
            }

            return true;
        }

        return false;
    }
}
