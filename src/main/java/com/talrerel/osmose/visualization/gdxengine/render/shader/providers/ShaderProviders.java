package com.talrerel.osmose.visualization.gdxengine.render.shader.providers;

import com.talrerel.graphics.data.Material2;

import java.util.Map;

/**
 * A process-wide registry of shader providers, keyed by material type.
 */
public final class ShaderProviders
{
  /**
   * This must be assigned before register is called, because register uses it directly and would
   * throw on null.
   */
  public static Map<Material2.MaterialType, ShaderProvider> providers;

  /**
   * Returns the previous provider associated with type, or null if there was no mapping for type. (A null
   * return can also indicate that the map previously associated null with type.)
   */
  public static ShaderProvider register(final Material2.MaterialType type, final ShaderProvider provider)
  {
    return ShaderProviders.providers.put(type, provider);
  }
}
