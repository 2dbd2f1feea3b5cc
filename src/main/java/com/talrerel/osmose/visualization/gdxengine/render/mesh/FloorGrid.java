/*
 * Builds a single textured quad, either a horizontal floor or an upright wall depending on normal,
 * and wraps it in a scene instance. The no-argument constructor gives plain rendering with a
 * translucent white material. The five-argument constructor switches on a radial gradient shader
 * pass, whose parameters come from position, height and fadeEnabled. createModel turns the current
 * fields into geometry and material. place later changes those fields and, in the shader variant,
 * writes the new center, halo size and below flag straight into the live shader params.
 */
package com.talrerel.osmose.visualization.gdxengine.render.mesh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.render.SceneModelInstance;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.render.shader.gradient.RadialGradientShader;
import com.talrerel.osmose.visualization.gdxengine.body.RenderSettings;

public final class FloorGrid extends ModelRenderer {

    /**
     * Fixed at construction and true only for the five-argument constructor. In createModel it
     * picks both where the vertices go and which material is used.
     */
    private final boolean withShader;
    public float width;
    public float depth;

    public Vector3 normal;
    public Texture texture;

    public Vector3 position;
    private float height;
    private boolean fadeEnabled;

    /**
     * Sets no geometry: width and depth stay 0, and normal and texture stay null, until the caller
     * assigns them; createModel reads all four.
     */
    public FloorGrid() {
        withShader = false;
    }

    /**
     * Uses a fixed 25 000 by 25 000 quad. initialIsBelow is stored as fadeEnabled and later
     * becomes the shader's isBelow flag; the position vector is kept by reference.
     */
    public FloorGrid(final Vector3 normal, final Texture texture, final Vector3 initialPosition,
            final float height, final boolean initialIsBelow) {
        this.width = 25_000;
        this.depth = 25_000;
        this.normal = normal;
        this.texture = texture;
        this.position = initialPosition;
        this.height = height;
        this.fadeEnabled = initialIsBelow;
        withShader = true;
    }

