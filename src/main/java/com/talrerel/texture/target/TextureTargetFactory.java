/*
 * Resolves a texture path to a TextureTarget during model assembly.
 */
package com.talrerel.texture.target;

public interface TextureTargetFactory {
  TextureTarget getTarget(String path);
}
