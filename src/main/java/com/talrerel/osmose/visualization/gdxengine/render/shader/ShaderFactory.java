package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.talrerel.osmose.visualization.gdxengine.render.shader.innerLibGDX.InnerBaseShader;

/**
 * Builds the shader used for one kind of render pass in SceneShaderProvider.
 */
public interface ShaderFactory
{
    /**
     * Returns a shader for the given renderable.
     */
    InnerBaseShader create(Renderable renderable);
}
