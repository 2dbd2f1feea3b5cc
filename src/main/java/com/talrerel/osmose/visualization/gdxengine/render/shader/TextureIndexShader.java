/*
 * Renders like libGDX's DefaultShader, except that the diffuse texture uniform receives an integer
 * read from each renderable's BackgroundTextureAttribute rather than a texture unit.
 */
package com.talrerel.osmose.visualization.gdxengine.render.shader;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.talrerel.osmose.visualization.gdxengine.geometry.BackgroundTextureAttribute;

public final class TextureIndexShader extends DefaultShader
{
    public static final Setter textureIndexSetter = new Setter()
    {
        @Override
        public final void set(final BaseShader shader, final int uniform,
                final Renderable renderable, final Attributes combinedAttributes)
        {
            // Every renderable drawn must carry that attribute in its combined attributes,
            // otherwise the lookup yields null and reading its value fails.
            shader.set(uniform,
                    ((IntAttribute) combinedAttributes.get(BackgroundTextureAttribute.TYPE)).value);
        }

        @Override
        public final boolean isGlobal(final BaseShader shader, final int uniform)
        {
            // Not global, so the value is set for each renderable rather than once per begin().
            return false;
        }
    };

    public TextureIndexShader(final Renderable renderable)
    {
        super(renderable);
        // Replaces DefaultShader's own setter for that input; this must happen before init(),
        // which locks registration.
        register(DefaultShader.Inputs.diffuseTexture, textureIndexSetter);
    }
}
