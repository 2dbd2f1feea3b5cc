/*
 * Default render quality and view sensitivity, both taken from the engine's MEDIUM constants.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.visualization.gdxengine.camera.TrackballManipulator;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

public interface RenderModeDefaults {
    int DEFAULT_RENDER_MODE = SceneRenderer.RenderQuality.MEDIUM;

    int DEFAULT_VIEW_MODE = TrackballManipulator.SensitivityLevel.MEDIUM;
}
