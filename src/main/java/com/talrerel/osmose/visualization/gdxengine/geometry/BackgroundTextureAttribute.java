/*
 * Registers a new libGDX integer attribute type under its own string key, so a Material can carry
 * an int value under that type.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;

public final class BackgroundTextureAttribute extends IntAttribute {
  public static final long TYPE = register("bgTtextureUnit");

  protected BackgroundTextureAttribute() {
    super(0L);
  }
}
