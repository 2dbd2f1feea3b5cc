/*
 * Contract for fetching a ShaderConfig for one of three quality levels: LOW, MEDIUM or HIGH.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;

public interface ShaderProvider {
  ShaderConfig forResolution(final Resolution resolution);

  enum Resolution {
    LOW,
    MEDIUM,
    HIGH
  }
}
