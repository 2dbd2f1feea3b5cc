/*
 * A single-method interface, so an implementation can be written as a lambda.
 */
package com.talrerel.model.builder;

import com.talrerel.graphics.data.ModelData;
import com.talrerel.texture.target.TextureTargetFactory;

/**
 * Builds a BuiltModel from ModelData, loading textures through the given TextureTargetFactory.
 */
public interface ModelBuilder<C extends BuiltModel> {
  /**
   * The factory comes with each call instead of being held by the builder.
   */
  BuiltModel build(ModelData data, TextureTargetFactory textureTargetFactory);
}