    /**
     * Builds the quad, its material and the instance; any earlier renderable is replaced, so
     * shader params set by place are rebuilt from the fields.
     */
    public final void createModel() {
        Vector3 topLeft;
        Vector3 bottomLeft;
        Vector3 topRight;
        Vector3 bottomRight;
        // With the shader, the quad is offset by position: y for a floor, z for a wall. Any normal
        // not equal by value to Y is laid out as a wall in the XY plane.
        if (withShader) {
            if (normal.equals(Vector3.Y)) {
                // Floor corners reach half the width along x and half the depth along z around the
                // origin; with 25 000 for each, that spans -12 500 to 12 500.
                topLeft = new Vector3().cpy().add(-width/2, position.y, -depth/2);
                bottomLeft = new Vector3().cpy().add(width/2, position.y, -depth/2);
                topRight = new Vector3().cpy().add(-width/2, position.y, depth/2);
                bottomRight = new Vector3().cpy().add(width/2, position.y, depth/2);
            } else {
                // Wall corners put depth on the y axis, so the wall is centred on y = 0 at the
                // given z.
                topLeft = new Vector3().cpy().add(-width/2, depth/2, position.z);
                bottomLeft = new Vector3().cpy().add(width/2, depth/2, position.z);
                topRight = new Vector3().cpy().add(-width/2, -depth/2, position.z);
                bottomRight = new Vector3().cpy().add(width/2, -depth/2, position.z);
            }
        } else {
            // Without the shader, the same layouts pass through the origin and position is
            // ignored.
            if (normal.equals(Vector3.Y)) {
                topLeft = new Vector3().cpy().add(-width/2, 0, -depth/2);
                bottomLeft = new Vector3().cpy().add(width/2, 0, -depth/2);
                topRight = new Vector3().cpy().add(-width/2, 0, depth/2);
                bottomRight = new Vector3().cpy().add(width/2, 0, depth/2);
            } else {
                topLeft = new Vector3().cpy().add(-width/2, depth/2, 0);
                bottomLeft = new Vector3().cpy().add(width/2, depth/2, 0);
                topRight = new Vector3().cpy().add(-width/2, -depth/2, 0);
                bottomRight = new Vector3().cpy().add(width/2, -depth/2, 0);
            }
        }
        final MeshPartBuilder.VertexInfo v1 = new MeshPartBuilder.VertexInfo();
        final MeshPartBuilder.VertexInfo v2 = new MeshPartBuilder.VertexInfo();
        final MeshPartBuilder.VertexInfo v3 = new MeshPartBuilder.VertexInfo();
        final MeshPartBuilder.VertexInfo v4 = new MeshPartBuilder.VertexInfo();
        final Vector2 uv1 = new Vector2(0.f, 0.f);
        final Vector2 uv2 = new Vector2(1.f, 0.f);
        final Vector2 uv3 = new Vector2(0.f, 1.f);
        final Vector2 uv4 = new Vector2(1.f, 1.f);
        // Every corner gets the same normal and white color. UVs run from 0 to 1 across the
        // corners and are rescaled through the texture region below.
        v1.set(topLeft, normal, Color.WHITE, uv1);
        v2.set(bottomLeft, normal, Color.WHITE, uv2);
        v3.set(topRight, normal, Color.WHITE, uv3);
        v4.set(bottomRight, normal, Color.WHITE, uv4);
        // Repeat wrapping lets UV values above 1 tile the image instead of clamping to its edge.
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        // One repeat per 500 units, so a 25 000 wide quad gives 50 repeats. The region's UV
        // corners become (widthRepeat, depthRepeat) and (0, 0), and the same counts go to the
        // shader as tile.
        final float widthRepeat = width/500;
        final float depthRepeat = depth/500;
        final TextureRegion textureRegion = new TextureRegion(texture, 500, 500);
        textureRegion.setRegion(widthRepeat, depthRepeat, 0, 0);
        final ModelBuilder builder = new ModelBuilder();
        builder.begin();
        // appliquer materials
        final MeshPartBuilder partBuilder;
        // Both branches share one vertex layout: position, normal, one UV set and packed color.
        // Only the shader-less material adds a white diffuse and blending at 0.4 opacity.
        if (withShader) {
            partBuilder = builder.part("FloorGrid", GL20.GL_TRIANGLES,
                    new VertexAttributes(
                            new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
                            new VertexAttribute(VertexAttributes.Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE),
                            new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"),
                            new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE)),
                    new Material(new TextureMapAttribute(TextureAttribute.Diffuse, textureRegion))
            );
        } else {
            partBuilder = builder.part("FloorGrid", GL20.GL_TRIANGLES,
                    new VertexAttributes(
                            new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
                            new VertexAttribute(VertexAttributes.Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE),
                            new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"),
                            new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE)),
                    new Material(new TextureMapAttribute(TextureAttribute.Diffuse, textureRegion),
                            ColorAttribute.createDiffuse(1.0f, 1.0f, 1.0f, 1.0f), new BlendingAttribute(true, 0.4f)
                    )
            );
        }
        // The corners go topLeft, topRight, bottomRight, bottomLeft, which walks the outline in
        // order. For a floor that is (-w/2,-d/2), (-w/2,d/2), (w/2,d/2), (w/2,-d/2) in x and z.
        partBuilder.rect(v1, v3, v4, v2);
        // Registers the texture as a disposable of the built Model, so disposing that Model also
        // disposes the texture.
        builder.manage(texture);
        builtModel = new GdxBuiltModel(builder.end(), "internal_Quad3D");
        instance = new SceneModelInstance(builtModel);
        if (withShader) {
            ((RenderSettings) this.instance.userData).renderPass = SceneRenderer.ShaderType.SHADER_GRADIENT;
            final RadialGradientShader.Params shaderParam = new RadialGradientShader.Params();
            // center shares the position vector rather than a copy, so later changes to that
            // vector move the halo.
            shaderParam.center = position;
            shaderParam.haloSize = height;
            shaderParam.isBelow = fadeEnabled;
            shaderParam.tile = new Vector2(widthRepeat, depthRepeat);
            shaderParam.texture = texture;
            ((RenderSettings)instance.userData).shader = shaderParam;
        }
    }

    @Override
    public final void drawModels(final ModelBatch batch, final Environment lights) {
        super.drawModels(batch, lights);
    }

    /**
     * Redéfinir le centre du dégradé, le halo sera entre la position et la position + la hauteur
     *
     * @param position centre du halo
     */
    public final void place(final float heightGrad, final Vector3 position, final boolean isBelow, final Model3D.Orientation orientation) {
        // Updates the fields that createModel reads, but the mesh is not rebuilt here, so a
        // changed normal shows only after the next createModel.
        this.position = position;
        this.fadeEnabled = isBelow;
        this.height = heightGrad;
        // floor and floor_and_wall both give a Y normal and wall gives Z. Any other value is only
        // logged and leaves normal as it was. normal.set writes into the stored vector object
        // itself.
        switch (orientation) {
            case floor:
            case floor_and_wall:
                normal.set(Vector3.Y);
                break;
            case wall:
                normal.set(Vector3.Z);
                break;
            default:
                Gdx.app.log("Quad3D", "Erreur orientation non reconnue");
                break;
        }
        // In the shader variant the live params are edited in place, which needs createModel to
        // have run so that instance exists. haloSize takes the height field that was just set from
        // heightGrad.
        if (withShader) {
            ((RadialGradientShader.Params)((RenderSettings)instance.userData).shader).isBelow = isBelow;
            ((RadialGradientShader.Params)((RenderSettings)this.instance.userData).shader).center = position;
            ((RadialGradientShader.Params)((RenderSettings)this.instance.userData).shader).haloSize = height;
        }
    }

    @Override
    public final void update() {
        super.update();
    }
}
