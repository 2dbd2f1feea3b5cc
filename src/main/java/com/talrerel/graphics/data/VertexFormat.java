/*
 * Immutable description of one vertex attribute: a libGDX usage flag, a component count and an
 * index. The factories fix the component count for each usage, for example three for position and
 * two for texture coordinates. Only texCoords sets a non-zero index, taken from its texture unit.
 */
package com.talrerel.graphics.data;

import com.badlogic.gdx.graphics.VertexAttributes;

/**
 * Usage, component count and index of a single vertex attribute.
 **/
public final class VertexFormat {
    public final int usage;
    public final int components;
    public final int index;

    private VertexFormat(final int usage, final int components) {
        // Every factory except texCoords goes through here, so their index is 0.
        this(usage, components, 0);
    }

    public VertexFormat(final int usage, final int components, final int index) {
        this.usage = usage;
        this.components = components;
        this.index = index;
    }

    public static VertexFormat position() {
        return new VertexFormat(VertexAttributes.Usage.Position, 3);
    }

    public static VertexFormat texCoords(final int unit) {
        return new VertexFormat(VertexAttributes.Usage.TextureCoordinates, 2, unit);
    }

    public static VertexFormat normal() {
        return new VertexFormat(VertexAttributes.Usage.Normal, 3);
    }

    public static VertexFormat color() {
        // Packed color uses four components, the same as the unpacked form below.
        return new VertexFormat(VertexAttributes.Usage.ColorPacked, 4);
    }

    public static VertexFormat colorUnpacked() {
        return new VertexFormat(VertexAttributes.Usage.ColorUnpacked, 4);
    }

    public static VertexFormat tangent() {
        return new VertexFormat(VertexAttributes.Usage.Tangent, 3);
    }

    public static VertexFormat bitangent() {
        return new VertexFormat(VertexAttributes.Usage.BiNormal, 3);
    }

    public static VertexFormat boneWeight() {
        return new VertexFormat(VertexAttributes.Usage.BoneWeight, 2);
    }
}
