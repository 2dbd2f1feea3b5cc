/*
 * Declares the styling hooks a view offers and names the values its style and shape attributes can
 * take. Each tint arrives as a ColorStateList so the color can follow the view's state.
 */
package com.talrerel.osmose.android.util.views;

import android.content.res.ColorStateList;

/**
 * A view that ViewUtils styles: it takes a background tint, a drawable tint and a top (text) color.
 */
public interface Tintable {

    /**
     * @return true when the view keeps its own top color, so the style's top color is not applied.
     */
    boolean isTintable();

    void setBackgroundTint(ColorStateList tint);

    void setDrawableTint(ColorStateList tint);

    void setTopColor(ColorStateList topColor);

    /**
     * Button styles, in the order of the style attribute's values.
     */
    enum ButtonStyle {
        /**
         * Reordering these constants changes which style an attribute value selects, because the
         * ordinal must line up with the attribute's values.
         */
        THEMABLE_DEFAULT, THEMABLE_OPAQUE, THEMABLE_NEUTRAL, THEMABLE_VISUALIZATION, AMBER, CANCEL,
        CANCEL_STRONGER, CHOOSER_ACCESSORIES, CHOOSER_SHADES, DARKER, DIMMED, OPAQUE, OPAQUE_INVERSE,
        TEAL, VALIDATE, WHITE_TRANSLUSCENT, DEFAULT_STYLE, NO_OVERRIDE
    }

    /**
     * Button shapes; the shape attribute's value is the constant minus one.
     */
    final class ButtonShape {
        public static final int RECTANGLE = 1;
        public static final int OVAL = 2;
        public static final int ROUNDED = 3;
        public static final int ROUNDER = 4;
        public static final int FRAMED = 5;
        public static final int DEFAULT = 6;

        /**
         * Kept private and copied by values(), so a caller cannot change the array other callers
         * see.
         */
        private static final int[] VALUES = {RECTANGLE, OVAL, ROUNDED, ROUNDER, FRAMED, DEFAULT};

        public static int[] values() {
            return VALUES.clone();
        }

        private ButtonShape() {}
    }
}
