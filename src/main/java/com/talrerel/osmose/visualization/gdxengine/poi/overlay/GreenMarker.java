/*
 * Scene group that only declares a bright green background colour; it adds no children or
 * behaviour.
 */
package com.talrerel.osmose.visualization.gdxengine.poi.overlay;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.body.SceneGroup;

public final class GreenMarker extends SceneGroup {
   private static final Color GREEN_BG = new Color(0.0F, 0.85F, 0.0F, 1.0F);
}
