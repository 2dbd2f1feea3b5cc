package com.talrerel.image;

/** Something with a width and a height */
public interface Sized<T> {
	/** Get image width */
	public int getWidth();

	/** Get image Height */
	public int getHeight();
}
