/*
 * Immutable pairing of a Pixmap with a name; FilledEditor fills it with the overlay pixmap and the
 * overlay's description.
 */
package com.talrerel.osmose.visualization.gdxengine.editor.shapeeditor;

import com.badlogic.gdx.graphics.Pixmap;

public final class NamedImage {

    public final Pixmap image;
    public final String name;

    public NamedImage(final Pixmap image, final String name) {
        this.image = image;
        this.name = name;
    }
}
