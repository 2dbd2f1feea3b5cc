/*
 * Texture attribute that also carries shininess, opacity, a map index, a source TextureTarget and
 * a flipY flag, and resolves its type alias once at construction. Every constructor ends by
 * setting alias from the final type. copy() and the copy constructor rebuild the attribute through
 * the full-argument constructor. A shininess texture type is registered and added to the accepted
 * mask so it can be used as a type.
 */
package com.talrerel.graphics;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.talrerel.texture.target.TextureTarget;

/**
 * Texture attribute carrying additional per-map shading parameters.
 **/
public class TextureMapAttribute extends TextureAttribute {
    public final static long SHININESS_TEXTURE = register("shininessTexture");

    static {
        // libGDX's TextureAttribute constructors reject types outside Mask, so without this line
        // creating an attribute of SHININESS_TEXTURE would throw.
        Mask |= SHININESS_TEXTURE;
    }

    public final String alias;

    public float shininess;
    public float opacity;

    public int mapIndex;

    public TextureTarget sourceTexture;

    public boolean flipY = true;

    public TextureMapAttribute(final long textureType, final Texture texture) {
        super(textureType, texture);
        alias = getAttributeAlias(textureType);
    }

    public TextureMapAttribute(final long textureType, final TextureRegion region) {
        super(textureType, region);
        alias = getAttributeAlias(textureType);
    }

    public <T extends Texture> TextureMapAttribute(final long textureType, TextureDescriptor<T> descriptor) {
        super(textureType, descriptor);
        alias = getAttributeAlias(textureType);
    }

    public <T extends Texture> TextureMapAttribute(final long textureType, TextureDescriptor<T> descriptor, float scaleU, float scaleV) {
        // Offsets and uvIndex are 0; only the scale comes from the caller.
        super(textureType, descriptor, 0.0f, 0.0f, scaleU, scaleV, 0);
        alias = getAttributeAlias(textureType);
    }

    public <T extends Texture> TextureMapAttribute(final long textureType, TextureDescriptor<T> descriptor,
                                                   final float offsetU,
                                                   final float offsetV,
                                                   final float scaleU,
                                                   final float scaleV,
                                                   final float shininess,
                                                   final float opacity,
                                                   final int mapIndex,
                                                   final int uvIndex
    ) {
        super(textureType, descriptor, offsetU, offsetV, scaleU, scaleV);
        this.shininess = shininess;
        this.opacity = opacity;
        this.mapIndex = mapIndex;
        // uvIndex is an inherited field; the six-argument super call used here leaves it at 0, so
        // it is set afterwards.
        this.uvIndex = uvIndex;

        alias = getAttributeAlias(textureType);
    }

    public TextureMapAttribute(final TextureAttribute TextureAttribute) {
        super(TextureAttribute);

        // type is read from the copied attribute; shininess, opacity and mapIndex stay at 0 on
        // this path.
        alias = getAttributeAlias(type);
    }

    public TextureMapAttribute(final TextureMapAttribute other) {
        this(other.type, other.textureDescription, other.offsetU, other.offsetV, other.scaleU, other.scaleV, other.shininess, other.opacity, other.mapIndex, other.uvIndex);

        // The source texture is shared by reference, not copied.
        this.sourceTexture = other.sourceTexture;
    }

    @Override
    public Attribute copy() {
        return new TextureMapAttribute(this);
    }
}
