/*
 * The fragment stub's initializeForView never reads these fields.
 */
package com.badlogic.gdx.backends.android;

/**
 * Stand-in for the renderer: the configuration of libGDX's Android backend (gdx-backend-android),
 * which is not in this build. Only the members the app sets; the stand-in renderer has no GL
 * surface, so they are kept and not applied.
 */
public class AndroidApplicationConfiguration {
  /** Bits of the colour, depth buffer and samples of the GL surface. */
  public int r = 8, g = 8, b = 8, a = 0;
  public int depth = 16;
  public int numSamples = 0;
}
