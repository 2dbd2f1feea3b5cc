/*
 * Mutable integer rectangle whose setter rejects negative sizes.
 */
package com.talrerel.geometry;

/** This class is a storage for a Rectangle structure */
public final class Rectangle {
	/**
	 * Public fields can be assigned directly, which bypasses setBounds and its size checks.
	 */
	public int x, y, width, height;

	public Rectangle() {
		super();
		this.setBounds(0, 0, 0, 0);
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		// Position is stored before the checks, so a rejected call still moves x and y.
		if (w < 0) {
			throw new IllegalArgumentException(
					"Rectangle : width must be >= 0");
		}
		if (h < 0) {
			throw new IllegalArgumentException(
					"Rectangle : height must be >= 0");
		}
		this.width = w;
		this.height = h;
	}

	public final String toString() {
		// Example: x 1, y 2, width 3 and height 4 print as "[ Rectangle = 1 2 3 4 ]".
		return String.format("[ Rectangle = %d %d %d %d ]", x, y, width, height);
	}
}
