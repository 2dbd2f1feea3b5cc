/* Stand-in for Play Services' images.Size (not to be had here): a width and a height. */
package com.google.android.gms.common.images;

/**
 * Lacks equals, hashCode and toString.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
