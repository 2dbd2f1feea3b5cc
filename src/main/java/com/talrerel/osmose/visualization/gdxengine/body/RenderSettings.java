/*
 * Holds the mutable view state for a scene render: detail distance, render pass, shader quality,
 * debug flag, view options and shader configuration.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.ShaderConfig;
import com.talrerel.osmose.visualization.gdxengine.render.shader.providers.ShaderProvider;

/**
 * Group of settings related to the current state of the Scene View.
 */
public final class RenderSettings implements Disposable {

    public float detailDistance;
    public SceneRenderer.ShaderType renderPass;
    public ShaderProvider.Resolution shaderQuality;
    public boolean debug;

    public ViewSettings options;
    public ShaderConfig shader;

    /**
     * Defaults are the scene shader pass, high quality and debug off; detailDistance stays 0 and
     * shader stays null until assigned.
     */
    public RenderSettings() {
        this.options = new ViewSettings();
        this.renderPass = SceneRenderer.ShaderType.SHADER_SCENE;
        this.shaderQuality = ShaderProvider.Resolution.HIGH;
        this.debug = false;
    }

    @Override
    public final void dispose() {
        // Only options is dropped; the other fields keep their values.
        this.options = null;
    }
}
