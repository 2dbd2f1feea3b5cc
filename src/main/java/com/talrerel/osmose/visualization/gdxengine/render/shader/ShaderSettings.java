package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.math.Vector3;

/**
 * Global render settings that SceneShaderProvider sends to scene shaders and label options.
 */
public interface ShaderSettings
{
    /**
     * Define thickness.
     *
     * @param thickness thickness value.
     */
    void setThickness( float thickness );

    /**
     * Vector defining light direction.
     *
     * @param lightDirection vector for light direction.
     */
    void setLightDirection( Vector3 lightDirection );

    /**
     * Saturation coefficient.
     *
     * @param saturation saturation value.
     */
    void setSaturation( float saturation );

    /**
     * Gamma coefficient.
     *
     * @param gamma gamma correction.
     */
    void setGamma( float gamma );

    /**
     * Luminosity coefficient.
     *
     * @param luminosity luminosity coefficient.
     */
    void setLuminosity( float luminosity );
}
