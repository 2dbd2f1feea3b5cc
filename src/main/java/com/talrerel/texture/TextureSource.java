/*
 * Empty generic marker interface implemented by the texture classes and TextureParameters.
 */
package com.talrerel.texture;

public interface TextureSource<T> {}
