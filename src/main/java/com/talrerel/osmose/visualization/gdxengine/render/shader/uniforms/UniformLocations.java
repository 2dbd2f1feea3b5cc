/*
 * Registers the 13 diffuse, emissive, normal, ambient and alpha-mask uniforms from
 * MaterialUniforms with one BaseShader, and keeps the index that each registration returns. Build
 * it with the shader, then call registerUniforms before that shader initializes, because
 * BaseShader refuses new registrations once its locations are fetched.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms;

import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;

public class UniformLocations {
    /**
     * Each field holds the index that BaseShader.register returned, which names the uniform's slot
     * in the shader's list, not a GL location.
     */
    public int diffuseColorLocation;
    public int diffuseCoeffLocation;
    public int diffuseTextureLocation;
    public int diffuseUVTransformLocation;
    public int emissiveColorLocation;
    public int emissiveTextureLocation;
    public int emissiveUVTransformLocation;
    public int normalTextureLocation;
    public int normalUVTransformLocation;
    public int ambientTextureLocation;
    public int ambientUVTransformLocation;
    public int alphaMaskLocation;
    public int alphaMaskUVTransformLocation;
    /**
     * Shader the uniforms are registered with.
     */
    protected BaseShader shader;

    /**
     * Keeps the shader for registerUniforms; nothing is registered until that method is called.
     */
    public UniformLocations(BaseShader shader) {
        this.shader = shader;
    }

    /**
     * Before init, registering an alias the shader already has replaces its setter and returns the
     * same index, so a second call leaves the fields unchanged.
     */
    public void registerUniforms() {
        diffuseColorLocation = shader.register(MaterialUniforms.diffuseColorUniform, MaterialUniforms.diffuseColorSetter);
        diffuseCoeffLocation = shader.register(MaterialUniforms.diffuseCoeffUniform, MaterialUniforms.diffuseCoeffSetter);
        diffuseTextureLocation = shader.register(MaterialUniforms.diffuseTextureUniform, MaterialUniforms.diffuseTextureSetter);
        diffuseUVTransformLocation = shader.register(MaterialUniforms.diffuseUVTransformUniform, MaterialUniforms.diffuseUVSetter);
        emissiveColorLocation = shader.register(MaterialUniforms.emissiveColorUniform, MaterialUniforms.emissiveColorSetter);
        emissiveTextureLocation = shader.register(MaterialUniforms.emissiveTextureUniform, MaterialUniforms.emissiveTextureSetter);
        emissiveUVTransformLocation = shader.register(MaterialUniforms.emissiveUVTransformUniform, MaterialUniforms.emissiveUVSetter);
        normalTextureLocation = shader.register(MaterialUniforms.normalTextureUniform, MaterialUniforms.normalTextureSetter);
        normalUVTransformLocation = shader.register(MaterialUniforms.normalUVTransformUniform, MaterialUniforms.normalUVSetter);
        ambientTextureLocation = shader.register(MaterialUniforms.ambientTextureUniform, MaterialUniforms.ambientTextureSetter);
        ambientUVTransformLocation = shader.register(MaterialUniforms.ambientUVTransformUniform, MaterialUniforms.ambientUVSetter);
        alphaMaskLocation = shader.register(MaterialUniforms.alphaMaskUniform, MaterialUniforms.alphaMaskSetter);
        alphaMaskUVTransformLocation = shader.register(MaterialUniforms.alphaMaskUVTransformUniform, MaterialUniforms.alphaMaskUVSetter);
    }
}
