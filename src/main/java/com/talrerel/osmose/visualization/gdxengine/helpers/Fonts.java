package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

//------------------------------------------------------------------------------
public final class Fonts {
    /**
     * Dark grey at 80 percent opacity.
     */
    public static final com.badlogic.gdx.graphics.Color backgroundColor =
        new com.badlogic.gdx.graphics.Color(0.1f, 0.1f, 0.1f, 0.8f);
    /**
     * A quarter turn of -90 degrees about the X axis.
     */
    public static final Quaternion upRotation = new Quaternion(Vector3.X, -90f);

    //==========================================================================
    /**
     * Create a new {@link FreeTypeFontGenerator.FreeTypeFontParameter} object
     *  with the specified parameters.
     *
     * @param size The size of the font (in pixels).
     * @param color The color of the font.
     * @param borderWidth The width of the border (in pixels).
     * @param borderColor The color of the border.
     *
     * @return A new {@link FreeTypeFontGenerator.FreeTypeFontParameter} with
     *  the specified parameters (null values are ignored, leaving default)
     */
    public static FreeTypeFontGenerator.FreeTypeFontParameter createFontParameter(int size,
                                                            Color color,
                                                            float borderWidth,
                                                            Color borderColor) {
        final FreeTypeFontGenerator.FreeTypeFontParameter fontParameter =
            new FreeTypeFontGenerator.FreeTypeFontParameter();

        // A size of 0 keeps the library default; negative sizes are still applied.
        if (size != 0) {
            fontParameter.size = size;
        }

        if (color != null) {
            fontParameter.color = color;
        }

        // Zero is applied as a real border width, and only negative values keep the default.
        if (borderWidth >= 0) {
            fontParameter.borderWidth = borderWidth;
        }

        if (borderColor != null) {
            fontParameter.borderColor = borderColor;
        }

        // Always set, so callers get rounded border joins whatever they pass.
        fontParameter.borderStraight = false;

        return fontParameter;
    }
}
//------------------------------------------------------------------------------
