/*
 * Extends the base uniform registration with specular, reflection and shininess uniforms for a
 * libGDX BaseShader. registerUniforms first lets the superclass register its own uniforms, then
 * pairs each uniform with its setter from SpecularUniforms through BaseShader.register and keeps
 * the returned value in a public int field. In libGDX, register must be called before the shader's
 * init, so registerUniforms has to run before that point.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader.uniforms;

import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;

public final class ShaderUniforms extends UniformLocations {
  /**
   * Each field holds the index that BaseShader.register returned. It is an index into the shader's
   * registered uniforms, not a raw GL location, and is meant for BaseShader.has or loc.
   */
  public int specularColorLocation;
  public int specularCoeffLocation;
  public int specularTextureLocation;
  public int specularUVTransformLocation;
  public int reflectionColorLocation;
  public int reflectionTextureLocation;
  public int reflectionUVTransformLocation;
  public int shininessLocation;
  public int shininessTextureLocation;
  public int shininessUVTransformLocation;
  public int reflectionCubeMapLocation;

  public ShaderUniforms(BaseShader shader) {
    super(shader);
  }

  /**
   * The fields stay zero until this method runs.
   */
  @Override
  public final void registerUniforms() {
    // Called first so the base uniforms are registered before the ones added here. This ordering
    // affects which index each uniform receives.
    super.registerUniforms();
    this.specularColorLocation =
        this.shader.register(
            SpecularUniforms.specularColorUniform, SpecularUniforms.specularColorSetter);
    this.specularCoeffLocation =
        this.shader.register(
            SpecularUniforms.specularCoeffUniform, SpecularUniforms.specularCoeffSetter);
    this.specularTextureLocation =
        this.shader.register(
            SpecularUniforms.specularTextureUniform, SpecularUniforms.specularTextureSetter);
    this.specularUVTransformLocation =
        this.shader.register(
            SpecularUniforms.specularUVTransformUniform, SpecularUniforms.specularUVSetter);
    this.reflectionColorLocation =
        this.shader.register(
            SpecularUniforms.reflectionColorUniform, SpecularUniforms.reflectionColorSetter);
    this.reflectionTextureLocation =
        this.shader.register(
            SpecularUniforms.reflectionTextureUniform, SpecularUniforms.reflectionTextureSetter);
    // The cube map uniform sits between the reflection texture and its UV transform. Reordering
    // these calls would change the indices stored in the fields.
    this.reflectionCubeMapLocation =
        this.shader.register(
            SpecularUniforms.reflectionCubeMapUniform, SpecularUniforms.reflectionCubeMapSetter);
    this.reflectionUVTransformLocation =
        this.shader.register(
            SpecularUniforms.reflectionUVTransformUniform, SpecularUniforms.reflectionUVSetter);
    this.shininessLocation =
        this.shader.register(
            SpecularUniforms.shininessUniform, SpecularUniforms.shininessSetter);
    this.shininessTextureLocation =
        this.shader.register(
            SpecularUniforms.shininessTextureUniform,
            SpecularUniforms.shininessTextureSetter);
    this.shininessUVTransformLocation =
        this.shader.register(
            SpecularUniforms.shininessUVTransformUniform,
            SpecularUniforms.shininessUVSetter);
  }
}
