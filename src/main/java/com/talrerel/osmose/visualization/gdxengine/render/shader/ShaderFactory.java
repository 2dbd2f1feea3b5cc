package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;

/**
 * Builds the shader used for one kind of render pass in SceneShaderProvider.
 */
public interface ShaderFactory
{
    /**
     * Returns a shader for the given renderable.
     */
    BaseShader create(Renderable renderable);
}
