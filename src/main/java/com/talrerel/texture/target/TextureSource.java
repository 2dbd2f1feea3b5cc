/*
 * Declares an empty type with no fields or methods.
 */
package com.talrerel.texture.target;

public final class TextureSource {}
